/*
 * Builds a payment session request that carries the card-saving flag and sends it through the API
 * that ApiModule supplies.
 */
package com.welnovo.cammeo.API.monriwrapper;

import com.welnovo.cammeo.API.monriwrapper.models.NewPaymentRequest;
import com.welnovo.cammeo.API.monriwrapper.models.NewPaymentResponse;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class OrderRepository {

    public static Single<NewPaymentResponse> createPaymentSession(boolean save_credit_card) {
        // The request runs on the io scheduler and its result arrives on the Android main thread.
        // Nothing is sent until the returned Single is subscribed.
        return ApiModule
                .getExampleApi()
                .createPaymentSession(new NewPaymentRequest(save_credit_card))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
