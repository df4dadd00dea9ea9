package com.telrator.idspace.add_post.moteur;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Copies a content URI into the app cache under temp_video and runs FFmpegKit on the copy. One
 * instance holds one listener, one session and one output name at a time, and each new call
 * replaces them.
 */
public class VideoConverterMediaCodec {
    ProgressListener listener;
    loadfile fileCallback;
    loadfile coverCallback;
    FFmpegSession session;

    public interface loadfile {
        void onfinish(String path);

        void onsize(long size);

        void onerror();
    }

    /**
     * Cancels the last synchronous encode, then every FFmpegKit session, and removes the global
     * statistics callback so no more progress reaches the old listener. Any exception silently
     * skips the remaining steps.
     */
    public void release() {
        try {
            if (session != null) {
                session.cancel(); // Annule la session spécifique
            }
            FFmpegKit.cancel();// Annule toutes les sessions en cours
// Libère les sessions et ressources associées
            FFmpegKitConfig.clearSessions(); // Facultatif, selon votre usage
            FFmpegKitConfig.enableStatisticsCallback(null);

        } catch (Exception e) {

        }
    }

    public interface ProgressListener {
        void onstart();

        // Callback pour suivre la progression
        void onProgressUpdate(int videoNumber, int progress);

        // Callback pour signaler la fin de la conversion avec succès
        void onfinish(String outputPath);

        // Callback pour signaler une erreur lors de la conversion

        void onerror(IOException e);
        // Callback pour signaler l'échec du réencodage
        void onabout();

        void onProgress(int i);
    void size(long length);

    }

    /**
     * Returns width, height and duration in milliseconds as MediaPlayer reports them. If the URI
     * cannot be read or prepared, the object comes back empty or partly filled, so callers must
     * check each key.
     */
    public JSONObject getVideoInfor(Context context, Uri videoUri) {
        JSONObject JSO = new JSONObject();
        MediaPlayer mediaPlayer = new MediaPlayer ();

        try {
            // Lancer la MediaPlayer pour obtenir les dimensions de la vidéo
            // Lire le fichier via l'URI
            mediaPlayer.setDataSource(context, videoUri);
            mediaPlayer.prepare(); // Préparer la MediaPlayer pour la lecture

            // Obtenir la largeur et la hauteur de la vidéo
            int width = mediaPlayer.getVideoWidth();
            int height = mediaPlayer.getVideoHeight();
            long duration = mediaPlayer.getDuration();

            JSO.put("width", width);
            JSO.put("height", height);
            JSO.put("duration", duration);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Libérer la MediaPlayer
            mediaPlayer.release();
        }

        return JSO;
    }

    /**
     * Copies the URI to cache/temp_video/temp_video.mp4 and returns its absolute path, or an empty
     * string on any failure. On success the callback gets onsize before onfinish. The encoder
     * writes its own input copy to this same file name.
     */
    public String gopath(Context context, Uri videoUri, loadfile fileCallback) {
        this.fileCallback = fileCallback;
        try {
            // Obtenir le répertoire cache
            File cacheDir = new File(context.getCacheDir(), "temp_video");
            if (!cacheDir.exists()) {
                cacheDir.mkdir();  // Crée le répertoire parent si nécessaire
            }

            // Récupérer l'InputStream depuis l'URI
            InputStream inputStream = context.getContentResolver().openInputStream(videoUri);
            if (inputStream == null) {
                fileCallback.onerror();
                Log.e("FFmpeg", "Impossible d'ouvrir l'URI.");
                return "";
            }

            // Créer un fichier temporaire dans le cache
            File outputFile = new File(cacheDir, "temp_video.mp4");
            if (outputFile.exists()) {
                outputFile.delete();
            }

            // Copier les données de l'InputStream dans le fichier temporaire
            try (InputStream source = inputStream; OutputStream outputStream = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                File fichier = new File(outputFile.getAbsolutePath());
                long taille = fichier.length();
                fileCallback.onsize(taille);
                fileCallback.onfinish(outputFile.getAbsolutePath());
                return outputFile.getAbsolutePath();
            } catch (IOException e) {
                Log.e("FFmpeg", "Erreur lors de la copie du fichier.", e);
                fileCallback.onerror();
                return "";
            }


        } catch (Exception e) {
            fileCallback.onerror();
        }
        return "";
    }

    public void extractImageFromVideo(String inputVideoPath, String outputImagePath, loadfile coverCallback) {
        this.coverCallback = coverCallback;
        try {
            // ffmpeg runs without -y here, so the old image is deleted first to keep an existing
            // file from blocking the write.
            File fichier = new File(outputImagePath);
            fichier.delete();
        } catch (Exception ez) {
        }
        // Commande pour extraire une image à une seconde spécifique
        String command = "-i " + inputVideoPath + " -ss 3 -vframes 1 " + outputImagePath;

        // Exécuter la commande FFmpeg
        FFmpegKit.executeAsync(command, session -> {
            session.getReturnCode().getValue();
            if (ReturnCode.isSuccess(session.getReturnCode())) {
                this.coverCallback.onfinish(outputImagePath);
                Log.d("FFmpegKit", "Image extraite avec succès : " + outputImagePath);
            } else if (ReturnCode.isCancel(session.getReturnCode())) {
                Log.d("FFmpegKit", "Commande annulée.");
                this.coverCallback.onerror();
                // CMD annulée.
            } else {
                this.coverCallback.onerror();
                Log.d("FFmpegKit", "Erreur lors de l'extraction de l'image : " + session.getOutput());
            }
        });
    }

