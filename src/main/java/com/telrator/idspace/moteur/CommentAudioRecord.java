/*
 * Records microphone audio to one AAC .m4a file in the app's external files directory, and plays
 * audio files back with MediaPlayer. startRecording reports the path through inEvent.onstart, then
 * a Handler timer calls onprogress every 500 ms until stopRecording or a failed start removes it.
 * stopRecording releases the recorder and calls onfinish. Every recording uses the same path, so a
 * new one replaces the last.
 */
package com.telrator.idspace.moteur;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

public class CommentAudioRecord {
    private MediaRecorder recorder;
    private String filePath;
    Context context;
    inEvent ev;
    MediaPlayer mediaPlayer;
    private Handler timerHandler = new Handler();
    private long startTime = 0;

    /**
     * Reports elapsed time as the seconds within the current minute: after 75 s, onprogress gets
     * 15. It reposts itself only while timerHandler is non-null.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            long millis = System.currentTimeMillis() - startTime;
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            ev.onprogress(seconds);

            // Rappel toutes les 500 ms
            if (timerHandler != null)  timerHandler.postDelayed(this, 500);
        }
    };

    public CommentAudioRecord(Context context,inEvent ev) {
        this.ev = ev;
        this.context = context; // Utilisation de getExternalFilesDir
        filePath = this.context.getExternalFilesDir(null).getAbsolutePath() + "/recording.m4a";
    }

    // Démarrer l'enregistrement
    public void startRecording() {
        recorder = new MediaRecorder();
        // A fresh Handler is needed because stopping or a failed start sets the field to null; the
        // no-argument constructor binds to the calling thread's Looper, so this must run on a
        // thread that has one.
        timerHandler = new Handler();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); // Utilisation de MPEG_4 pour .m4a
        recorder.setOutputFile(filePath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);


        // onstart and the timer run before prepare(). A prepare or start failure undoes the timer
        // and is thrown to the caller.
        ev.onstart(filePath);
        startTime = System.currentTimeMillis();
        timerHandler.postDelayed(timerRunnable, 0);


        try {
            recorder.prepare();
            recorder.start();
            Toast.makeText(context, "Enregistrement démarré", Toast.LENGTH_SHORT).show();
        } catch (IOException | IllegalStateException e) {
            Log.d("aud_cmt",e.toString());
            recorder.release();
            recorder = null;
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler = null;
            throw new IllegalStateException(e);
        }
    }

    // Arrêter l'enregistrement
    public void stopRecording() {


        // Does nothing when no recording is active, so a second call, or a call after a failed
        // start, has no effect.
        if (recorder != null) {
            try {
                // stop throws a RuntimeException when no valid audio was captured, for example
                // right after start; it is logged and release still runs.
                recorder.stop();
            } catch (RuntimeException e) {
                Log.d("aud_cmt",e.toString());
            }
            recorder.release();
            ev.onfinish();
            recorder = null;
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler = null;
            Toast.makeText(context, "Enregistrement terminé", Toast.LENGTH_SHORT).show();
        }
    }

    public void playAudio(String filePath) {
        if (mediaPlayer != null) {
            mediaPlayer.release(); // Libère les ressources si MediaPlayer est déjà en cours d'utilisation
        }

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(filePath); // Chemin du fichier audio
            // prepare is synchronous and blocks the calling thread until the file is ready to
            // play.
            mediaPlayer.prepare(); // Préparer à jouer l'audio
            mediaPlayer.start(); // Commencer la lecture

            // Gérer la fin de la lecture
            mediaPlayer.setOnCompletionListener(mp -> {
                Log.d("AUDIO", "Lecture terminée");
                mediaPlayer.release(); // Libérer les ressources après la lecture
                mediaPlayer = null;
            });

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("AUDIO", "Erreur de lecture");
        }
    }
    public void stopAudio() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release(); // Libère les ressources après l'arrêt
            }
        } catch (Exception e) {

        }

    }

    /**
     * onstart and onfinish run on the caller's thread, and onprogress runs on the timer Handler's
     * Looper thread.
     */
    public interface inEvent {
        void onstart(String path);
        void onfinish();
        void onprogress(int sec);
    }

}
