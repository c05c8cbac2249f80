/*
 * Callback that receives the single yes-or-no outcome of a permission request.
 */
package com.zenvolio.games.g2048.unlock.permissions;

public interface IRequestPermissionListener {
    void result(boolean result);
}
