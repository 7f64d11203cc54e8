/*
 * Lists every question of every module so the user can pick one, while keeping a Messenger link to
 * QuizMonitorService and telling it about pause, resume and focus changes. onCreate starts the
 * service and fills the list. sendToService binds when the service is running and holds one
 * message until onServiceConnected delivers it, and onDestroy unbinds and stops the service. While
 * QuizState's navigation status is 3, onPause and focus changes send nothing.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.QuestionModule;
import com.lorretix.cse.arkenstone.safe_beta.quiz.services.QuizMonitorService;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.ArrayList;

/**
 * Allows the user to navigate across the quiz questions
 */
public class QuizNavigation extends Activity {

    RecyclerView navList;
    QuizNavigationAdapter adapter;
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected; isBound can
     * be true while this is still null.
     */
    Messenger serviceMessenger = null;
    boolean isBound = false;
    /**
     * Holds at most one message waiting for the connection; each call to sendToService made while
     * unbound overwrites it.
     */
    Message pendingMessage = null;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            QuizNavigation.this.serviceMessenger = new Messenger(service);
            try {
                // Message 1 is sent on every connection, before the held message, so the service
                // always receives it first.
                Message msg = Message.obtain(null, 1);
                QuizNavigation.this.serviceMessenger.send(msg);
                if (pendingMessage != null) {
                    serviceMessenger.send(pendingMessage);
                    pendingMessage = null;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            QuizNavigation.this.serviceMessenger = null;
        }
    };

    /**
     * Send messages to the service
     * If the service is not bound, service will be requested to be bound.
     * If the service is bound, the message will be sent.
     *
     * @param what int corresponding to either of the messages for Activity switch.
     */
    private void sendToService(int what) {
        if (!isBound) {
            bindIfRunning();
            // Right after bindService the connection callback has not run yet, so the message is
            // held here and delivered by onServiceConnected. If the service is not running,
            // isBound stays false and the message waits for a later bind that succeeds.
            pendingMessage = Message.obtain(null, what);
        }

        // Reached only with a live messenger, that is, on calls made after the connection has
        // arrived.
        if (isBound && serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, what);
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                Logger.logException(Logger.getCallerLocation(), e);
            }
        }
    }

    void bindIfRunning() {
        if (QuizMonitorService.isServiceRunning())
            bindMonitorService();
    }

    void bindMonitorService() {
        Intent intent = new Intent(this, QuizMonitorService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // isBound is set as soon as binding is requested, not when the connection arrives, so
        // unbindMonitorService will unbind even if onServiceConnected never ran.
        isBound = true;
    }

    void unbindMonitorService() {
        if (isBound) {
            if (serviceMessenger != null) {
                try {
                    // Message 2 goes to the service before unbinding, while the messenger is still
                    // usable. A RemoteException here is logged to QuizLogger as critical, and
                    // unbinding still proceeds.
                    Message message = Message.obtain(null, 2);
                    serviceMessenger.send(message);
                } catch (RemoteException e) {
                    QuizLogger.log(new QuizLogger.LogEntry("Service has crashed!", QuizLogger.LogEntry.Severity.CRITICAL));
                }

            }
            unbindService(serviceConnection);
            isBound = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigator);
        QuizState.setNavigationStatus(2);
        navList = findViewById(R.id.nav_list);
        navList.setHasFixedSize(true);
        navList.setLayoutManager(new LinearLayoutManager(this));

        ArrayList<QuestionModule> modules = QuizState.getQuestionModules();

        // Questions are flattened in module order, so the adapter gets one continuous list.
        ArrayList<Question> questions = new ArrayList<>();
        for (int i = 0; i < modules.size(); i++) {
            questions.addAll(modules.get(i).getQuestions());
        }

        adapter = new QuizNavigationAdapter();
        adapter.questions = questions;
        adapter.activity = this;
        navList.setAdapter(adapter);

        // The monitor service is started before the starting-sequence check, so it runs even when
        // this activity closes straight away.
        startService(new Intent(this, QuizMonitorService.class));

        Boolean context = Boolean.FALSE;
        // On first creation the flag comes from the launching intent; after recreation it comes
        // from the saved state. It defaults to false when absent.
        if (savedInstanceState == null) {
            // Intent
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey(AppConstants.keyStartingSequence)) {
                context = extras.getBoolean(AppConstants.keyStartingSequence, false);
            }
        } else {
            context = savedInstanceState.getBoolean(AppConstants.keyStartingSequence, false);
        }
        if (context.equals(Boolean.TRUE)) {
            // Open the first question
            QuizState.setNavigationStatus(3);
            Intent i = new Intent();
            i.putExtra("QuestionNumber", 1);
            setResult(1, i);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        QuizState.setNavigationStatus(3);

        // Unbinding is guarded with Throwable because unbindService throws if the connection is
        // not registered; stopService still runs afterward.
        try {
            unbindMonitorService();
        } catch (Throwable t) {
            Logger.logError(Logger.getCallerLocation(), "Failed to unbind service");
            t.printStackTrace();
        }
        stopService(new Intent(this, QuizMonitorService.class));
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.logDebug(Logger.getCallerLocation(), "OnPause");
        super.onPause();
        if (QuizState.getNavigationStatus() != 3) {
            if (AppUtils.isScreenOn2()) {
                sendToService(3);
            }
        }
    }

    @Override
    protected void onResume() {
        Logger.logDebug(Logger.getCallerLocation(), "OnResume");
        // Message 4 is sent on every resume regardless of navigation status. When not yet bound,
        // it triggers the bind and waits in pendingMessage.
        sendToService(4);

        this.getWindow().addFlags(0x00400000 | 0x00080000);
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.logDebug(Logger.getCallerLocation(), "OnWindowFocusChanged : " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus sends 4 and losing it sends 3, the same pair that onResume and onPause
        // send.
        if (QuizState.getNavigationStatus() != 3) {
            if (AppUtils.isScreenOn2()) {
                if (hasFocus) {
                    sendToService(4);
                } else {
                    sendToService(3);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Disable the back press
    }
}
