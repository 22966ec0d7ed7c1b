/*
 * Declares three parameterless void callbacks around showing and hiding a dialog.
 */
package com.priribex.scanone.inerfaces;

public interface Listener
{
    void onDialogDismissed();
    void onDialogDisplayed();
    void hideDialog();
}
