/*
 * Sends a multipart POST to the "playlist" endpoint to create a playlist from a name and a list of
 * record ids, authenticated with Basic credentials built by ApiClient. The result reaches the
 * caller through exactly one of the ApiCallback methods: onFailure when the device has no
 * connection or the call fails without a response, onError with an APIError for a non-successful
 * HTTP status, and onSuccess with the parsed Playlist otherwise.
 */
package com.dalretro.service.api;

import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.dalretro.model.APIError;
import com.dalretro.model.Playlist;
import com.dalretro.ui.MainActivity;
import com.dalretro.util.ApiErrors;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public class PlaylistService {

    public static void createPlaylist(final AppCompatActivity activity, final ApiCallback<Playlist> callback, Gson gson, final String email, final String password, final String playlistName, final String[] recordIds) {
        boolean isConnected = MainActivity.checkConnection(activity);

        if (!isConnected) {
            // The enum constant's name is passed as the message so callers can tell this local
            // case apart from network exceptions; the code is null because no HTTP status exists.
            callback.onFailure(APIError.Key.LOCAL_NO_CONNECTION.name(), null);
            return;
        }

        // Passing email and password makes ApiClient add the Authorization and Accept headers to
        // every request this service sends.
        PlaylistApi service = ApiClient.createService(PlaylistApi.class, gson, email, password);

        // create playlist payload
        String stringIds = TextUtils.join(",", recordIds);

        // The name travels in the part labelled "email" of postPlaylist, and the comma-joined ids,
        // e.g. {"3","7"} becoming "3,7", in "recordingIds"; an empty array sends an empty string.
        RequestBody playlistPayload = RequestBody.create(MediaType.parse("text/plain"), playlistName);
        RequestBody recordingIdsPayload = RequestBody.create(MediaType.parse("text/plain"), stringIds);

        // create API post playlist
        Call<Playlist> call = service.postPlaylist(playlistPayload, recordingIdsPayload);
        call.enqueue(new Callback<Playlist>() {
            @Override
            public void onResponse(Call<Playlist> call, Response<Playlist> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body());
                } else {
                    // Non-2xx responses are turned into an APIError by ApiErrors from the error
                    // body, so onSuccess only ever sees a successful response.
                    APIError error = ApiErrors.parseError(response);
                    callback.onError(error);
                }
            }

            @Override
            public void onFailure(Call<Playlist> call, Throwable t) {
                // Reached for I/O failures and for exceptions raised while converting the body;
                // only the message is forwarded, with no HTTP code.
                callback.onFailure(t.getMessage(), null);
            }
        });
    }

    /**
     * Retrofit endpoint definition used only by createPlaylist, with both fields sent as
     * text/plain multipart parts.
     */
    private interface PlaylistApi {
        @Multipart
        @POST("playlist")
        Call<Playlist> postPlaylist(
                @Part("email") RequestBody email,
                @Part("recordingIds") RequestBody recordingIds
        );
    }
}
