/*
 * Runs once when the app process starts: it points the shared API client at the base URL from
 * resources, sets the default font, logs an app-open analytics event and then starts Crashlytics
 * through Fabric.
 */
package com.dalretro;

import android.app.Application;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalretro.service.api.ApiClient;
import com.dalretro.util.DateUtils;

import io.fabric.sdk.android.Fabric;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class DalreTroApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        String apiBaseUrl = getResources().getString(R.string.api_base_url);
        ApiClient.setBaseUrl(apiBaseUrl);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("Raleway-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        Bundle params = new Bundle();
        // The start time is local time in yyyy-MM-dd HH:mm:ss form, in the default locale.
        params.putString("start_date", DateUtils.formatIsoDateTime(DateUtils.now()));
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.APP_OPEN, params);
        Fabric.with(this, new Crashlytics());
    }

}
