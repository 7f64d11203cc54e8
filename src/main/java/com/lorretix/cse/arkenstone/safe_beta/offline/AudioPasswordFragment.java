/*
 * Shows a quiz's details and lets an instructor broadcast the quiz password as sound through an
 * AudioChannel. newInstance bundles the quiz uuid, the user and a rolling payload id. onCreate
 * rebuilds an OfflineQuizItem from them, and onViewCreated fills the labels and wires the transmit
 * and cancel buttons. Starting or cancelling a transmission first appends a JSON event to the
 * "audio_log" preference list and submits it through QuizStateMachine, then drives the channel. A
 * TransmissionListener, if set, hears when the user cancels or the fragment is destroyed, and
 * onStop halts a transmission still marked as running.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.lorretix.cse.arkenstone.safe_beta.audio.AudioChannel;
import com.lorretix.cse.arkenstone.safe_beta.audio.AudioListener;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class AudioPasswordFragment extends Fragment implements AudioListener {
    Button transmitButton;
    Button resyncButton;
    private AudioChannel transmitter;
    private String quizUuid;
    private String password;
    /**
     * Rolling id in 0..7, passed to each sendMessage call; it is fixed once per instance by
     * newInstance.
     */
    private int payloadId;
    /**
     * Set when the transmit button starts sending and cleared by onStop, so the channel stop and
     * its Snackbar happen only once per running transmission.
     */
    private boolean transmitting;
    private QuizUser quizUser;
    private OfflineQuizItem quizInfo;
    TextView timeChangedAlert;
    FrameLayout spinKit;

    /// the fragment creator takes in the quiz uuid and the user who is logged in to the quiz
    public static AudioPasswordFragment newInstance(String quizUuid, QuizUser quizUser) {
        AudioPasswordFragment fragment = new AudioPasswordFragment();

        // need a new payload id every time
        String tempPayloadId = PrefUtils.getString2("payload_id", "0");
        // The id is kept in preferences as a string, and a stored value that is not an int makes
        // parseInt throw NumberFormatException.
        int payloadId = Integer.parseInt(tempPayloadId);

        Bundle args = new Bundle();
        args.putString("quiz_uuid", quizUuid);
        args.putParcelable("quiz_user", quizUser);
        // Advance, wrap to 0..7 and persist, so consecutive fragments get consecutive ids: with
        // nothing stored, the default "0" gives 1, and a stored "7" wraps to 0.
        payloadId = (payloadId + 1) % 8;
        args.putInt("payload_id", payloadId);
        PrefUtils.saveString("payload_id", Integer.toString(payloadId));
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Packs each character into five bits holding its offset from 'A', zero-padded on the left and
     * joined in order: "CZ" gives 2 -> "00010" and 25 -> "11001", so "0001011001". A character
     * before 'A' or more than 31 past it gives more than five binary digits, so the substring end
     * goes negative and a StringIndexOutOfBoundsException is thrown. An empty input returns an
     * empty string.
     */
    private String toBinaryPassword(String alphabeticalPassword) {
        String password = "";
        for (int i = 0; i < alphabeticalPassword.length(); i++) {
            String binValue = Integer.toBinaryString(alphabeticalPassword.charAt(i) - 'A');
            binValue = "00000".substring(0, 5 - binValue.length()) + binValue;
            password += binValue;
        }
        return password;
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_audio_password, container, false);
    }

    /**
     * Optional callback set through setListener. Both the cancel button and onDestroy notify it,
     * so one fragment may call it twice.
     */
    TransmissionListener listener;

    public interface TransmissionListener {
        void onTransmissionEnded();
    }

    @Override
    public void onDestroy() {
        if (listener != null) {
            listener.onTransmissionEnded();
        }
        // Clear the reference after release so nothing later touches a released player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        if (transmitting) {
            transmitter.stopSending();
            transmitting = false;
            Snackbar.make(getActivity().findViewById(R.id.quiz_list_selection), "Audio Password Transmission Stopped", Snackbar.LENGTH_SHORT).show();
        }
        super.onStop();
    }

    MediaPlayer mediaPlayer;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A fresh channel for each created view; it reports back to this fragment through the
        // AudioListener methods, such as onSendComplete.
        transmitter = new AudioChannel(this, 30);
        transmitting = false;
        transmitButton = view.findViewById(R.id.btn_start_transmission);
        // quizInfo is only built in onCreate when arguments exist, so the fragment must come from
        // newInstance or this dereference fails.
        transmitButton.setText("Transmit Audio Password (" + quizInfo.getPassword() + ")");

        TextView textName = view.findViewById(R.id.tv_quiz_info_name);
        TextView textUuid = view.findViewById(R.id.tv_quiz_info_quiz_uuid);
        TextView textStartTime = view.findViewById(R.id.tv_quiz_info_start_time);

        timeChangedAlert = view.findViewById(R.id.tv_alert_message_time_changed);
        resyncButton = view.findViewById(R.id.resync_and_download);
        spinKit = view.findViewById(R.id.spin_kit);


        textName.setText(quizInfo.getUser().getUserName());
        textUuid.setText(quizInfo.getId());
        // Long.MIN_VALUE marks a quiz with no start time. Otherwise startTime is in seconds and is
        // scaled to milliseconds for Date, e.g. 60 becomes 60000.
        if(quizInfo.startTime!=Long.MIN_VALUE) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
            String startTime = simpleDateFormat.format(new Date(quizInfo.startTime * 1000L));
            textStartTime.setText(startTime);
        }
        else
            textStartTime.setText("Not set by Instructor");

        transmitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only instructor entries can transmit; for other users the click does nothing.
                if(quizInfo.isInstructor()) {
                    Log.d("AudioFAiled","failed");
                    // Release the player from an earlier click before creating another, so
                    // repeated clicks hold at most one MediaPlayer.
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer=MediaPlayer.create(getContext(),R.raw.nature);
                    Log.d("AudioFAiled","success");
                    String binPass = toBinaryPassword(quizInfo.getPassword());
                    // The course is the uuid text before its first dot, e.g. "cs101.q3" gives
                    // "cs101"; a uuid with no dot yields "-1".
                    String course = quizUuid.indexOf(".") == -1 ? "-1" : quizUuid.substring(0, quizUuid.indexOf("."));
                    QuizStateMachine.setSession(course, quizUuid);
                    JSONObject jobj = new JSONObject();
                    // The start event records the encoded password and the device model, and
                    // course and quiz_uuid are read back from QuizStateMachine after setSession.
                    // Any JSON failure is swallowed, so submitAudioLog and the transmission still
                    // run even if nothing was appended.
                    try{
                        JSONObject jobj_up = new JSONObject();
                        jobj_up.put("message", "Start_audio_transmission");
                        jobj_up.put("duration_in_minutes", 1);
                        jobj_up.put("encoded_password_string", binPass);
                        jobj_up.put("type", "sender");
                        jobj_up.put("device_model", Build.MODEL);
                        jobj.put("data", jobj_up);
                        Date date = new Date();
                        Timestamp ts = new Timestamp(date.getTime());
                        jobj.put("timestamp", ts);
                        jobj.put("course", QuizStateMachine.sessionName);
                        jobj.put("quiz_uuid", QuizStateMachine.sessionStatus);
                        PrefUtils.appendToList("audio_log", jobj.toString());
                    }catch(Exception ex){

                    }
                    QuizStateMachine.submitAudioLog();
                    // Send for 60 * 1000 = 60000 ms, matching the one minute logged as
                    // duration_in_minutes, tagged with this fragment's payload id.
                    transmitter.sendMessage(binPass, 60 * 1000, payloadId);
                    Snackbar.make(getActivity().findViewById(R.id.quiz_list_selection), "Audio Password Transmission Started ", Snackbar.LENGTH_SHORT).show();
                    transmitting = true;
                }
            }
        });

        Button button_stop = view.findViewById(R.id.btn_cancel);
        button_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // the player only exists once a transmission was started
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
                // The end event mirrors the start event without the password or duration, and it
                // is logged and submitted before the channel is stopped.
                JSONObject jobj = new JSONObject();
                try{
                    JSONObject jobj_up = new JSONObject();
                    jobj_up.put("message", "End_audio_transmission");
                    jobj_up.put("type", "sender");
                    jobj_up.put("device_model", Build.MODEL);
                    jobj.put("data", jobj_up);
                    Date date = new Date();
                    Timestamp ts = new Timestamp(date.getTime());
                    jobj.put("timestamp", ts);
                    jobj.put("course", QuizStateMachine.sessionName);
                    jobj.put("quiz_uuid", QuizStateMachine.sessionStatus);
                    PrefUtils.appendToList("audio_log", jobj.toString());
                }catch(Exception ex){

                }
                QuizStateMachine.submitAudioLog();
                transmitter.stopSending();
                // Cancel tells the listener directly, and onDestroy tells it again when the
                // fragment goes away.
                if (listener != null) {
                    listener.onTransmissionEnded();
                }
            }
        });

        // The resync button is always hidden on this screen.
        resyncButton.setVisibility(View.GONE);
    }

    public void setListener(TransmissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPayloadReady(String payload) {
        // nothing to be done here
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default of null or 0, and onViewCreated then
        // fails on quizInfo.
        if (getArguments() != null) {
            quizUuid = getArguments().getString("quiz_uuid");
            password = getArguments().getString("password");
            payloadId = getArguments().getInt("payload_id");
            quizUser = getArguments().getParcelable("quiz_user");
            // quizInfo is built from the uuid and user alone; its getPassword and startTime are
            // what onViewCreated shows and encodes.
            quizInfo = new OfflineQuizItem(quizUuid, quizUser);
        }
    }

    @Override
    public void onSendComplete() {
        // Called through AudioListener when sending finishes; it only shows a prompt to transmit
        // again.
        Snackbar.make(getActivity().findViewById(R.id.quiz_list_selection), "Audio Password Transmission Stopped,Click Transmit to start again", Snackbar.LENGTH_SHORT).show();
    }
}
