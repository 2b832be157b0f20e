/*
 * Reports how a camera list download ended: success, or an error message.
 */
package com.ellerex.webcams.interfaces;

public interface GetCamerasFromServerCallback {

    void onSuccess();

    void onError(String errorMessage);
}
