package com.telrator.idspace.xhr;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * A Retrofit call that failed, kept with its callback by RetrofitFailedRequestManager so it can be
 * sent again.
 */
public class FailedRequest<T> {
    private final Call<T> call;
    private final Callback<T> callback;

    public FailedRequest(Call<T> call, Callback<T> callback) {
        this.call = call;
        this.callback = callback;
    }

    public Call<T> getCall() {
        return call;
    }

    public Callback<T> getCallback() {
        return callback;
    }
}
