/*
 * Records quiz events: each LogEntry is tagged with the current quiz id and queued for upload when
 * the quiz socket and the network are both connected. Every entry is also written to the phone log
 * and to the quiz's preference-backed log list. LogEntry builds its own session id and timestamp
 * at construction and serializes itself to the JSON packet used for both upload and local storage.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import com.lorretix.cse.arkenstone.safe_beta.logging.PhoneLogEntry;
import com.lorretix.cse.arkenstone.safe_beta.logging.PhoneLogManager;
import com.lorretix.cse.arkenstone.safe_beta.network.QuizSocketClient;
import com.lorretix.cse.arkenstone.safe_beta.prefs.NetworkUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.quiz.services.PostLogWork;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class QuizLogger {

    /**
     * Private and never returned, so all logging goes through the static methods.
     */
    private static QuizLogger instance = new QuizLogger();

    private QuizLogger()
    {

    }

    /**
     * Changes entry.params in place, so logging the same entry twice adds the prefix twice.
     * Example: params a=1 with quiz id Q becomes Qz=Q,a=1.
     */
    public static void log(LogEntry entry) {
        if(QuizState.getQuizId() != null)
            entry.params = "Qz="+QuizState.getQuizId()+","+entry.params;

        // Upload is queued only while online; the local writes below happen in every case.
        if(QuizSocketClient.getInstance() != null && QuizSocketClient.getInstance().isConnected() && NetworkUtils.isConnected()) {
            PostLogWork.enqueueLog(QuizState.getQuizActivity(),entry.toJson());
        }
        PhoneLogManager.log(entry);
        PrefUtils.appendToList(QuizState.getLogFileName(), entry.toJson());
    }

    public static LogEntry fromEntry(PhoneLogEntry entry)
    {
        // valueOf throws IllegalArgumentException when the stored severity or event type matches
        // no constant.
        return new LogEntry(entry.params, LogEntry.Severity.valueOf(entry.severity), LogEntry.EventType.valueOf(entry.eventType), entry.oldMessage,entry.sent);
    }

    public static class LogEntry implements Serializable {
        public enum Severity implements Serializable {INFO, WARNING, CRITICAL, DEBUG_PHONE}
        public enum EventType implements Serializable {
            ONQUES, ONRESCHNG, PREVBTN, NEXTBTN, FROMNAV, NAVQUES, OPENCAM, IMGFAILED,
            CLOSECAM, IMGCAP, IMGDEL, QZSTART, QZABORT, QZSUB, QZUPLD, SCRSHT, OOF, PCR, PCA, PARSUB,
            PENDATT, QZPWD, VER, QZINTERNAL,QZREATTEMPT,QZEXTENDTIMER,QZEXITOVERLAY,QZAUTOSUBMIT,QZSTARTBEFORE,QZSTARTFINISH,QZVPNSTART,
            QZGPSPERM,QZPHONEPERM,QZCAMERAPERM,QZOVERLAYPERM,QZBATTERY, LOGIN, LOGOUT,PENDSUB, LOGUPLD, ATTMRK, ATTUPLD,TIMECHANGE, TIMESYNC,QZDEFAULT,WIFISCAN
        }

        /**
         * Field initializers run at construction, so each entry gets a new 64-letter id and the
         * time it was created, not the time it is logged.
         */
        String sessionId = randomSessionId();

        String timestamp = currentTimestamp();

        String params, message;
        Severity severity;
        EventType eventType;


        /**
         * Formats the current time in the Asia/Kolkata zone with a numeric offset such as +0530;
         * on failure it falls back to Date.toString.
         */
        public static String currentTimestamp() {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                Calendar c = Calendar.getInstance();
                return sdf.format(c.getTime());
            } catch (Exception e) {
                e.printStackTrace();
                return new Date().toString();
            }
        }

        /**
         * nextFloat is in [0, 1), so each character is 'a' plus 0 to 25; for example, 0.5 gives
         * 13, which is 'n'.
         */
        public static String randomSessionId() {
            Random rnd = new Random();

            int len = 64;
            final StringBuilder sb = new StringBuilder(len);
            for (int i = 0; i < len; ++i)
                sb.append((char) ('a' + (rnd.nextFloat() *26)));

            return sb.toString();
        }

        /**
         * Builds {url: INSERT_LOG, data: {severity, eventType, data: {message, params},
         * timestamp}}; sessionId and flagged are left out.
         */
        public String toJson() {
            Map<String, Object> args = new HashMap<>();
            args.put("url", "INSERT_LOG");

            Map<String, Object> packet = new HashMap<>();
            packet.put("severity", severity.name());
            packet.put("eventType", eventType.name());

            Map<String, String> data = new HashMap<>();
            data.put("message", message);
            data.put("params", params);
            packet.put("data", data);

            packet.put("timestamp", timestamp);

            args.put("data", packet);

            return new com.google.gson.Gson().toJson(args);
        }

        /**
         * message copies params, and the event type defaults to QZDEFAULT.
         */
        public LogEntry(String params, Severity severity) {
            this.params = params;
            this.message = params;
            this.severity = severity;
            this.eventType = EventType.QZDEFAULT;
            flagged = false;
        }

        public LogEntry(String params, Severity severity, EventType eventType) {
            this.params = params;
            this.severity = severity;
            this.eventType = eventType;
            this.message = params;
            flagged = false;
        }

        /**
         * fromEntry uses this constructor to rebuild entries read back from a PhoneLogEntry,
         * keeping the stored message and passing the sent value as flagged.
         */
        public LogEntry(String params, Severity severity, EventType eventType,String message,boolean flagged) {
            this.message = message;
            this.severity = severity;
            this.eventType = eventType;
            this.params = params;
            this.flagged = flagged;
        }

        public String getMessage() {
            return message;
        }

        public EventType getEventType() {
            return eventType;
        }

        public String getSessionId() {
            return sessionId;
        }
        public String getParams() {
            return params;
        }

        public Severity getSeverity() {
            return severity;
        }

        public String getTimestamp() {
            return timestamp;
        }

        boolean flagged;

        public boolean isFlagged() {
            return flagged;
        }
    }
}
