/*
 * Wraps a ready byte array as a Volley request whose response is decoded to a String and handed to
 * a listener. The body is sent unchanged with a JSON content type. writeBody separately writes the
 * same bytes to a given stream in chunks and reports percentages to a PostImg listener.
 */
package com.telrator.idspace.add_post.post;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class ProgressRequest extends Request<String> {
    private final byte[] body;
    private final Response.Listener<String> listener;
    private final PostImg.ProgressListener progressListener;

    public ProgressRequest(int method,  String url,  byte[] body,
                           Response.Listener<String> listener,
                           Response.ErrorListener errorListener,
                           PostImg.ProgressListener progressListener) {
        super(method, url, errorListener);
        this.body = body;
        this.listener = listener;
        this.progressListener = progressListener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // This single header is the only one sent; the map is built anew on each call.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        return headers;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return body;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // The response bytes are decoded with the platform default charset, and cache headers are
        // taken from the response.
        return Response.success(new String(response.data), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // Volley delivers this on the main thread with the parsed string.
        listener.onResponse(response);
    }

    /**
     * Permet de suivre la progression de l'envoi.
     */
    public void writeBody(OutputStream out) throws AuthFailureError {
        // Writes 1024-byte slices of a copy of the body and reports each running total as a share
        // of body.length. For 2500 bytes the slices are 1024, 1024 and 452, reported as 40, 81 and
        // 100. An empty body writes nothing and reports nothing. Any exception is printed and
        // swallowed, so the caller is not told of a failed write.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(body);
            byte[] bodyBytes = bos.toByteArray();

            int totalBytes = 0;
            for (int i = 0; i < bodyBytes.length; i += 1024) {
                int bytesToWrite = Math.min(1024, bodyBytes.length - i);
                out.write(bodyBytes, i, bytesToWrite);
                totalBytes += bytesToWrite;

                if (progressListener != null) {
                    int progress = (int) ((totalBytes / (float) body.length) * 100);
                    progressListener.onProgress(progress);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }}
