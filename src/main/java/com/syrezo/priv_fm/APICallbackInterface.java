/*
 * Receives an async API call's result or failure, tagged with the caller's id.
 */
package com.syrezo.priv_fm;

public interface APICallbackInterface {
    
    void callbackSuccess(int callbackId, APIResponse mAPIResponse);
    void callbackError(int callbackId);
    
}
