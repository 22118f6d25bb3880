/*
 * Declares a Retrofit endpoint that posts a NewPaymentRequest as the body to v2/payment/new,
 * relative to the client's base URL. It emits the parsed NewPaymentResponse once as a Single.
 */
package com.welnovo.cammeo.API.monriwrapper;

import com.welnovo.cammeo.API.monriwrapper.models.NewPaymentRequest;
import com.welnovo.cammeo.API.monriwrapper.models.NewPaymentResponse;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.POST;

interface ExampleApi {
    @POST("v2/payment/new")
    Single<NewPaymentResponse> createPaymentSession(@Body NewPaymentRequest request);
}
