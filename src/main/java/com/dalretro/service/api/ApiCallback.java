package com.dalretro.service.api;

import com.dalretro.model.APIError;

/**
 * Callback interface for asynchronous API calls.
 */
public interface ApiCallback<T> {

    /**
     * Invoked with the body of a successful HTTP response.
     */
    void onSuccess(T data);

    /**
     * Invoked with the parsed error of an unsuccessful HTTP response.
     */
    void onError(APIError error);

    /**
     * Invoked when the call could not get a response from the server,
     * e.g: no connection or a network exception.
     */
    void onFailure(String message, Integer code);
}
