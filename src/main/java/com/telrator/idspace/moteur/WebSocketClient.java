/*
 * Keeps one OkHttp WebSocket open to a single URL, passes incoming text frames to a registered
 * MessageHandler and only logs binary frames. sendMessage remembers the last text it was given.
 * After a connection failure, a Timer calls start again with the saved URL five seconds later and
 * then resends that text. currentRetry counts failures since the last successful open, so retries
 * stop after five failures in a row.
 */
package com.telrator.idspace.moteur;

import android.content.Context;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketClient {

    private WebSocket webSocket;
    private OkHttpClient client;
    private MessageHandler handler;
    /**
     * Last text passed to sendMessage. It is stored whether or not the send succeeded, and it is
     * what resend sends again after a reconnect.
     */
    private String msg;
    private int maxRetries = 5;
    /**
     * Set to 0 by onOpen and raised by onFailure. Both run on OkHttp callback threads.
     */
    private int currentRetry = 0;
    private String currentUrl = "";
    private Context context;

    public interface MessageHandler {
        void onMessage(String message);
    }

    public void setContext(Context contxt){
        context = contxt;
    }

    public void setMessageHandler(MessageHandler handler) {
        this.handler = handler;
    }

    public void start(String COMM_URL) {
        currentUrl = COMM_URL;
        // Each call builds a fresh client and replaces the webSocket field, so sendMessage and
        // close act on the newest socket.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder().url(COMM_URL).build();
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Log.d("WebSocket", "✅ Connexion ouverte");
                currentRetry = 0;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Log.d("WebSocket", "📩 Message reçu : " + text);
                // Appel à l'interface MessageHandler
                if (handler != null) {
                    handler.onMessage(text);

                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                Log.d("WebSocket", "📦 Message binaire reçu : " + bytes.hex());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                Log.d("WebSocket", "🔌 Connexion en cours de fermeture : " + reason);
                // Answers the peer's close frame with the normal code 1000 so the closing
                // handshake completes.
                webSocket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.e("WebSocket", "❌ Erreur : " + t.getMessage());
                // With maxRetries 5, failures one to five each schedule a retry. A sixth failure
                // with currentRetry at 5 returns here, and retrying resumes only after an onOpen
                // resets the count.
                if (currentRetry >= maxRetries) {
                    return;
                }
                currentRetry++;
                Log.d("WebSocket", "🔁 Tentative de reconnexion #" + currentRetry);

                // Redémarrage de la connexion après 5 secondes, puis renvoi du dernier message
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's thread. OkHttp queues a send made before the new
                        // socket opens, so resend can follow start at once.
                        start(currentUrl); // currentUrl est sauvegardé lors de start()
                        resend();
                    }
                }, 5000); // ⏱️ délai fixe de 5 secondes avant la prochaine tentative
            }
        });
    }

    public void sendMessage(String contenu) {
        msg = contenu;
        if (webSocket != null) {
            webSocket.send(contenu);
            Log.d("WebSocket", "📤 Message envoyé : " + contenu);
        } else {
            Log.e("WebSocket", "⚠️ Impossible d'envoyer, WebSocket non connecté");
        }
    }


    public void resend() {
        if(msg!=null){
            sendMessage(msg);
        }
    }

    public void close() {
        if (webSocket != null) {
            webSocket.close(1000, "Fermeture par l'utilisateur");
            Log.d("WebSocket", "🔒 Connexion fermée par l'utilisateur");
        }
    }
}
