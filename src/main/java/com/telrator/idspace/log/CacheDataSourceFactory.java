/*
 * Builds Media3 data sources that read video through a shared cache and fall back to the default
 * upstream source for data not yet cached.
 */
package com.telrator.idspace.log;

import android.content.Context;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.cache.CacheDataSource;

public class CacheDataSourceFactory implements DataSource.Factory {

    private final Context context;

    public CacheDataSourceFactory(Context context) {
        // Holding only the application context keeps the factory from holding on to the screen
        // that created it.
        this.context = context.getApplicationContext();
    }

    @Override
    public DataSource createDataSource() {
        // The cache comes from VideoCacheDataSourceFactory.getInstance. FLAG_BLOCK_ON_CACHE makes
        // a read wait while another reader holds the same cache key, rather than bypassing the
        // cache.
        return new CacheDataSource(
                VideoCacheDataSourceFactory.getInstance(context),
                new DefaultDataSource.Factory(context).createDataSource(),
                CacheDataSource.FLAG_BLOCK_ON_CACHE
        );
    }
}
