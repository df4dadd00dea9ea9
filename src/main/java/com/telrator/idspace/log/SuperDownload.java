/*
 * Downloads one file with OkHttp into app-specific storage and records its path in the
 * application's DatabaseManager. The constructor completes a relative URL with the site base and
 * downloads only when the stored path compares equal to "null". It names the file with a random
 * UUID plus the URL's extension and calls telechargerFichier. That method enqueues an asynchronous
 * call and streams the body to disk. The DownloadListener stores the path on Finish and only logs
 * errors.
 */
package com.telrator.idspace.log;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.telrator.idspace.All;
import com.telrator.idspace.db.DatabaseManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class SuperDownload {

    /**
     * "…/img/photo.jpg" gives "jpg"; "…/file" gives "", so the saved name ends in "."; "x.png?v=2"
     * gives "png".
     */
    private static String getFileExtension(String url) {
        // split with limit 2 keeps what comes before the first ? or #. If there is no slash,
        // lastIndexOf gives -1 and the whole path is the file name. For "a/b.tar.gz#x" the name is
        // "b.tar.gz" and the result is "gz", taken after the last dot.
        String path = url.split("[?#]", 2)[0];
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        if (fileName.contains(".")) {
            return fileName.substring(fileName.lastIndexOf('.') + 1);
        }
        return ""; // pas d'extension
    }

    public SuperDownload(Context context,String urlfile){
        // Any URL not starting with "http" is treated as a site path, so "img/a.png" becomes the
        // full https address.
        if(!urlfile.startsWith("http")) {
           urlfile = "https://space.telrator.com/"+urlfile;
        }
        All application = (All) context.getApplicationContext();
        DatabaseManager db = application.db;
        // A download starts only when the stored path compares equal to "null" under ==. Otherwise
        // the constructor does nothing.
        if(db.getFile(urlfile)[1]=="null"){
            String filename = getFileExtension(urlfile);

            // The random UUID keeps two downloads from sharing a file name. The extension is kept,
            // so a URL ending in "x.jpg" is saved as "<uuid>.jpg".
            filename = UUID.randomUUID().toString() + "." + filename;
            // Dossier privé dédié
            File baseDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // getExternalFilesDir returns null when shared storage is not available, so internal
            // files storage is used instead.
            if (baseDir == null) {
                baseDir = context.getFilesDir();  // fallback
            }
            final File outFile = new File(baseDir, filename);
            try {
                // The callback reads urlfile, which was reassigned above, so it gets an
                // effectively final copy.
                String finalUrlfile = urlfile;
                telechargerFichier(urlfile, outFile, new DownloadListener() {
                    @Override
                    public void onError(IOException e) {
                        Log.d("superdownload-error", "errr"+e.toString());
                    }

                    @Override
                    public void Finish() {
                        // The path is recorded only after a full successful stream. Failed or
                        // non-2xx downloads leave the database untouched.
                        db.setFile(finalUrlfile,outFile.getAbsolutePath());
                        Log.d("superdownload", "telechagrer"+outFile.getAbsolutePath());
                    }

                    @Override
                    public void onReponseError(String erreyEror) {
                        Log.d("superdownload-error-rep", "errr"+erreyEror.toString());
                    }
                });
            } catch (IOException e) {

            }
        }

    }

    public void telechargerFichier(String url, File fichierSortie, DownloadListener listener) throws IOException {
try{
        // A new client is built per download. It allows 180 s to connect and 30 s between reads or
        // writes, retries failed connections, and prefers HTTP/2 over HTTP/1.1.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(180, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1))
                .build();

        Request request = new Request.Builder()
                .url(url)
                .build();

        Call call = client.newCall(request);

        // enqueue returns at once; the callbacks below run later on OkHttp's worker threads, not
        // the caller's.
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

               listener.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status hands the body text, or null when there is no body, to
                // onReponseError, and no file is written.
                if (!response.isSuccessful()) {
                    String errorMsg = null;
                    if (response.body() != null) {
                        errorMsg = response.body().string();  // lire proprement
                    }
                    listener.onReponseError(errorMsg);
                    return;
                }

                // close auto des streams
                try (InputStream in = response.body().byteStream();
                     FileOutputStream out = new FileOutputStream(fichierSortie)) {

                    // The body is copied in 8 KB chunks, so a large file is never held in memory
                    // whole.
                    byte[] buffer = new byte[8192];
                    int n;

                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    listener.Finish();
                    out.flush();
                }
            }
        });
}catch (Exception e) {
    // Anything thrown while building or enqueueing the call reaches onError as an IOException,
    // wrapped if needed.
    listener.onError(e instanceof IOException ? (IOException) e : new IOException(e));

                    }
    }



    /**
     * The three callbacks cover a transport failure, a finished file, and a non-2xx reply with its
     * body text.
     */
    public interface DownloadListener {
        void onError(IOException e);
        void Finish();
        void onReponseError(String erreurError);
    }
}
