package com.welnovo.cammeo.API.monriwrapper;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for ExampleApi once and shares it.
 */
class ApiModule {

    /**
     * The payment sessions are made by the app's backend (the host of R.string.server_url),
     * which a static method cannot read from resources. Retrofit needs the trailing slash, as
     * ExampleApi's paths are relative.
     */
    private static final String BASE_URL = "https://cammeo.backend.example/";

    /**
     * Guarded by the class lock; built on first use and never replaced.
     */
    private static ExampleApi exampleApi;

    /**
     * Bodies and responses are JSON through Gson; calls come back as RxJava Singles that run the
     * request on the thread that subscribes.
     */
    static synchronized ExampleApi getExampleApi() {
        // Only the first caller builds the client; later callers get the same instance.
        if (exampleApi == null) {
            exampleApi = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(ExampleApi.class);
        }
        return exampleApi;
    }
}
