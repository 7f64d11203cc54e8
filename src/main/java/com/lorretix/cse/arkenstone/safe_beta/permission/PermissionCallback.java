/*
 * Receives the permission outcome. PermissionFragment only ever passes true.
 */
package com.lorretix.cse.arkenstone.safe_beta.permission;

public interface PermissionCallback {
    void onResult(boolean isGranted);
}
