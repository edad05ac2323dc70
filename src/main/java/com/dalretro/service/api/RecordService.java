/*
 * Wraps the record endpoints, uploading a recording file with its metadata, searching records by
 * text and downloading a record's raw bytes, each as an asynchronous Retrofit call. Every method
 * first checks connectivity through MainActivity, then builds a fresh authenticated service with
 * ApiClient, and reports back through one ApiCallback method: onSuccess for a 2xx body, onError
 * with an APIError parsed from a non-2xx response, and onFailure for no connection or a call that
 * got no response. Parsing of Record and Records depends on the Gson the caller supplies, while
 * downloads skip it and return the raw body.
 */
package com.dalretro.service.api;

import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;
import com.dalretro.model.APIError;
import com.dalretro.model.Record;
import com.dalretro.model.Records;
import com.dalretro.ui.MainActivity;
import com.dalretro.util.ApiErrors;
import com.dalretro.util.DateUtils;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Service for the commons API call related with Records
 */
public class RecordService {

    /**
     * Upload a record into the server.
     * The record is enqueued to be processed asynchronously.
     */
    public static void uploadRecording(final AppCompatActivity activity, final ApiCallback<Record> callback, Gson gson, final String email, final String password, final Record record, final File file) {
        // The connectivity check runs before any request is built, so with no connection the file
        // is never read and only onFailure fires.
        boolean isConnected = MainActivity.checkConnection(activity);

        if (isConnected) {
            // A new Retrofit instance and OkHttp client are built on each call, with a Basic
            // Authorization header derived from email and password.
            RecordApi service = ApiClient.createService(RecordApi.class, gson, email, password);

            // the file part
            RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            // The form field name "recordingFile" and the file's own name form the
            // Content-Disposition of the file part; the bytes are read from disk when the request
            // is written, not here.
            MultipartBody.Part recordingFile = MultipartBody.Part.createFormData("recordingFile", file.getName(), fileBody);
            // build payload
            RequestBody namePayload = RequestBody.create(MediaType.parse("text/plain"), record.getName());
            RequestBody tagsPayload = RequestBody.create(MediaType.parse("text/plain"), record.getTags());
            RequestBody locationPayload = RequestBody.create(MediaType.parse("text/plain"), record.getLocation());
            // Coordinates are sent as Double.toString text, e.g. 40.5 becomes "40.5" and very
            // small values use exponent form such as "1.0E-4".
            RequestBody latitudePayload = RequestBody.create(MediaType.parse("text/plain"), Double.toString(record.getLatitude()));
            RequestBody longitudePayload = RequestBody.create(MediaType.parse("text/plain"), Double.toString(record.getLongitude()));
            // The date is formatted by DateUtils.formatIsoDateTime, so its text form depends on
            // that helper rather than on the pattern used by DateDeserializer.
            RequestBody datePayload = RequestBody.create(MediaType.parse("text/plain"), DateUtils.formatIsoDateTime(record.getDate()));
            RequestBody durationPayload = RequestBody.create(MediaType.parse("text/plain"), record.getDuration());
            // create API upload recording
            Call<Record> call = service.uploadRecording(namePayload, tagsPayload,
                    locationPayload, latitudePayload, longitudePayload, datePayload, durationPayload, recordingFile);
            // Enqueue runs the request asynchronously; the method returns before any callback
            // fires.
            call.enqueue(new Callback<Record>() {
                @Override
                public void onResponse(Call<Record> call, Response<Record> response) {
                    if (response.isSuccessful()) {
                        callback.onSuccess(response.body());
                    } else {
                        // Any non-2xx status is mapped to an APIError so callers handle server
                        // errors separately from transport failures.
                        APIError error = ApiErrors.parseError(response);
                        callback.onError(error);
                    }
                }

                @Override
                public void onFailure(Call<Record> call, Throwable t) {
                    // Covers network exceptions and body conversion errors; the code argument is
                    // always null here because no HTTP status is available.
                    callback.onFailure(t.getMessage(), null);
                }
            });
        } else {
            // LOCAL_NO_CONNECTION's name is the message, letting callers recognise the offline
            // case by text.
            callback.onFailure(APIError.Key.LOCAL_NO_CONNECTION.name(), null);
        }
    }

    /**
     * Retrieve a list of records that are related with the "search" param
     *
     * @param search The text that matches with the records related with
     */
    public static void searchRecordings(final AppCompatActivity activity, final ApiCallback<Records> callback, Gson gson, final String email, final String password, final String search) {
        boolean isConnected = MainActivity.checkConnection(activity);

        if (isConnected) {
            RecordApi service = ApiClient.createService(RecordApi.class, gson, email, password);
            // The search text goes in the "search" query parameter and Retrofit URL-encodes it; a
            // null search omits the parameter entirely.
            Call<Records> call = service.searchRecordings(search);

            call.enqueue(new Callback<Records>() {
                @Override
                public void onResponse(Call<Records> call, Response<Records> response) {
                    if (response.isSuccessful()) {
                        callback.onSuccess(response.body());
                    } else {
                        APIError error = ApiErrors.parseError(response);
                        callback.onError(error);
                    }
                }

                @Override
                public void onFailure(Call<Records> call, Throwable t) {
                    callback.onFailure(t.getMessage(), null);
                }
            });
        } else {
            callback.onFailure(APIError.Key.LOCAL_NO_CONNECTION.name(), null);
        }
    }

    /**
     * Downloads the stored file of one record; the callback receives the raw ResponseBody, which
     * the caller must read and close.
     */
    public static void downloadRecording(final AppCompatActivity activity, final ApiCallback<ResponseBody> callback, int recordId, final String email, final String password) {
        boolean isConnected = MainActivity.checkConnection(activity);

        if (isConnected) {
            // A null Gson makes ApiClient fall back to a default GsonConverterFactory; it is never
            // used for a ResponseBody result, which Retrofit returns unconverted.
            RecordApi service = ApiClient.createService(RecordApi.class, null, email, password);
            // The int id is boxed to Integer and substituted into the {id} path segment, e.g. 42
            // gives "recording/42/download".
            Call<ResponseBody> call = service.downloadRecording(recordId);

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        callback.onSuccess(response.body());
                    } else {
                        APIError error = ApiErrors.parseError(response);
                        callback.onError(error);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    callback.onFailure(t.getMessage(), null);
                }
            });
        } else {
            callback.onFailure(APIError.Key.LOCAL_NO_CONNECTION.name(), null);
        }
    }

    /**
     * Commons API calls related with Records.
     */
    private interface RecordApi {
        /**
         * Seven text parts plus the file part form one multipart request; the duration is sent
         * under the part name "duration".
         */
        @Multipart
        @POST("recording")
        Call<Record> uploadRecording(
                @Part("name") RequestBody name,
                @Part("tags") RequestBody tags,
                @Part("location") RequestBody location,
                @Part("latitude") RequestBody latitude,
                @Part("longitude") RequestBody longitude,
                @Part("date") RequestBody date,
                @Part("duration") RequestBody time,
                @Part MultipartBody.Part recordingFile  // file
        );

        /**
         * GET on the collection with a search query, parsed into Records by the caller's Gson.
         */
        @GET("recording")
        Call<Records> searchRecordings(
                @Query("search") String searchWord
        );

        /**
         * Returns the body untouched so binary audio content is not run through a JSON converter.
         */
        @GET("recording/{id}/download")
        Call<ResponseBody> downloadRecording(
                @Path("id") Integer id
        );
    }
}
