/*
 * Keeps one shared ExoPlayer whose media source is a growing playlist of progressive videos.
 * getInstance creates the singleton, and its constructor calls iniplay to build the player and
 * attach the empty playlist. setMedia then appends each new URL, streamed through the disk cache
 * set up in buildMediaSource, records its playlist index in video_positio and seeks the player to
 * it. The Context given to the first getInstance call is kept for the app's lifetime, and later
 * calls ignore their argument.
 */
package com.telrator.idspace.moteur;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import com.telrator.idspace.log.VideoCacheDataSourceFactory;

import org.json.JSONObject;

public class StatutVideoProvider {

    /**
     * Count of sources appended so far, which is also the playlist index the next video will get.
     */
    public int totalvideo = 0;
    /**
     * Maps each absolute video URL to its playlist index, so a URL already added is not appended
     * again.
     */
    public  JSONObject video_positio;
    private static StatutVideoProvider instance;
    private static Context context;
    //player
    public ConcatenatingMediaSource playlist;
    public  ExoPlayer exoPlayer;

    public static PlayerView currentPlayerView=null;


    private StatutVideoProvider(Context context) {
        this.context = context;
        this.video_positio = new JSONObject();
        iniplay();
    }

    public static synchronized StatutVideoProvider getInstance(Context context) {
        if (instance == null) {
            instance = new StatutVideoProvider(context);

        }
        return instance;
    }


    /**
     * Reads through the SimpleCache from VideoCacheDataSourceFactory. Cached bytes are served
     * locally, and misses are fetched over HTTP, following redirects between http and https, and
     * stored in the cache.
     */
    public MediaSource buildMediaSource(Uri uri) {

        SimpleCache cache = VideoCacheDataSourceFactory.getInstance(context.getApplicationContext());
        // Configurar la fuente de datos HTTP
        DefaultHttpDataSource.Factory httpDataSourceFactory =
                new DefaultHttpDataSource.Factory()
                        .setAllowCrossProtocolRedirects(true); // Para manejar redirecciones

        // Configurar el CacheDataSourceFactory correctamente
        CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(httpDataSourceFactory);

        // Crear la MediaSource final
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri));

        return mediaSource;
    }

    /**
     * URLs that do not start with "https" are prefixed with the fixed server host before lookup,
     * so one path always maps to one key. A URL already present does nothing, and the player does
     * not seek back to its index.
     */
    public void setMedia(String videoUrl) {
        if(!videoUrl.startsWith("https")){videoUrl = "https://app.example/"+videoUrl;}

        if (!video_positio.has(videoUrl)) {

            Uri videoUri = Uri.parse(videoUrl);

            MediaSource videoSource = buildMediaSource(videoUri);
            playlist.addMediaSource(videoSource);
            Log.d("preparer", videoUrl);

            try {
                video_positio.put(videoUrl, totalvideo);
                // Seeks to the new item's index before the counter is incremented, so the first
                // video is index 0. Pause then prepare leaves it loaded but not playing.
                exoPlayer.seekTo(totalvideo,0L);
                try {
                    exoPlayer.pause();
                    exoPlayer.prepare();
                } catch (Exception e) {
                }
                totalvideo = totalvideo + 1;
            } catch (Exception e) {
            }

        }

    }






    /**
     * Builds the player with a fixed buffer policy, prefers extension decoders, and forces the
     * highest supported bitrate within a 1280×720 limit. The playlist is attached as its single
     * media source. Repeat mode ONE loops the current video, and stop leaves the player idle until
     * setMedia calls prepare.
     */
    public void iniplay() {
        playlist = new ConcatenatingMediaSource();
        LoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        50000, // tiempo mínimo de buffer
                        50000, // tiempo máximo de buffer
                        2500,  // buffer para reproducción
                        5000   // buffer para reproducción después de rebuffer
                )
                .setPrioritizeTimeOverSizeThresholds(false)
                .setTargetBufferBytes(2072576) // hasta 2MB
                .build();


        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                .setMediaCodecSelector(MediaCodecSelector.DEFAULT);



        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        trackSelector.setParameters(
                trackSelector.buildUponParameters()
                        .setForceHighestSupportedBitrate(true)
                        .setMaxVideoSize(1280, 720)
        );

        // Initialisation ExoPlayer
        exoPlayer = new ExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .setTrackSelector(trackSelector)
                .setRenderersFactory(renderersFactory)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(context))
                .build();

        exoPlayer.setShuffleModeEnabled(false);
        exoPlayer.setMediaSource(playlist);

        // Configurer le player
        exoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
        exoPlayer.stop();

    }
}
