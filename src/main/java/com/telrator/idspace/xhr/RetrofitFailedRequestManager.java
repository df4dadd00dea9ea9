/*
 * Keeps failed Retrofit calls with their callbacks in one process-wide list so that
 * retryFailedRequests can send them again later. Each is resent as a fresh clone with its original
 * callback.
 */
package com.telrator.idspace.xhr;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;

public class RetrofitFailedRequestManager {

    private static RetrofitFailedRequestManager instance;
    private final List<FailedRequest<?>> failedRequests;

    private RetrofitFailedRequestManager() {
        failedRequests = new ArrayList<>();
    }

    public static synchronized RetrofitFailedRequestManager getInstance() {
        if (instance == null) {
            instance = new RetrofitFailedRequestManager();
        }
        return instance;
    }

    public <T> void addFailedRequest(Call<T> call, Callback<T> callback) {
        FailedRequest<T> failedRequest = new FailedRequest<>(call, callback);
        failedRequests.add(failedRequest);
    }

    public void retryFailedRequests() {
        // Snapshotting and clearing first means any addFailedRequest made during the retry lands
        // in the emptied list instead of being cleared or iterated over.
        List<FailedRequest<?>> requestsToRetry = new ArrayList<>(failedRequests);
        failedRequests.clear();

        for (FailedRequest<?> failedRequest : requestsToRetry) {
            retryCall(failedRequest);
        }
    }

    private <T> void retryCall(FailedRequest<T> failedRequest) {
        Call<T> originalCall = failedRequest.getCall();
        // A Retrofit Call can run only once, so the clone is what gets enqueued.
        Call<T> clonedCall = originalCall.clone();
        clonedCall.enqueue(failedRequest.getCallback());
    }
}
