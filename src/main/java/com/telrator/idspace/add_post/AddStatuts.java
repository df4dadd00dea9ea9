/*
 * Lets the user preview a captured image or video taken from `AppSession.final_cam` and upload it
 * as a status through the application-wide `PostImg` request object. The intent's "type" extra
 * selects the branch, and a missing extra throws at the first `equals`. For an image, Glide shows
 * the picture, the resize card opens `ImageEditView`, and a send copies, compresses and
 * base64-encodes the file, fills `xhr.jsonBody` with session config and comment, calls `send` and
 * closes. For a video, a looping ExoPlayer previews it while a background task prepares the video
 * and a cover frame as soon as the screen opens. `sender` stays inert until that task links it to
 * `send_video`. The fields `video_file`, `image_file`, `vidbase64`, `imgbase64` and `jsn` are
 * written by the worker callbacks and read at send time.
 */
package com.telrator.idspace.add_post;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.telrator.idspace.All;
import com.telrator.idspace.AppSession;
import com.telrator.idspace.R;
import com.telrator.idspace.act.ImageEditView;
import com.telrator.idspace.add_post.moteur.VideoConverterMediaCodec;
import com.telrator.idspace.add_post.post.PostImg;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.moteur.ImageUtils;
import com.telrator.idspace.moteur.LinkUtils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class AddStatuts extends AppCompatActivity {
    PhotoView photoView ;
    RelativeLayout sender;
    VideoConverterMediaCodec reencodedVideo;
    CircularProgressIndicator bar;
    CardView resize;
    /**
     * Path of the prepared video. An empty value means nothing is ready, which is exactly what
     * `send_video` tests before uploading.
     */
    String video_file="";
    ExoPlayer exoPlayer;
    PlayerView videoview;
    RelativeLayout videopanel;
    String image_file="";
    ExecutorService executor;
     Future<?> future;
     AddStatuts instance;
    ImageView controls;
    /**
     * Details of the compressed image, sent as the "imagedetail" field of an image post.
     */
    JSONObject img_detail ;
     /**
      * Video metadata from `getVideoInfor`, later holding the clamped width/height and the size
      * reported by the encoder. Its string form is the "imagedetail" field of a video post.
      */
     JSONObject jsn;
     /**
      * Base64 payloads and file paths for the request body. In video mode `imgbase64` holds the
      * cover frame, in image mode the compressed picture.
      */
     String vidbase64="",imgbase64="",file_name="",compressedImagePath = "";
    Uri uri ;
    DatabaseManager db;
     /**
      * Request object held by the application. Its URL is set per media type in `onCreate`, before
      * any send can reach it.
      */
     PostImg xhr;
     EditText post_comment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_add_statuts);

        // Resizes the header and footer bars to the system bar heights, because edge-to-edge
        // drawing puts content under those bars.
        LinkUtils.setViewHeightToStatusBar(findViewById(R.id.head_bar), this);
        LinkUtils.setViewHeightToNavigationBar(findViewById(R.id.bottom_bar), this);
        findViewById(R.id.back_finish).setOnClickListener(v -> finish());
         photoView = findViewById(R.id.photoView);
         sender = findViewById(R.id.sender);
         bar = findViewById(R.id.progressBar2);
         videoview = findViewById(R.id.videoview);
         controls = findViewById(R.id.playbtn);
         resize = findViewById(R.id.resize);
         videopanel = findViewById(R.id.video);
         instance = null;
        String mediatype = getIntent().getStringExtra("type");

        // `croped_image` starts equal to the captured image, so an edit begins from the same
        // picture shown here.
        uri = AppSession.Pointer().final_cam;
         AppSession.Pointer().croped_image=AppSession.Pointer().final_cam;

        xhr = ((All)getApplication()).postimg;

        if (mediatype.equals("image")) {
            xhr.setURL("https://api.example/data/actu/api/post/statut.img.php");
            photoView.setVisibility(View.VISIBLE);
            videopanel.setVisibility(View.GONE);
            // When `AppSession` signals completion, for example after the editor returns, `reload`
            // reads `final_cam` again so the preview matches the current image.
            AppSession.Pointer().setListener(new AppSession.SimpleListener() {
                @Override
                public void onSimpleFinish() {
                    Log.d("initi","finis");
                    reload();
                }
            });
            reload();
            resize.setOnClickListener(view -> {
                Intent i = new Intent(this, ImageEditView.class);
                i.putExtra("type", "statut");
                startActivity(i);
            });
            sender.setOnClickListener(view -> {
                // Reads `final_cam` at click time rather than the `uri` field, so the upload uses
                // the latest edited image.
                apply_image(AppSession.Pointer().final_cam);
            });
        }
        if (mediatype.equals("video")) {
            xhr.setURL("https://api.example/data/actu/api/post/statut.vid.php");
            photoView.setVisibility(View.GONE);
            resize.setVisibility(View.GONE);
            videopanel.setVisibility(View.VISIBLE);
            // The player repeats the single item forever and is prepared but not started. Playback
            // waits for a tap on the controls.
            exoPlayer = new ExoPlayer.Builder(this).
                    setMediaSourceFactory(new DefaultMediaSourceFactory(this))
                    .build();
            exoPlayer.setShuffleModeEnabled(false);
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
            exoPlayer.stop();
            videoview.setPlayer(exoPlayer);
            MediaItem mediaItem2 = MediaItem.fromUri(uri);
            exoPlayer.addMediaItem(mediaItem2);
            exoPlayer.prepare();
            // Both the play button and the `led_controls` area call the same toggle. This matters
            // because the button hides itself while playing.
            controls.setOnClickListener(view -> {
                init_controls();
            });
            findViewById(R.id.led_controls).setOnClickListener(view -> {
                init_controls();
            });
           // Video preparation starts immediately on opening, independent of any tap.
           // `apply_video` clears the sender listener first.
           apply_video(uri);
        }

        // `db` is assigned after both branches. Only click handlers and `send_video` read it, and
        // they run after `onCreate` returns.
        db = ((All)getApplication()).getDb();
        post_comment =  findViewById(R.id.post_comment);
    }

    /**
     * Toggles playback from the player's current state. Pausing shows the play icon, and playing
     * hides the button so the video is unobscured; `led_controls` is then the way back to pause.
     */
    private void init_controls() {
        if(exoPlayer.isPlaying()) {
            exoPlayer.pause();
            controls.setImageDrawable(getDrawable(R.drawable.play_circle));
            controls.setVisibility(View.VISIBLE);
        }else{
            exoPlayer.play();
            controls.setImageDrawable(getDrawable(R.drawable.pause_circle));
            controls.setVisibility(View.GONE);
        }
    }

    /**
     * Runs entirely on the UI thread: it copies the Uri to a temp file, compresses it, reads its
     * details and base64-encodes it, then sends. The bar moves 10 (copy start), 50 (copied), 70
     * (compressed), 90 (before send).
     */
    private void apply_image(Uri croppedUri){
        String imagePath= ImageUtils.copyUriToTempFile(croppedUri, this, new ImageUtils.Event() {
            @Override
            public void onstart() {
                bar.setVisibility(View.VISIBLE);
                bar.setProgress(10);
            }

            @Override
            public void onfinish() {
                bar.setProgress(50);
            }

            @Override
            public void onerror(Exception e) {

            }
        });
        // The temp path itself goes out as "file_name". A null path skips all upload work and only
        // logs.
        file_name = imagePath ;
        if (imagePath != null) {
            compressedImagePath = ImageUtils.reduceImageQuality(imagePath, 100, 2000, 2000);
            img_detail = ImageUtils.getImageDetails(compressedImagePath);
            Log.d("Image Details", img_detail.toString() );
            bar.setProgress(70);
            // `imagePath` is non-null here, so this only rejects an empty path, answering with the
            // "Aucun Fichier" toast.
            if(!file_name.isEmpty()){
                Toast.makeText(this, "En cours...", Toast.LENGTH_SHORT).show();
                imgbase64 = ImageUtils.convertImageToBase64(compressedImagePath);
                JSONObject conf = db.getConfig(), par = new JSONObject();
                try {
                    // Any config key missing from the database throws `JSONException`, which is
                    // caught below. In that case `send` is skipped but the activity still closes.
                    xhr.jsonBody.put("key",conf.getString("session_serie"));
                    xhr.jsonBody.put("session",conf.getString("session_timbre"));
                    xhr.jsonBody.put("serie",conf.getString("serie"));
                    xhr.jsonBody.put("directive",conf.getString("directive"));
                    xhr.jsonBody.put("timbre",conf.getString("timbre"));
                    xhr.jsonBody.put("file", imgbase64);
                    xhr.jsonBody.put("file_name", file_name);
                    xhr.jsonBody.put("imagedetail", img_detail.toString());
                    xhr.jsonBody.put("cmt", post_comment.getText().toString());
                    bar.setProgress(90);
                    xhr.send();
                    Log.d("sen",par.toString());
                } catch (Exception e) {
                    Log.d("sen",e.toString());
                }
                // Closes the screen right after `send` returns or fails, with no feedback on the
                // outcome.
                finish();
            }
            else{
                Toast.makeText(this, "Aucun Fichier", Toast.LENGTH_SHORT).show();
            }

        } else {
            Log.e("ImageUtils", "Impossible de récupérer le chemin de l'image");
        }
    }
    /**
     * Clears the sender listener so taps do nothing during preparation. The work runs on a
     * single-thread executor, and both executor and future are kept so `onBackPressed` can stop
     * them.
     */
    private void apply_video(Uri uri){
        sender.setOnClickListener(view -> {});
        if (uri != null) {
            bar.setProgress(10);
            executor = Executors.newSingleThreadExecutor(); // Utilise une seule thread
            future = executor.submit(new Runnable() {
                @Override
                public void run() {
                    // Each run starts with empty paths, so a stale file from an earlier run can't
                    // be sent if this run fails.
                    video_file="";
                    image_file="";
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bar.setVisibility(View.VISIBLE);
                        }
                    });
                    try {
                        reencodedVideo = new VideoConverterMediaCodec();
                        jsn = reencodedVideo.getVideoInfor(getApplicationContext(), uri);
                        int width = jsn.getInt("width");
                        int height = jsn.getInt("height");
                        Long duration = jsn.getLong("duration");
                        // Clamping applies only to portrait or square video. For example,
                        // 1440x2560 becomes 1080x1920 in both the locals and `jsn`. Landscape
                        // 1920x1080 keeps its size and, being wider than 576, is re-encoded at
                        // full dimensions.
                        if (width <= height) {
                            if (width > 1080) {
                                width = 1080;
                                jsn.put("width", width);
                            }
                            if (height > 1920) {
                                height = 1920;
                                jsn.put("height", height);
                            }
                        }
                        // A width of 576 or less, for example 480x854, goes through `gopath`
                        // without re-encoding. Wider video goes to `reencodeVideoFromUri` with the
                        // possibly clamped size and duration.
                        if (width <= 576) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bar.setVisibility(View.VISIBLE);
                                }
                            });
                            // On success the video is base64-encoded, then a cover frame is
                            // written to `temp_video/cover.jpg` in the cache. Only a successful
                            // cover extraction links `sender` to `send_video`, so a failed cover
                            // leaves the send button inert.
                            reencodedVideo.gopath(getApplicationContext(), uri, new VideoConverterMediaCodec.loadfile() {
                                @Override
                                public void onfinish(String file) {
                                    Log.d("nwef",file);
                                    video_file=file;
                                   vidbase64 = ImageUtils.convertImageToBase64(video_file);
                                    reencodedVideo.extractImageFromVideo(file, getCacheDir().getAbsolutePath() + "/temp_video/cover.jpg", new VideoConverterMediaCodec.loadfile() {
                                        @Override
                                        public void onfinish(String file) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Stores the cover path and its base64 on the UI
                                                    // thread. Both the path and the encoding go into the
                                                    // request as "img_name" and "img_file".
                                                    image_file = file;
                                                    imgbase64 = ImageUtils.convertImageToBase64(image_file);
                                                    bar.setVisibility(View.GONE);
                                                    bar.setVisibility(View.GONE);
                                                    Log.d("nwefr",file);
                                                    sender.setOnClickListener(view -> {
                                                        send_video();
                                                    });
                                                }
                                            });
                                        }

                                        @Override
                                        public void onerror() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    image_file = "";
                                                    bar.setVisibility(View.GONE);
                                                    bar.setVisibility(View.GONE);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onsize(long size) {

                                        }
                                    });
                                }

                                // The reported size goes into `jsn`, so it travels with the
                                // metadata in "imagedetail".
                                @Override
                                public void onsize(long size) {
                                    try {
                                        jsn.put("size", size);
                                    } catch (Exception ex) {

                                    }
                                }

                                @Override
                                public void onerror() {
                                    // Encoding failure clears both paths. `send_video` would
                                    // therefore refuse with "Aucun Fichier", though the sender
                                    // listener stays empty anyway.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            video_file = "";
                                            image_file = "";
                                            Toast.makeText(getApplicationContext(), "Impossible d'encoder cette video", Toast.LENGTH_SHORT).show();
                                            bar.setVisibility(View.GONE);
                                        }
                                    });
                                }


                            });
                        } else {
                            sender.setOnClickListener(view -> {

                            });
                            // The "statut_video" tag is passed through to the converter along with
                            // the target size and duration from `jsn`.
                            reencodedVideo.reencodeVideoFromUri(getApplicationContext(), uri, width, height, duration, new VideoConverterMediaCodec.ProgressListener() {
                                @Override
                                public void onerror(IOException e) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            video_file = "";
                                            image_file = "";
                                            Toast.makeText(getApplicationContext(), "Impossible d'encoder cette video", Toast.LENGTH_SHORT).show();
                                            bar.setVisibility(View.GONE);
                                        }
                                    });
                                }

                                @Override
                                public void onstart() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            bar.setVisibility(View.VISIBLE);
                                            bar.setIndeterminate(false);
                                        }
                                    });
                                }

                                @Override
                                public void onfinish(String outputFile) {
                                    // `vidbase64` is computed before cover extraction starts.
                                    // `sender` is linked right after the extraction call, so a
                                    // send issued before the cover callback carries the empty
                                    // `image_file` set at the start of the run.
                                    video_file = outputFile;
                                    vidbase64 = ImageUtils.convertImageToBase64(video_file);
                                    reencodedVideo.extractImageFromVideo(outputFile, getCacheDir().getAbsolutePath() + "/temp_video/stcover.jpg", new VideoConverterMediaCodec.loadfile() {
                                        @Override
                                        public void onfinish(String file) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    image_file = file;
                                                    imgbase64 = ImageUtils.convertImageToBase64(image_file);
                                                    try {
                                                        bar.setVisibility(View.GONE);
                                                    } catch (Exception es) {
                                                    }
                                                    Log.d("nwefr", outputFile);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onerror() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A failed cover extraction only empties
                                                    // `image_file`. The video stays ready, and in this
                                                    // branch the sender is already linked.
                                                    image_file = "";
                                                    try {
                                                        bar.setVisibility(View.GONE);
                                                    } catch (Exception es) {
                                                    }
                                                    Log.d("nwefr", outputFile);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onsize(long size) {

                                        }
                                    });
                                    sender.setOnClickListener(view -> {
                                        send_video();
                                    });
                                }

                                // Clears both paths, so a later `send_video` falls to the "Aucun
                                // Fichier" toast.
                                @Override
                                public void onabout() {
                                    video_file = "";
                                    image_file = "";
                                }

                                @Override
                                public void size(long size) {
                                    try {
                                        jsn.put("size", size);
                                    } catch (Exception ex) {
                                    }
                                }

                                // The bar receives the raw processed-frame count, not a
                                // percentage. The try/catch absorbs the exception when
                                // `onBackPressed` has already set `bar` to null.
                                @Override
                                public void onProgressUpdate(int totalFrames, int processedFrames) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                bar.setProgress(processedFrames);
                                            }catch (Exception e){}
                                        }
                                    });
                                    Log.d("progress", String.valueOf(processedFrames));
                                }

                                @Override
                                public void onProgress(int progress) {
                                }
                            }, "statut_video");
                        }
                    } catch (Exception e) {
                        Log.d("vide", e.toString());
                    }
                }
            });

        } else {
            Log.e("ImageUtils", "Impossible de récupérer le chemin de l'image");
        }
    }
    /**
     * Reads config on the UI thread, then builds and sends the body on a new single-thread
     * executor. The activity closes at once, while the background upload keeps running
     * independently of the screen.
     */
    private void send_video(){
            if(!video_file.isEmpty()){
                Toast.makeText(this, "En cours...", Toast.LENGTH_SHORT).show();
                JSONObject par = db.getConfig();
                JSONObject jsonObject = new JSONObject();
                try {
                    ExecutorService send = Executors.newSingleThreadExecutor();
                    send.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Field values are read when the worker runs. Any missing config
                                // key throws, which is silently swallowed, and nothing is sent.
                                xhr.jsonBody.put("key", par.getString("session_serie"));
                                xhr.jsonBody.put("session", par.getString("session_timbre"));
                                xhr.jsonBody.put("serie", par.getString("serie"));
                                xhr.jsonBody.put("directive", par.getString("directive"));
                                xhr.jsonBody.put("timbre", par.getString("timbre"));
                                xhr.jsonBody.put("file", vidbase64);
                                xhr.jsonBody.put("img_file", imgbase64);
                                xhr.jsonBody.put("img_name", image_file);
                                xhr.jsonBody.put("file_name", video_file);
                                // `jsn` carries the width, height, duration and size gathered
                                // during preparation.
                                xhr.jsonBody.put("imagedetail", jsn.toString());
                                xhr.jsonBody.put("cmt", post_comment.getText().toString());
                                xhr.send();
                            } catch (Exception ignored) {
                            }
                        }
                    });
                    Log.d("sen", "de");
                } catch (Exception e) {
                    Log.d("sen", e.toString());
                }
                finish();
            }
            else{
                Toast.makeText(this, "Aucun Fichier", Toast.LENGTH_SHORT).show();
            }
    }

    /**
     * Updates `uri` as well as the preview, keeping the field in step with `final_cam` after
     * edits.
     */
    private void reload(){
        uri=AppSession.Pointer().final_cam;
        Glide.with(this)
        .load(uri)
        .into(photoView);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            reencodedVideo.release();
            exoPlayer.release();
            exoPlayer = null;
            instance=null;
            bar = null;
            executor.shutdownNow();
            future.cancel(true);
        } catch (Exception e) {
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            reencodedVideo.release();
            exoPlayer.release();
        } catch (Exception e) {
        }
    }
}
