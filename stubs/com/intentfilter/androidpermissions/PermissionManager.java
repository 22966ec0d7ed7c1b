// Stand-in for the permission library's PermissionManager (not served by any registry reached here).
// It asks nothing of the user: it answers from the permissions the context already holds.
package com.intentfilter.androidpermissions;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Set;

public class PermissionManager {
    public interface PermissionRequestListener {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    private final Context context;

    private PermissionManager(Context context) {
        this.context = context;
    }

    public static PermissionManager getInstance(Context context) {
        return new PermissionManager(context);
    }

    public void checkPermissions(Set<String> permissions, PermissionRequestListener listener) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                listener.onPermissionDenied();
                return;
            }
        }
        listener.onPermissionGranted();
    }
}
