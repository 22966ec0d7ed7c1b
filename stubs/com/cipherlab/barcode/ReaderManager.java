// Stand-in for the CipherLab scanner SDK's ReaderManager (a device); nothing is held to release.
package com.cipherlab.barcode;

public class ReaderManager {
    public void Release() {
    }
}
