/*
 * Keeps one shared ExoPlayer whose only source is a concatenated playlist, which iniplay builds
 * once when the object is created. setMedia turns a file name into a full https address, wraps it
 * in a cache-backed progressive source and appends it to that playlist. It records the playlist
 * index in video_positio and file_map, so a name can be mapped to its index and an index back to
 * its name. getInstance returns the same object on every call after the first. Volume starts at
 * zero and changes only through setVolume.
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
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import com.telrator.idspace.log.VideoCacheDataSourceFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ActuVideoProvider {
    private static ActuVideoProvider instance;
    /**
     * Static and set by each constructor call; buildMediaSource uses its application context to
     * reach the shared cache.
     */
    private static Context context;

    public ExoPlayer exoPlayer;
    /**
     * Count of sources appended so far, which is also the index the next new file gets and the
     * size of file_map.
     */
    public int totalvideo = 0;
    public ExoPlayer exoBuffer;
    public ExoPlayer exoBuffer2;
    public PlayerView currentPlayerView; // View actuellement liée
    public float volume = 0f;
    public String current_file = "";
    /**
     * Maps each full address already added to its playlist index; setMedia checks its keys to skip
     * duplicates.
     */
    public JSONObject video_positio;
    public List<String> file_map = new ArrayList<>();
    /** The listeners that the last row set on exoPlayer, so that the next row can take them off. */
    public Player.Listener activeListener;
    public AnalyticsListener activeAnalyticsListener;


    public ConcatenatingMediaSource playlist;
    public ActuVideoProvider(Context ctx) {
        ActuVideoProvider.context = ctx;
        video_positio = new JSONObject();
        iniplay();
    }

    /**
     * Synchronized so that two threads can't both see a null instance and build two players; ctx
     * is ignored once the instance exists.
     */
    public static synchronized ActuVideoProvider getInstance(Context ctx) {
        if (instance == null) {
            instance = new ActuVideoProvider(ctx);
        }
        return instance;
    }

    public MediaSource buildMediaSource(Uri uri) {
        SimpleCache cache = VideoCacheDataSourceFactory.getInstance(context.getApplicationContext());

        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true);

        // Reads go to the shared cache first and fall back to HTTP only for data not cached;
        // redirects between http and https are followed.
        CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(httpDataSourceFactory);

        return new ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri));
    }

    public void setMedia(String file) {
        // A name not starting with https is taken as a path under a fixed base address, so the
        // duplicate check below compares full addresses.
        if (!file.startsWith("https")) {
            file = "https://media.example/" + file;
        }

        // Example: a new name on the first call gets index 0 and totalvideo becomes 1; calling
        // again with the same name changes nothing.
        if (!video_positio.has(file)) {
            MediaSource media = buildMediaSource(Uri.parse(file));
            playlist.addMediaSource(media);

            Log.d("preparer",file);

            try {
                video_positio.put(file, totalvideo);
                file_map.add(file);

                totalvideo += 1;
            } catch (Exception e) {

            }
        }
    }



    public void iniplay() {
        playlist = new ConcatenatingMediaSource(false);

        // Min and max buffer are both 50 s, so the player keeps filling up to 50 s, and playback
        // starts with 2.5 s buffered, or 5 s after a stall. Because time is not prioritized over
        // size, the 2,072,576-byte target can stop buffering before 50 s is reached.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        50_000, // min buffer ms
                        50_000, // max buffer ms
                        2_500,  // buffer pour lecture
                        5_000 // buffer après rebuffering
                )
                .setPrioritizeTimeOverSizeThresholds(false)
                .setTargetBufferBytes(2072576)
                .build();

        DefaultRenderersFactory renderers = new DefaultRenderersFactory(context)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                .setMediaCodecSelector(MediaCodecSelector.DEFAULT);

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        // Picks the highest bitrate the device supports among tracks no larger than 1280x720.
        trackSelector.setParameters(
                trackSelector.buildUponParameters()
                        .setForceHighestSupportedBitrate(true) // ✅ Force la qualité maximale
                        .setMaxVideoSize(1280, 720) // ✅ Définit une limite de résolution
        );



        exoPlayer = new ExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .setTrackSelector(trackSelector)
                .setRenderersFactory(renderers) // ✅ Configuration du lecteur pour forcer la meilleure qualité
                .setMediaSourceFactory(new DefaultMediaSourceFactory(context))
                .build();

        exoPlayer.setShuffleModeEnabled(false);
        // REPEAT_MODE_ONE loops the current item instead of advancing through the playlist.
        exoPlayer.setRepeatMode(ExoPlayer.REPEAT_MODE_ONE);
        exoPlayer.stop();
        // The playlist is the player's single source, so items that setMedia adds later join it
        // without resetting the player; the player is not prepared here.
        exoPlayer.addMediaSource(playlist);
        exoPlayer.setVolume(volume);

        // These two players use default settings and share no configuration with exoPlayer.
        exoBuffer = new ExoPlayer.Builder(context).build();
        exoBuffer2 = new ExoPlayer.Builder(context).build();
    }

    public void setVolume(float v){
        // The field keeps the last level set, so it matches the player's volume.
        volume = v;
        exoPlayer.setVolume(v);
    }

}
