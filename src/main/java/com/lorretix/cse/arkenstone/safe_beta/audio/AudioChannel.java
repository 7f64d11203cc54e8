/*
 * Carries short text payloads over sound in both directions and reports them through an
 * AudioListener. A send posts a task on the main-thread Handler that plays the payload through an
 * AudioEncoder, logs it, and repeats every 1500 ms until the requested time has passed, then calls
 * onSendComplete. A receive starts an AudioReceiver and a 500 ms polling task. onResult stores
 * each incoming message in pendingMessage, and the next poll tick delivers it to onPayloadReady,
 * then resets and stops receiving. start() must run before anything that leads to reset(), since
 * reset() calls into the framer that start() creates.
 */
package com.lorretix.cse.arkenstone.safe_beta.audio;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class AudioChannel implements ResultListener {
    private final AudioListener listener;
    private int payloadLength;
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set once in the constructor: 20 minus the fid length, so 20 when payloadLength is 20 or less
     * and 17 above that.
     */
    private int availableSize;
    private int fidLength;
    private int seqNumberLength;
    int partCounter;

    String[] partBuffer;
    String pendingMessage;

    private int sequence;
    private int partsLength;
    private int receivedCount;
    String[] receivedParts;

    AudioReceiver recorder;
    ResultNotifier framer;
    Runnable pollTask;
    Runnable sendTask;
    Runnable receiveTask;
    AudioEncoder sentLog;

    /**
     * Example: payloadLength 25 gives fidLength 3 and availableSize 17, while payloadLength 8
     * gives 0 and 20. partsLength is fixed at 3, so seqNumberLength is always 2.
     */
    public AudioChannel(AudioListener listener, int payloadLength) {
        this.payloadLength = payloadLength;
        this.listener = listener;

        this.sentLog = new AudioEncoder();

        if (payloadLength <= 20) {
            this.fidLength = 0;
        } else {
            this.fidLength = 3;
        }

        this.availableSize = 20 - fidLength;
        this.partsLength = 3;

        seqNumberLength = log2Ceil(partsLength);

        logState();
    }

    /**
     * Computes the base-2 log through natural logs and rounds it up, so x = 3 gives log 1.585,
     * which rounds to 2, and x = 1 gives 0.
     */
    private int log2Ceil(int x) {
        return (int) Math.ceil(Math.log(x) / Math.log(2));
    }

    /**
     * Reads framer without a null check, so it needs framer to have been set by start(). The -1
     * values mark the receive counters as unset until start() overwrites receivedCount.
     */
    private void reset() {
        framer.clear();
        pendingMessage = null;
        partBuffer = null;
        receivedCount = -1;
        sequence = -1;
    }

    private void resetParts() {

        receivedParts = null;
        partCounter = 0;

    }

    private void logState() {
        Log.d("INFO_LOG", "payload_length:" + payloadLength + "\n" +
                "seq_number_length:" + seqNumberLength + "\n" +
                "parts_length" + partsLength + "\n" +
                "recvd_count:" + receivedCount + "\n" +
                "part_counter:" + partCounter + "\n" +
                "fid_length:" + fidLength + "\n" +
                "avail_size_after_fid:" + availableSize + "\n"
        );
    }

    private void setPendingMessage(String message) {

        pendingMessage = message;
    }

    /**
     * The task reposts itself every 500 ms on the main looper until pendingMessage is non-null. It
     * then delivers that message once, and reset() clears the message. The early return skips the
     * repost, and stopReceiving() also removes any copy still queued.
     */
    private void startPolling() {
        pollTask = new Runnable() {
            @Override
            public void run() {
                String msg = pendingMessage;
                if (msg != null) {
                    listener.onPayloadReady(msg);
                    reset();
                    stopReceiving();
                    return;
                }
                handler.postDelayed(this, 500);
            }
        };
        handler.post(pollTask);
    }

    @Override
    public void onResult(String message) {

        Log.d("NMR", "message_recvd is called!!! " + message);

        JSONObject temp = new JSONObject();
        // Any exception while building or storing the log entry is caught and dropped, so the
        // payload below is still recorded.
        try {
            JSONObject tempData = new JSONObject();
            tempData.put("message", message);
            tempData.put("device_model", Build.MODEL);
            tempData.put("type", "receiver");
            temp.put("data", tempData);
            Date dt = new Date();
            temp.put("timestamp", new Timestamp(dt.getTime()));
            temp.put("course", QuizStateMachine.sessionName);
            temp.put("quiz_uuid", QuizStateMachine.sessionStatus);

            PrefUtils.appendToList("audio_log", temp.toString());
        } catch (Exception e) {
        }

        QuizStateMachine.submitAudioLog();

        setPendingMessage(message.substring(0, payloadLength));
    }

    public void sendMessage(String payload, long time, int speedOfSending) {
        // Captured once outside the task, so every repeat measures elapsed time from the first
        // call, not from the previous play.
        final Date startTime = Calendar.getInstance().getTime();

        sendTask = new Runnable() {
            String temp = "";

            @Override
            public void run() {
                final String midpoint = payload;
                sentLog.encodeAndPlay(midpoint);

                // Log the send
                JSONObject temp = new JSONObject();
                try {
                    JSONObject tempData = new JSONObject();
                    tempData.put("message", payload);
                    tempData.put("device_model", Build.MODEL);
                    tempData.put("type", "sender");
                    temp.put("data", tempData);
                    Date dt = new Date();
                    temp.put("timestamp", new Timestamp(dt.getTime()));
                    temp.put("course", QuizStateMachine.sessionName);
                    temp.put("quiz_uuid", QuizStateMachine.sessionStatus);

                    PrefUtils.appendToList("audio_log", temp.toString());
                } catch (Exception e) {
                }

                Log.d("SEND", "sent: " + payload);

                Date currentTime = Calendar.getInstance().getTime();
                long difference = currentTime.getTime() - startTime.getTime();
                // The payload is played before the check, so it always plays at least once.
                // Example with time = 4000, if each play returns at once: plays at about 0, 1500
                // and 3000 ms each see less than 4000 ms elapsed and repost. The play at about
                // 4500 ms sees 4500 and ends the send.
                if (difference < time) {
                    Log.d("TIME:", currentTime.toString() + "fixed:" + startTime.toString() + " " + difference);
                    handler.postDelayed(this, (1500));
                } else {
                    // Ending takes no repost, so the task stops here. The parts are cleared before
                    // the listener hears of completion.
                    resetParts();
                    listener.onSendComplete();
                }
            }
        };
        handler.post(sendTask);
    }

    /**
     * The order matters. framer must exist before reset() calls framer.clear(). receivedCount is
     * set after reset(), because reset() sets it to -1.
     */
    public void start() {
        recorder = new AudioReceiver();
        framer = ResultNotifier.getInstance(this);
        reset();
        Log.d("PARTS_LEN", Integer.toString(partsLength));
        partBuffer = new String[partsLength];
        receivedCount = partsLength;
        // Polling starts only once the recorder is running, so onResult values can be picked up
        // from the first tick.
        recorder.start2();
        startPolling();
    }

    /**
     * Stops playback and drops the queued repeat, so onSendComplete is not called for a send
     * stopped this way.
     */
    public void stopSending() {
        sentLog.stop();
        handler.removeCallbacks(sendTask);
    }

    /**
     * Clears recorder, so a second call skips the stop and only removes the callbacks again. It is
     * also called from the poll task right after a payload is delivered.
     */
    public void stopReceiving() {
        Log.d("STOP_RECV", "stop receiver called!");
        if (recorder != null) {
            recorder.stop();
            recorder = null;
        }

        if (pollTask != null) handler.removeCallbacks(pollTask);
        if (receiveTask != null) handler.removeCallbacks(receiveTask);
    }
}