    /**
     * Set only by the overload that takes nom and never cleared, so the shorter overload reuses
     * the last name given.
     */
    String name = "";

    public void reencodeVideoFromUri(Context context, Uri videoUri, int targetHeight, int targetWidthn, long originalSizeInBytes, ProgressListener listener) {
        encoder(context, videoUri, targetHeight, targetWidthn, originalSizeInBytes, listener);
    }

    public void reencodeVideoFromUri(Context context, Uri videoUri, int targetHeight, int targetWidthn, long originalSizeInBytes, ProgressListener listener, String nom) {
        name = nom;
        encoder(context, videoUri, targetHeight, targetWidthn, originalSizeInBytes, listener);
    }

    /**
     * Blocks the calling thread until ffmpeg ends, because FFmpegKit.execute is synchronous.
     */
    private void encoder(Context context, Uri videoUri, int targetHeight, int targetWidth, double duration, ProgressListener listener) {
        this.listener = listener;

        String name_file;
        if (name.isEmpty()) {
            name_file = "temp_video_conv";
        } else {
            name_file = name;
        }
        try {
            // Obtenir le répertoire cache
            File cacheDir = new File(context.getCacheDir(), "temp_video");
            // File.delete removes only an empty directory, so this has no effect while earlier
            // files remain.
            try {
                cacheDir.delete();
            } catch (Exception ex) {
            }
            if (!cacheDir.exists()) {
                cacheDir.mkdir();  // Crée le répertoire parent si nécessaire
            }
            // Créer un fichier temporaire dans le cache
            File outputFile_conv = new File(cacheDir, name_file + ".mp4");
            try {
                outputFile_conv.delete();
            } catch (Exception ex) {
            }
            // Récupérer l'InputStream depuis l'URI
            InputStream inputStream = context.getContentResolver().openInputStream(videoUri);

            // The listener gets onerror on this path and when the copy fails.
            if (inputStream == null) {
                Log.e("FFmpeg", "Impossible d'ouvrir l'URI.");
                this.listener.onerror(new IOException("Impossible d'ouvrir l'URI."));
                return;
            }
            this.listener.onstart();
            // Créer un fichier temporaire dans le cache
            File outputFile = new File(cacheDir, "temp_video.mp4");
            if (outputFile.exists()) {
                outputFile.delete();

            }

            // Copier les données de l'InputStream dans le fichier temporaire
            try (InputStream source = inputStream; OutputStream outputStream = new FileOutputStream(outputFile)) {

                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                Log.e("FFmpeg", "Erreur lors de la copie du fichier.", e);
                this.listener.onerror(e);
                return;
            }
            // Worked values: a targetHeight of 1920 produces -s 1024x576, and 1080 produces -s
            // 576x1024. Any other height passes through unchanged.
            if (targetHeight == 1920) {
                targetWidth = 576;
                targetHeight = 1024;
            } else if (targetHeight == 1080) {
                targetHeight = 576;
                targetWidth = 1024;
            }

            // ffmpeg reads -s as width x height, so targetHeight fills the width slot. The paths
            // are quoted so that spaces survive FFmpegKit's argument split. -y overwrites the
            // output, and +faststart moves the index to the start of the file so playback can
            // begin before the download ends.
            String command = "-y -i \"" + outputFile.getAbsolutePath() + "\" " +
                    "-vcodec libx264 -crf 30 -preset veryfast -profile:v main -level 4.0 " +
                    "-acodec aac -b:a 128k -s " + targetHeight + "x" + targetWidth + " " +
                    "-movflags +faststart \"" + outputFile_conv.getAbsolutePath() + "\"";

            // Activer un callback pour suivre la progression
            FFmpegKitConfig.enableStatisticsCallback(new StatisticsCallback() {
                @Override
                public void apply(Statistics statistics) {
                    double currentTime = statistics.getTime();
                    // Skips statistics that arrive before any video frame has been encoded.
                    if (currentTime <= 0 || statistics.getVideoFrameNumber() <= 0) {
                        return;
                    }
                    // Calcul du pourcentage de progression

                    int percentage = (int) ((currentTime / duration) * 100);
                    listener.onProgressUpdate(0, percentage);
                }
            });
            // Second onstart of this call; the first fired before the copy.
            listener.onstart();
            // Exécuter la commande FFmpeg
            session = FFmpegKit.execute(command);

            // Vérifier le résultat de la commande
            if (ReturnCode.isSuccess(session.getReturnCode())) {
                // Here onfinish comes before size, the reverse of the order in gopath.
                listener.onfinish(outputFile_conv.getAbsolutePath());
                File fichier = new File(outputFile_conv.getAbsolutePath());
                long taille = fichier.length();
                listener.size(taille);
                Log.d("FFmpeg", "Réencodage réussi." + outputFile_conv.getAbsolutePath());
            } else {
                // Cancellation and any failing return code both end here.
                listener.onabout();

                Log.e("FFmpeg", "Échec du réencodage : " + session.getReturnCode());
            }

        } catch (IOException e) {
            Log.e("FFmpeg", "Erreur lors de la gestion des fichiers temporaires.", e);
            this.listener.onerror(e);
        }
    }
}
