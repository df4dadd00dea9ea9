/*
 * Holds one process-wide Volley queue plus two lists. Every added request is logged in
 * requestList, error(index) copies an entry into the failed list, and retryFailedRequests
 * re-queues the failed ones and then empties both lists.
 */
package com.telrator.idspace.xhr;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

public class MySingleton {
    private static MySingleton instance;
    private static Context context;
    private RequestQueue requestQueue;
    private List<Request<?>> failedRequestList;
    public List<Request<?>> requestList;


    private MySingleton(Context context) {
        // Keeping the application context rather than an activity avoids holding on to a screen
        // after it is destroyed.
        MySingleton.context = context.getApplicationContext();
        requestQueue = getRequestQueue();
        requestList = new ArrayList<>();
        failedRequestList = new ArrayList<>();
    }

    public static synchronized MySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new MySingleton(context);
        }
        return instance;
    }


    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
    public <T> void addToRequestQueue(Request<T> request) {

        try {

            requestList.add(request);
            getRequestQueue().add(request);
        } catch (Exception e) {
            Log.d("volley", e.toString());
        }
    }

    public <T> void addFailedRequest(Request<T> request) {
        failedRequestList.add(request);
    }

    public void error(int index) {
        try {
            // Indexes follow the order of addToRequestQueue calls since the last retry, and an
            // out-of-range index is ignored.
            if (index >= 0 && index < requestList.size()) {
                addFailedRequest(requestList.get(index));
            }
        } catch (Exception e) {
            Log.d("volley", e.toString());
        }
    }



    public void retryFailedRequests() {
            for (Request<?> request : failedRequestList) {
                addToRequestQueue(request);
            }
            // Re-queuing also appends to requestList, so clearing it afterwards resets the
            // indexes. For example, with A and B added and error(1) called, B is re-queued and
            // both lists end empty.
            failedRequestList.clear();
            requestList.clear();
    }
}
