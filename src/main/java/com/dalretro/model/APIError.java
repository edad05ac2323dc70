/*
 * Maps an error reply shaped as {"data":{"CM_ERROR":{"key":...,"message":...}}} onto three nested
 * levels: data holds an ErrorBody, whose cmError holds an ErrorDetail with the key and the
 * message. The two getters at the end walk that chain in one step, and the Key enum lists the
 * known error keys as constants.
 */
package com.dalretro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class APIError implements Serializable {

    public static final String TAG = APIError.class.getSimpleName();

    /**
     * Key.valueOf on a string from getErrorKey throws IllegalArgumentException when the string
     * matches none of these names exactly, case included.
     */
    public enum Key {
        CM_ERR_PRJ_PREMIUM_ACCOUNT_REQUIRED,
        CM_ERR_PRJ_PROFILE_INCOMPLETE,
        CM_ERR_PRJ_USER_NOT_ACTIVATED,
        CM_ERR_OBJECT_NOT_FOUND,
        CM_ERR_MISSING_PARAMETER,
        CM_ERR_NO_PARAMETERS,
        CM_ERR_WRONG_PARAMETER,
        CM_ERR_WRONG_CALL,
        CM_ERR_WRONG_ACTION,
        CM_ERR_WRONG_DISPATCH,
        CM_ERR_WRONG_CREDENTIAL,
        CM_ERR_UNAUTHORIZED_USER,
        CM_ERR_FORBIDDEN,
        CM_ERR_ENTITY_EXISTS,
        CM_ERR_SAVING_MODEL,
        CM_ERR_DELETING_MODEL,
        CM_ERR_MODEL_NOT_DEFINED,
        CM_ERR_LOOP,
        CM_ERR_LOG,
        CM_ERR_TRANSACTION,
        CM_ERR_DEFAULT,
        LOCAL_NO_CONNECTION
    }

    public class ErrorDetail {

        @SerializedName("key")
        @Expose
        private String key;
        @SerializedName("message")
        @Expose
        private String message;

        public String getKey() {
            return key;
        }

        public String getMessage() {
            return message;
        }
    }

    public class ErrorBody {

        @SerializedName("CM_ERROR")
        @Expose
        private ErrorDetail cmError;

        public ErrorDetail getCmError() {
            return cmError;
        }
    }

    @SerializedName("data")
    @Expose
    private ErrorBody data;

    /**
     * Needs data and its CM_ERROR member to be filled, since both are dereferenced without checks;
     * getErrorMessage walks the same path.
     */
    public String getErrorKey() {
        return data.getCmError().getKey();
    }

    public String getErrorMessage() {
        return data.getCmError().getMessage();
    }
}
