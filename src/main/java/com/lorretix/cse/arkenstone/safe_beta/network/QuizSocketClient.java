/*
 * Keeps at most one WebSocket connection to the server's quiz channel, held in a static singleton
 * that connect replaces and disconnect clears. The constructor only prepares the client, request
 * and listener. The socket is first opened when a status poll reports back through onStatusResult,
 * or when reconnect runs. When the current socket closes or fails while its owner is still the
 * singleton, a reconnect is posted to the main looper after 45 seconds. Listener events from
 * sockets that have since been replaced are ignored.
 */
package com.lorretix.cse.arkenstone.safe_beta.network;

import android.os.Handler;
import android.os.Looper;

import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizLoadingScreen;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class QuizSocketClient implements StatusCallback {
    private static QuizSocketClient instance = null;
    Runnable reconnectTask;
    String quizId;
    String token;
    /**
     * Runs on the main looper, so reconnect tasks run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    OkHttpClient.Builder clientBuilder;
    Request request;
    OkHttpClient client;
    WebSocketListener listener;
    private WebSocket socket;
    /**
     * Set by onOpen and cleared by close, failure or a new openSocket; it is volatile because
     * OkHttp calls the listener on its own threads.
     */
    private volatile boolean opened;

    private QuizSocketClient(String qid, String token) {
        this.quizId = qid;
        this.token = token;

        // Yields root + "ws/<quizId>/?token=<token>"; for example, quiz 7 with token abc becomes
        // <root>ws/7/?token=abc.
        String url = AppConstants.getRootUrl() + "ws/%s/?token=%s";
        String formattedUrl = String.format(Locale.ENGLISH, url, quizId, token);

        clientBuilder = HttpClient.createClientBuilder(AppConstants.getInstructorFlag());
        // Zero disables these OkHttp timeouts, so an idle socket stays open.
        clientBuilder.readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .connectTimeout(0, TimeUnit.MILLISECONDS);

        request = new Request.Builder()
                .get()
                .url(formattedUrl)
                .build();

        client = clientBuilder.build();

        createListener();
    }

    /**
     * Shuts down any previous instance before replacing it; the new socket isn't opened until
     * onStatusResult or reconnect calls openSocket.
     */
    public static void connect(String quizId, String token) {
        disconnect();
        instance = new QuizSocketClient(quizId, token);
    }


    /**
     * instance is cleared before cancelling, so the failure callback from the cancelled socket
     * finds this is no longer the singleton and schedules no reconnect; any pending reconnect is
     * also removed.
     */
    public static void disconnect() {
        QuizSocketClient old = instance;
        instance = null;
        if (old != null) {
            if (old.reconnectTask != null) {
                old.handler.removeCallbacks(old.reconnectTask);
            }
            WebSocket oldSocket = old.socket;
            if (oldSocket != null) {
                oldSocket.cancel();
            }
        }
    }

    public static QuizSocketClient getInstance() {
        return instance;
    }

    private void createListener() {
        listener = new WebSocketListener() {
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // Ignores sockets already replaced by openSocket, whose cancellation would
                // otherwise clear the new socket.
                if (webSocket != QuizSocketClient.this.socket) return;
                Logger.logDebug(Logger.getCallerLocation(), "WebSocket closed!");
                QuizLoadingScreen.getInstance().appendDebugLog("WebSocket connection closed");
                QuizSocketClient.this.socket = null;
                opened = false;
                // Only the live singleton reconnects; a disconnected or replaced instance stays
                // closed.
                if (getInstance() == QuizSocketClient.this) {
                    Logger.logWarning(Logger.getCallerLocation(), "Retrying websocket in 10 seconds from onclose");
                    scheduleReconnect();
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (webSocket != QuizSocketClient.this.socket) return;
                Logger.logWarning(Logger.getCallerLocation(), "WebSocket failure: " + t);
                QuizSocketClient.this.socket = null;
                opened = false;
                if (getInstance() == QuizSocketClient.this) {
                    scheduleReconnect();
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Logger.logDebug(Logger.getCallerLocation(), "Received in web socket: " + text);
            }

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // Confirms this socket as current; opened becomes true only here, which
                // isConnected relies on.
                QuizSocketClient.this.socket = webSocket;
                opened = true;
                Logger.logDebug(Logger.getCallerLocation(), "WebSocket connection successful");
                QuizLoadingScreen.getInstance().appendDebugLog("WebSocket connection successful");
            }

        };
    }

    @Override
    public void onStatusResult(String status, String response, Integer statuscode) {
        try {
            if (statuscode != null && statuscode == 200) {
                Map<String, Object> map = new Gson()
                        .fromJson(response, new TypeToken<Map<String, Object>>() {
                        }.getType());

                if (map.containsKey("is_started")) {
                    boolean is_started = (boolean) map.get("is_started");
                    boolean is_finished = (boolean) map.get("is_finished");
                    String remtime = (String) map.get("rem_time");
                    QuizState.getOfflineQuiz().setReady(is_started);
                    QuizState.getOfflineQuiz().setSelected(is_finished);
                }
            }
        } catch (Exception e) {
            Logger.logError(Logger.getCallerLocation(), "parsing failed");
            e.printStackTrace();
        }

        openSocket();
    }

    /**
     * A socket just created by openSocket but not yet reported open by onOpen gives false.
     */
    public boolean isConnected() {
        return this.socket != null && opened;
    }

    public void reconnect() {
        openSocket();
    }

    /**
     * Returns false when there is no socket or send throws; a socket that is still connecting is
     * not rejected here.
     */
    public boolean sendMessage(String msg) {
        if (socket == null) {
            Logger.logError(Logger.getCallerLocation(), "webSocketRef is null");
            return false;
        }

        try {
            socket.send(msg);
        } catch (Exception e) {
            Logger.logError(Logger.getCallerLocation(), "webSocketRef.sendMessage failed");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Replaces any pending task so at most one reconnect is queued, then waits 45000 ms, which is
     * 45 seconds. The task reconnects whichever instance is current when it runs, and does nothing
     * if disconnect has cleared it.
     */
    public void scheduleReconnect() {
        if (reconnectTask != null) {
            handler.removeCallbacks(reconnectTask);
        }

        reconnectTask = new Runnable() {
            public void run() {
                if (QuizSocketClient.getInstance() != null) {
                    QuizSocketClient.getInstance().reconnect();
                }
            }
        };

        handler.postDelayed(reconnectTask, 45000);
    }

    /**
     * The new socket is stored before the old one is cancelled, so the old socket's close or
     * failure callback no longer matches socket and is ignored.
     */
    public void openSocket() {
        WebSocket old = socket;
        opened = false;
        socket = client.newWebSocket(request, listener);
        if (old != null) old.cancel();
    }

    @Override
    public TimeTracker getTracker() {
        return null;
    }

}
