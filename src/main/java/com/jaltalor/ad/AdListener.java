/*
 * Callbacks for an ad's load, error, show, click and close events.
 */
package com.jaltalor.ad;

public  interface AdListener {
    void onLoaded();
    void onError(int code, String message);
    void onShow();
    void onClick();
    void onClose();

}
