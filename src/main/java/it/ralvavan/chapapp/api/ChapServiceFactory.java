/*
 * Builds a ChapService backed by a fresh Retrofit instance on each call. Service methods may
 * return RxJava 2 types, bodies are converted with Gson, and the base URL is read from the app's
 * string resources, so the application instance must exist before this runs.
 */
package it.ralvavan.chapapp.api;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import it.ralvavan.chapapp.ChapApplication;
import it.ralvavan.chapapp.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the ChapService client against the backend named by the api_base_url setting.
 */
public class ChapServiceFactory {

    public static ChapService create() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ChapApplication.getInstance().getString(R.string.api_base_url))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(ChapService.class);
    }
}
