package com.lorretix.cse.arkenstone.safe_beta.network;

import android.os.Handler;
import android.os.Looper;

import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizLoadingScreen;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;

import d.f.c.f_2;

import h.b0;
import h.d0;
import h.h0;
import h.i0;
import h.z;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class QuizSocketClient implements StatusCallback {
    private static QuizSocketClient instance = null;
    Runnable reconnectTask;
    String quizId;
    String token;
    Handler handler = new Handler(Looper.getMainLooper());
    z.a clientBuilder;
    b0 request;
    z client;
    i0 listener;
    private h0 socket;

    private QuizSocketClient(String qid, String token) {
        this.quizId = qid;
        this.token = token;

        String url = AppConstants.getRootUrl() + "ws/%s/?token=%s";
        String formattedUrl = String.format(Locale.ENGLISH, url, quizId, token);

        clientBuilder = HttpClient.createClientBuilder(AppConstants.getInstructorFlag());
        clientBuilder.K(0, TimeUnit.MILLISECONDS)
                .M(0, TimeUnit.MILLISECONDS)
                .c(0, TimeUnit.MILLISECONDS);

        request = new b0.a()
                .b()
                .h(formattedUrl)
                .a();

        client = clientBuilder.a();

        createListener();
    }

    public static void connect(String quizId, String token) {
        instance = new QuizSocketClient(quizId, token);
    }


    public static void disconnect() {
        instance = null;
    }

    public static QuizSocketClient getInstance() {
        return instance;
    }

    private void createListener() {
        listener = new i0() {
            @Override
            public void a(h0 webSocket, int code, String reason) {
                Logger.logDebug(Logger.getCallerLocation(), "WebSocket closed!");
                QuizLoadingScreen.getInstance().appendDebugLog("WebSocket connection closed");
                QuizSocketClient.this.socket = null;
                if (getInstance() != null) {
                    Logger.logWarning(Logger.getCallerLocation(), "Retrying websocket in 10 seconds from onclose");
                    scheduleReconnect();
                }
            }

            @Override
            public void d(h0 webSocket, String text) {
                Logger.logDebug(Logger.getCallerLocation(), "Received in web socket: " + text);
            }

            @Override
            public void f(h0 webSocket, d0 response) {
                QuizSocketClient.this.socket = webSocket;
                Logger.logDebug(Logger.getCallerLocation(), "WebSocket connection successful");
                QuizLoadingScreen.getInstance().appendDebugLog("WebSocket connection successful");
            }

        };
    }

    @Override
    public void onStatusResult(String status, String response, Integer statuscode) {
        try {
            if (statuscode != null && statuscode == 200) {
                Map<String, Object> map = new f_2()
                        .l(response, new d.f.c.z.a<Map<String, Object>>() {
                        }.e());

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

    public boolean isConnected() {
        return this.socket != null;
    }

    public void reconnect() {
        openSocket();
    }

    public boolean sendMessage(String msg) {
        if (socket == null) {
            Logger.logError(Logger.getCallerLocation(), "webSocketRef is null");
            return false;
        }

        try {
            socket.a(msg);
        } catch (Exception e) {
            Logger.logError(Logger.getCallerLocation(), "webSocketRef.sendMessage failed");
            e.printStackTrace();
            return false;
        }
        return true;
    }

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

    public void openSocket() {


        socket = client.A(request, listener);
    }

    @Override
    public TimeTracker getTracker() {
        return null;
    }

}
