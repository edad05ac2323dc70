/*
 * Decodes a failed Retrofit response's error body into an APIError, using the converter of the
 * shared ApiClient.retrofit instance. When reading or converting throws IOException, an empty
 * APIError is returned instead.
 */
package com.dalretro.util;

import com.dalretro.model.APIError;
import com.dalretro.service.api.ApiClient;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;

public class ApiErrors {

    public static APIError parseError(Response<?> response) {
        Converter<ResponseBody, APIError> converter = ApiClient.retrofit
                .responseBodyConverter(APIError.class, new Annotation[0]);
        APIError error;
        try {
            error = converter.convert(response.errorBody());
        } catch (IOException e) {
            return new APIError();
        }
        return error;
    }
}
