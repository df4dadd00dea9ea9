/*
 * Provides video playback with one shared Media3 SimpleCache and a matching OkHttp data source
 * factory. getInstance creates the cache lazily in cache/watch_cache with a least-recently-used
 * size limit. releaseCache and clearCache drop it so a later getInstance builds a new one.
 * getDataSourceFactory returns an OkHttp factory that uses PrioritizedSocketFactory and sends
 * fixed extra headers.
 */
package com.telrator.idspace.log;

import android.content.Context;

import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class VideoCacheDataSourceFactory {

    /**
     * A single instance is shared because Media3 allows only one SimpleCache per folder at a time.
     * All access goes through the synchronized methods of this class.
     */
    private static SimpleCache cache;

    public static synchronized SimpleCache getInstance(Context context) {
        if (cache == null) {
            // The folder sits under the app cache directory, so the system may clear it too.
            File cacheDir = new File(context.getCacheDir(), "watch_cache");

            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            // The L suffix keeps the product in long: 700 × 1024 × 1024 = 734,003,200 bytes, past
            // which the least recently used entries are evicted.
            long maxCacheSize = 700L * 1024 * 1024; // 700 MB
            LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(maxCacheSize);
            cache = new SimpleCache(cacheDir, evictor);

        }
        return cache;
    }

    /**
     * After release the field is set to null so the next getInstance opens a new cache instead of
     * reusing a released one.
     */
    public static synchronized void releaseCache() {
        if (cache != null) {
            cache.release();
            cache = null;
        }
    }

    /**
     * The cache is released before its folder is deleted, so no open SimpleCache still points at
     * the removed files.
     */
    public static synchronized void clearCache(Context context) {
        if (cache != null) {
            cache.release();
            cache = null;
        }

        File cacheDir = new File(context.getCacheDir(), "watch_cache");
        if (cacheDir.exists()) {
            deleteRecursive(cacheDir);
        }
    }

    /**
     * Deletes children first, because File.delete removes a folder only when it is empty.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    public static OkHttpDataSource.Factory getDataSourceFactory(Context context) {
        // The anonymous HashMap subclass fills the map in its initializer. These headers are sent
        // as default request properties on every request from the factory.
        HashMap<String, String> headers = new HashMap<String, String>() {{
            put("Cache-Control", "no-cache");
            put("X-Network-Priority", "high");
        }};

        // Each call builds a new client with 30 s connect and read timeouts. It accepts modern TLS
        // and plain-text connections and prefers HTTP/2.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .socketFactory(new PrioritizedSocketFactory())
                .protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1))
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS,ConnectionSpec.CLEARTEXT))
                .retryOnConnectionFailure(true)
                .build();

        return new OkHttpDataSource.Factory(okHttpClient)
                .setDefaultRequestProperties(headers);

    }

}
