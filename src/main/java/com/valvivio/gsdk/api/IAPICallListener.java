/*
 * API call outcome: a full response on success, or a code and a message on failure.
 */
package com.valvivio.gsdk.api;

public interface IAPICallListener {
    void onSuccess(APIResponse response);
    void onFail(int code, String message);
}
