/*
 * Stand-in for the support library's PermissionChecker (com.android.support:support-compat,
 * which no registry serves), which Dexter 5 calls: handed on to androidx.core.
 */
package android.support.v4.content;

import android.content.Context;

public class PermissionChecker {
    public static int checkSelfPermission(Context context, String permission) {
        return androidx.core.content.PermissionChecker.checkSelfPermission(context, permission);
    }
}
