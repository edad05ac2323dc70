/*
 * Wraps the user account endpoints for sign up, sign in, resending the account email and password
 * reset, each sent as an asynchronous Retrofit call. Every method checks connectivity through
 * MainActivity before building a service with ApiClient and then reports through exactly one
 * ApiCallback method: onSuccess for a 2xx body, onError with an APIError parsed from a non-2xx
 * response, and onFailure with no HTTP code when there is no connection or no response. Sign up
 * and password reset go out without credentials, while sign in and resend email carry Basic
 * authentication built from the email and password.
 */
package com.dalretro.service.api;

import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;
import com.dalretro.model.APIError;
import com.dalretro.model.ResendEmailResponse;
import com.dalretro.model.ResetPasswordResponse;
import com.dalretro.model.User;
import com.dalretro.ui.MainActivity;
import com.dalretro.util.ApiErrors;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class UserService {

    public static void signUp(final AppCompatActivity activity, final ApiCallback<User> callback, Gson gson, final Map<String, String> signUpData) {
        boolean isConnected = MainActivity.checkConnection(activity);

        if (isConnected) {
            // The two-argument createService adds no interceptor, so this request carries no
            // Authorization or Accept header set here.
            UserApi service = ApiClient.createService(UserApi.class, gson);

            // The map entries become form-urlencoded fields as given; keys and values are encoded
            // by Retrofit.
            Call<User> call = service.signUp(signUpData);
            call.enqueue(new Callback<User>() {
                @Override
                public void onResponse(Call<User> call, Response<User> response) {
                    if (response.isSuccessful()) {
                        callback.onSuccess(response.body());
                    } else {
                        APIError error = ApiErrors.parseError(response);
                        callback.onError(error);
                    }
                }

                @Override
                public void onFailure(Call<User> call, Throwable t) {
                    callback.onFailure(t.getMessage(), null);
                }
            });
        } else {
            // With no connection nothing is sent and the caller gets the LOCAL_NO_CONNECTION key
            // name as the message.
            callback.onFailure(APIError.Key.LOCAL_NO_CONNECTION.name(), null);
        }
    }

    public static void signIn(final AppCompatActivity activity, final ApiCallback<User> callback, Gson gson, final String email, final String password) {
        boolean isConnected = MainActivity.checkConnection(activity);

        if (isConnected) {
            // Credentials reach the server only through the Basic Authorization header added by
            // ApiClient's interceptor, since signIn sends no fields.
            UserApi service = ApiClient.createService(UserApi.class, gson, email, password);

            // A POST without parameters; the server identifies the user purely from the
            // Authorization header.
            Call<User> call = service.signIn();
            call.enqueue(new Callback<User>() {
                @Override
                public void onResponse(Call<User> call, Response<User> response) {
                    if (response.isSuccessful()) {
                        callback.onSuccess(response.body());
                    } else {
                        APIError error = ApiErrors.parseError(response);
                        callback.onError(error);
                    }
                }

                @Override
                public void onFailure(Call<User> call, Throwable t) {
                    callback.onFailure(t.getMessage(), null);
                }
            });
        } else {
            callback.onFailure(APIError.Key.LOCAL_NO_CONNECTION.name(), null);
        }
    }

    public static void resendEmail(final AppCompatActivity activity, final ApiCallback<ResendEmailResponse> callback, Gson gson, final String email, final String password, final Map<String, String> fields) {
        boolean isConnected = MainActivity.checkConnection(activity);

        if (isConnected) {
            // Unlike signUp and resetPassword, this call is authenticated, so the caller must
            // already hold the user's email and password.
            UserApi service = ApiClient.createService(UserApi.class, gson, email, password);

            // The fields map is sent form-urlencoded and the response is parsed by the caller's
            // Gson, which decides whether ResendEmailResponseDeserializer applies.
            Call<ResendEmailResponse> call = service.resendEmail(fields);
            call.enqueue(new Callback<ResendEmailResponse>() {
                @Override
                public void onResponse(Call<ResendEmailResponse> call, Response<ResendEmailResponse> response) {
                    if (response.isSuccessful()) {
                        callback.onSuccess(response.body());
                    } else {
                        APIError error = ApiErrors.parseError(response);
                        callback.onError(error);
                    }
                }

                @Override
                public void onFailure(Call<ResendEmailResponse> call, Throwable t) {
                    // Transport and conversion failures forward only the exception message, with a
                    // null code.
                    callback.onFailure(t.getMessage(), null);
                }
            });
        } else {
            callback.onFailure(APIError.Key.LOCAL_NO_CONNECTION.name(), null);
        }
    }

    public static void resetPassword(final AppCompatActivity activity, final ApiCallback<ResetPasswordResponse> callback, Gson gson, final Map<String, String> fields) {
        boolean isConnected = MainActivity.checkConnection(activity);

        if (isConnected) {
            // No credentials are attached, because the user requesting a reset cannot be expected
            // to know the password.
            UserApi service = ApiClient.createService(UserApi.class, gson);

            // How the response maps to ResetPasswordResponse depends on the adapters registered on
            // the supplied Gson.
            Call<ResetPasswordResponse> call = service.resetPassword(fields);
            call.enqueue(new Callback<ResetPasswordResponse>() {
                @Override
                public void onResponse(Call<ResetPasswordResponse> call, Response<ResetPasswordResponse> response) {
                    if (response.isSuccessful()) {
                        callback.onSuccess(response.body());
                    } else {
                        APIError error = ApiErrors.parseError(response);
                        callback.onError(error);
                    }
                }

                @Override
                public void onFailure(Call<ResetPasswordResponse> call, Throwable t) {
                    callback.onFailure(t.getMessage(), null);
                }
            });
        } else {
            callback.onFailure(APIError.Key.LOCAL_NO_CONNECTION.name(), null);
        }
    }


    /**
     * Commons API calls related with Users.
     */
    private interface UserApi {
        /**
         * Form-urlencoded POST whose fields come straight from the caller's map.
         */
        @FormUrlEncoded
        @POST("user/signup")
        Call<User> signUp(@FieldMap Map<String, String> fields);

        /**
         * Has no body parameters; authentication relies entirely on the header ApiClient adds.
         */
        @POST("user/signin")
        Call<User> signIn();

        /**
         * Posted to "user/token" with caller-supplied form fields.
         */
        @FormUrlEncoded
        @POST("user/token")
        Call<ResendEmailResponse> resendEmail(@FieldMap Map<String, String> fields);

        /**
         * Posted to "passwordreset", outside the "user" path, with caller-supplied form fields.
         */
        @FormUrlEncoded
        @POST("passwordreset")
        Call<ResetPasswordResponse> resetPassword(@FieldMap Map<String, String> fields);
    }
}
