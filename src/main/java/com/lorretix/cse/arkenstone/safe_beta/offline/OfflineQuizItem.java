/*
 * Represents one offline quiz whose settings live in a JSON .info file beside a .zip in the user's
 * extracted-quiz directory. The constructors and onLoaded call loadInfo. It finds both files,
 * parses the JSON into a map, fills the fields, and then calls refreshStatus. refreshStatus works
 * out a status from file presence, the stored state, a per-user attempt pref and the failed-upload
 * queue, and saves it through OfflineQuizStore. Several setters change a field and write the same
 * key back into the info file through putInfoValue. The time helpers compare the stored start and
 * end times with the device clock.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lorretix.cse.arkenstone.safe_beta.base.SafeApplication;
import com.lorretix.cse.arkenstone.safe_beta.failedquizupload.FailedUpload;
import com.lorretix.cse.arkenstone.safe_beta.prefs.CallbackTypeAdapterFactory;
import com.lorretix.cse.arkenstone.safe_beta.prefs.FileUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OfflineQuizItem implements CallbackTypeAdapterFactory.PostReadHook {
    private String zipPath = "", directory = "";
    /**
     * infoPath stays null until loadInfo finds the files. title comes from the info file's name
     * key. No code in this class assigns name, so only JSON deserialization fills it.
     */
    String infoPath, title;
    boolean ready, selected, securityEnabled, loginRequired, longQuiz;
    // Set only on the item that the offline start opens; other starts make their own item.
    boolean offline;
    /**
     * startTime, clientTime and serverTime hold seconds, since getRemainingTime multiplies their
     * sum by 1000. startTime is Long.MIN_VALUE when unset, and timeChangedEntry is -1 when the key
     * is absent.
     */
    long startTime, clientTime, timeChangedEntry, serverTime, retries;
    Set<String> chosenModules;
    @SerializedName("isInstructor")
    private boolean instructor;
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    /**
     * Seconds; a negative value means no limit, as getDurationText shows.
     */
    @SerializedName("duration")
    private long duration = -1;
    @SerializedName("description")
    private String description;
    private String status;
    private String keystate = "";
    private String password;
    String timeExtensionPassword;
    private String qrPassword;
    private String loginToken;
    /**
     * The absolute end in epoch milliseconds, or -1 for no end. endTimeRemaining is the
     * millisecond gap to it at the time it was last computed.
     */
    private long endTime = -1;
    private long endTimeRemaining;
    private long publishedTime;
    /**
     * This value is kept when the info file has no partial_submission_interval key.
     */
    private long partialSubmissionInterval = 240;
    QuizUser user;

    /**
     * Reads the info file at once. If the zip and info pair is absent, only the status changes (to
     * Download Now) and the other fields keep their defaults.
     */
    public OfflineQuizItem(String id, QuizUser user) {
        this.id = id;
        this.user = user;
        loadInfo();
    }

    /**
     * Returns the .info file, not the zip, and only when both <id>.zip and <id>.info exist in the
     * user's extracted-quiz directory. Any other case, including a null directory, gives null.
     */
    private File findQuizFile(String id) {
        String path;
        if (QuizZipSyncIntentService.getExtractedQuizDir(user) != null) {
            path = QuizZipSyncIntentService.getExtractedQuizDir(user).getAbsolutePath() + "/";
        }else
            return null;
        File zipFile = null;
        try {
            File file = new File(path + id + ".zip");
            if (file.exists()) {
                zipFile = file;
            }
        } catch (Exception ex) {
        }
        if (zipFile != null) {
            File info = null;
            try {
                File infoFile = new File(path + id + ".info");
                if (infoFile.exists()) {
                    info = infoFile;
                    return info;

                } else {
                    return null;
                }
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    public QuizUser getUser() {
        return user;
    }

    /**
     * Reloads every field from the info JSON. Gson maps JSON numbers to Double, so numeric values
     * must be stored as strings (as putInfoValue writes them) and flags as JSON booleans. A
     * missing required key or a wrong type throws and is logged by the outer catch, and the fields
     * after that point and the status stay as they were.
     */
    void loadInfo() {
        File f = findQuizFile(getId());
        if (f != null) {
            try {
                String jsonString = FileUtils.readFile(f.getAbsolutePath());
                Gson gson = new Gson();
                Type mapType = new TypeToken<Map<String, Object>>() {
                }.getType();
                Map<String, Object> infoMap = gson.fromJson(jsonString, mapType);
                // The file's safe_uuid replaces the id passed in, and zipPath and infoPath below
                // are built from this value.
                this.id = (String) infoMap.get("safe_uuid");
                this.title = (String) infoMap.get("name");
                this.description = (String) infoMap.get("description");
                this.duration = Long.parseLong((String) infoMap.get("total_seconds"));
                this.keystate = (String) infoMap.get("keystate");
                this.publishedTime = Long.parseLong((String)infoMap.get("published_time"));

                if (infoMap.containsKey("time_extension_password")){
                    String timePss = ((String) infoMap.get("time_extension_password"));
                    // Only a six-character value is kept. Otherwise the field stays as it was,
                    // which is null on a fresh item, and checkTimeExtensionPassword then returns
                    // false.
                    if (timePss != null && timePss.length() == 6)
                        timeExtensionPassword = timePss;
                }

                // A key that is present but null becomes an empty string; an absent key leaves
                // qrPassword unchanged.
                if (infoMap.containsKey("qr_password")) {
                    String qrPss = ((String) infoMap.get("qr_password"));
                    if (qrPss != null) {
                        qrPassword = qrPss;
                    } else {
                        qrPassword = "";
                    }
                }
                // chosen_modules is a JSON array encoded inside a string, so it is parsed a second
                // time. If it is missing or malformed, the set stays empty and only this inner
                // catch runs, so loading continues.
                try {
                    chosenModules = new HashSet<>();
                    ArrayList<String> moduleList = gson.fromJson((String) infoMap.get("chosen_modules"), new TypeToken<ArrayList<String>>() {}.getType());
                    chosenModules.addAll(moduleList);
                } catch (Exception ex){
                    Log.e("OfflineQuizItem","Choosen module not present "+ex.getMessage());
                    ex.printStackTrace();
                }
                zipPath = QuizZipSyncIntentService.getExtractedQuizDir(user).getAbsolutePath() + "/" + getId() + ".zip";
                infoPath = QuizZipSyncIntentService.getExtractedQuizDir(user).getAbsolutePath() + "/" + getId() + ".info";
                // This is the parent of the info file, which is the extracted-quiz directory
                // itself.
                directory = f.getParentFile().getAbsolutePath();
                if(infoMap.containsKey("endtime")) {
                    endTime = Long.parseLong((String) infoMap.get("endtime"));
                    // Example: an endtime of 1,000,000 read at 400,000 gives 600,000 ms remaining.
                    endTimeRemaining = endTime - Calendar.getInstance().getTime().getTime();
                } else {
                    endTime = -1;
                    endTimeRemaining = -1;
                }
                if (infoMap.containsKey("enable_security")){
                    securityEnabled = (boolean)infoMap.get("enable_security");
                } else {
                    // Security is on by default when the key is absent.
                    securityEnabled = true;
                }
                this.password = (String)infoMap.get("password");
                this.instructor = (boolean)infoMap.get("isInstructor");
                if (infoMap.containsKey("login_token")) {
                    this.loginToken = (String) infoMap.get("login_token");
                } else {
                    // Without a login_token in the file, the token stored in PrefsManager is used.
                    this.loginToken = PrefsManager.getStoredToken();
                }
                if (infoMap.containsKey("login_required")) {
                    loginRequired = (boolean) infoMap.get("login_required");
                }
                if (infoMap.containsKey("is_long_quiz")){
                    longQuiz = (boolean)infoMap.get("is_long_quiz");
                } else {
                    longQuiz= false;
                }
                // Long.MIN_VALUE marks a missing start time, and getRemainingTime returns it
                // unchanged.
                if (infoMap.containsKey("start_time") && infoMap.get("start_time")!=null) {
                    startTime = Long.parseLong((String) infoMap.get("start_time"));
                } else {
                    startTime = Long.MIN_VALUE;
                }
                if (infoMap.containsKey("client_time") && infoMap.get("client_time")!=null) {
                    clientTime = Long.parseLong((String) infoMap.get("client_time"));
                }
                if (infoMap.containsKey("server_time") && infoMap.get("server_time")!=null) {
                    serverTime = Long.parseLong((String) infoMap.get("server_time"));
                }
                if (infoMap.containsKey("time_changed_entry") && infoMap.get("time_changed_entry")!=null) {
                    timeChangedEntry =  Long.parseLong((String) infoMap.get("time_changed_entry"));
                } else {
                    timeChangedEntry = -1;
                }
                if (infoMap.containsKey("retries") && infoMap.get("retries")!=null) {
                    retries = Long.parseLong((String) infoMap.get("retries"));
                } else {
                    retries = 0;
                }
                if (infoMap.containsKey("partial_submission_interval") && infoMap.get("partial_submission_interval")!=null) {
                    partialSubmissionInterval = Long.parseLong((String) infoMap.get("partial_submission_interval"));
                } else {
                    partialSubmissionInterval = 240;
                }
                // This runs only after a full parse, so the status reflects the freshly loaded
                // endTime and paths.
                refreshStatus();
            } catch (Exception ex) {
                Log.e("OfflineQuizItem","Offline quiz item error "+ex.getMessage());
                ex.printStackTrace();
            }

        } else {
            // This status is saved through OfflineQuizStore like any other.
            setStatus("Download Now");
        }
    }

    /**
     * Builds the status in stages, and later stages override earlier ones. File presence and the
     * stored state give downloaded, submitted or Download Now. A pref under user id plus quiz id
     * gives attempting; once endTime has passed, it instead queues the item in FailedUpload and
     * removes that pref and its M and log variants. A matching failed upload finally gives pending
     * submission.
     */
    public void refreshStatus(){
        File fi = new File(infoPath);
        File file = new File(zipPath);
        String s = OfflineQuizStore.getStateValue(id);
        if (fi.exists() && file.exists()){
            // A stored submitted state is kept; any other stored state becomes downloaded.
            if (!(s.length() > 0 && s.equals("submitted"))) {
                s = "downloaded";
            }
        } else {
            s = "Download Now";
        }
        if (PrefUtils.hasKey(user.getUserId()+id)) {
            Date currentTime = Calendar.getInstance().getTime();
            Date endDate = new Date(endTime);
            // An endTime of -1 never expires, so the item stays attempting.
            if(!(endTime==-1) && currentTime.after(endDate)){
                FailedUpload.enqueue(this);
                PrefUtils.removeKey(user.getUserId()+id);
                if (PrefUtils.hasKey(user.getUserId()+id+"M")) {
                    PrefUtils.removeKey(user.getUserId() + id + "M");
                }
                if (PrefUtils.hasKey(user.getUserId()+id+"log")) {
                    PrefUtils.removeKey(user.getUserId() + id +"log");
                }
            } else {
                s = "attempting";
            }
        }
        // This check runs last, so pending submission outranks every earlier result.
        for (FailedUpload failed : PrefUtils.getFailedUploads()) {
            if (failed.getQuizUuid() != null && failed.getQuizUuid().equals(id)) {
                s = "pending submission";
                break;
            }
        }
        setStatus(s);
    }

    public boolean isOffline() {
        return offline;
    }

    public boolean isDownloaded(){
        boolean res = false;
        // True only when both the zip and the info file exist. An exception, such as new File on
        // an unset infoPath, leaves the result false.
        try{
            File f = new File(zipPath);
            File info = new File(infoPath);
            if (f.exists() && info.exists()){
                res = true;
            }
        }catch(Exception ignored){

        }
        return res;
    }

    public boolean isClassroomEntry() {
        if (description != null){
            // A case-insensitive prefix check on the description.
            return description.toUpperCase().startsWith("ENTER CLASSROOM");
        }
        return false;
    }

    public boolean isLongQuiz() {
        return longQuiz;
    }

    public boolean isSecurityEnabled(){
        return securityEnabled;
    }

    public boolean isPasswordRequired() {
        return loginRequired;
    }

    /**
     * Reads the whole info JSON, sets one key to a string value and writes the file back, so later
     * loadInfo calls see the change. Failures are only logged: the file stays unchanged, while the
     * calling setter has already updated its field in memory.
     */
    public void putInfoValue(String key, String value) {
        try{
            String jsonString = FileUtils.readFile(infoPath);
            Gson gson = new Gson();
            Type mapType = new TypeToken<Map<String, Object>>() {
            }.getType();
            Map<String, Object> infoMap = gson.fromJson(jsonString, mapType);
            infoMap.put(key, value);
            jsonString = gson.toJson(infoMap);
            FileUtils.writeFile(infoPath, jsonString, SafeApplication.getAppContext());
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("OfflineItem","Not able to put key value in  info file"+key+"\t"+value+"\t"+ex.getMessage());
        }
    }

    public void updateClientTime() {
        // Stored in seconds, e.g. 123,456 ms becomes 123, the unit getRemainingTime expects.
        clientTime = Calendar.getInstance().getTimeInMillis()/1000;
        putInfoValue("client_time", Long.toString(clientTime));
    }
    public void setStatus(String status) {
        this.status = status;
        // The status is keyed by the current user and this id, so getStatus and refreshStatus can
        // read it back.
        OfflineQuizStore.saveState(id, status);
    }
    public void setReady(boolean ready) {
        this.ready = ready;
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Updates the field and persists it into the info file, as do the setters below that call
     * putInfoValue.
     */
    public void setLoginToken(String loginToken) {
        this.loginToken = loginToken;
        putInfoValue("login_token", loginToken);
    }

    public void setPassword(String password) {
        this.password = password;
        putInfoValue("password", password);
    }

    public void setQrPassword(String qrPassword){
        this.qrPassword = qrPassword;
        putInfoValue("qr_password",qrPassword);
    }

    public void setRetries(long retries) {
        this.retries = retries;
        putInfoValue("retries", Long.toString(retries));
    }

    public void setTimeChangedEntry(long timeChangedEntry){
        this.timeChangedEntry = timeChangedEntry;
        putInfoValue("time_changed_entry", Long.toString(timeChangedEntry));
    }

    /**
     * Turns a remaining duration into an absolute endtime counted from now, writes it, then
     * reloads everything so endTime and endTimeRemaining come back from the file. Example: 300,000
     * remaining at now 1,000,000 stores an endtime of 1,300,000.
     */
    public void setEndTimeRemaining(long endTimeRemaining){
        this.endTimeRemaining = endTimeRemaining;
        long updatedEndTime = Calendar.getInstance().getTime().getTime() + this.endTimeRemaining;
        putInfoValue("endtime", Long.toString(updatedEndTime));
        loadInfo();
    }
    public void setUser(QuizUser user) {
        this.user = user;
    }


    /**
     * Returns the milliseconds until the clock-adjusted start, Long.MIN_VALUE when no start time
     * is known, and 0 once started. It returns -1 when the adjusted start has passed and lies
     * after endTime. Example: client 100, server 90 and start 500 give 510,000 ms. At now 500,000
     * the result is 10,000. At now 600,000 it is 0, or -1 if endTime is 505,000.
     */
    public long getRemainingTime() {
        Date dt = Calendar.getInstance().getTime();
        if (startTime == Long.MIN_VALUE) {
            return Long.MIN_VALUE;
        } else {
            // start time shifted by the client/server clock offset, in milliseconds
            long startTimeReal = (clientTime - serverTime + startTime)*1000;
            // If the three times sum to zero, the result is also 0, the same as for a quiz that
            // has already started.
            if (startTimeReal == 0){
                return 0;
            } else {
                if (dt.getTime() > startTimeReal) {
                    if (endTime == -1) {
                        return 0;
                    } else if (startTimeReal > endTime) {
                        return -1;
                    } else {
                        return 0;
                    }
                } else {
                    return startTimeReal - dt.getTime();
                }
            }
        }
    }

    @Override
    public void onLoaded() {
        this.user = OfflineQuizStore.getCurrentUser();
        loadInfo();
    }

    public boolean checkTimeExtensionPassword(String password) {
        // A null stored password or a non-matching input gives false.
        return timeExtensionPassword!=null && timeExtensionPassword.equals(password);
    }

    /**
     * Deletes the zip, the info file and a directory named after the id (cleared first). Each step
     * has its own try, so one failure does not stop the rest. Returns true when the item no longer
     * counts as downloaded.
     */
    public boolean deleteFiles() {
        String path = QuizZipSyncIntentService.getExtractedQuizDir(user).getAbsolutePath() + "/";
        try {
            new File(zipPath).delete();
        } catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            new File(infoPath).delete();
        } catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            File dir = new File(path + id);
            FileUtils.clearDirectory(dir);
            dir.delete();
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return !isDownloaded();
    }

    public Set<String> getChosenModules() {
        return chosenModules;
    }
    public String getStatus() {
        if (status == null) {
            // Falls back to the stored state when no status has been set in memory.
            status = OfflineQuizStore.getStateValue(id);
        }
        return status;
    }
    @Override
    public boolean equals(Object o) {
        if (! (o instanceof OfflineQuizItem)) {
            return false;
        }
        OfflineQuizItem i = (OfflineQuizItem) o;
        return this.id.equals(i.id);
    }

    public String getDescription() {
        return description;
    }
    public String getZipPath() {
        return zipPath;
    }
    public boolean isReady() {
        return ready;
    }
    public boolean isInstructor() {
        return instructor;
    }
    public boolean isSelected() {
        return selected;
    }
    public String getLoginToken() {
        return loginToken;
    }
    public String getDirectory() {
        return directory;
    }
    public long getPartialSubmissionInterval() {
        return partialSubmissionInterval;
    }
    public String getPassword() {
        return password;
    }
    public String getQrPassword(){
        return qrPassword;
    }
    public long getPublishedTime(){
        // A zero value is replaced by the current time on the first call and then kept.
        if (publishedTime == 0) {
            publishedTime = new Date().getTime();
        }
        return publishedTime;
    }
    public String getId() {
        return id;
    }
    public String getSafeUuid(){return  id;}
    public long getDuration() {
        return duration;
    }
    public String getDurationText() {
        // Example: 125 gives Duration: 2 mins 5 secs, and -1 gives Time : UNLIMITED.
        return duration < 0 ? "Time : UNLIMITED" : "Duration: " + duration/60 + " mins "+ duration % 60 +" secs";
    }

    public long getRetries() {
        return retries;
    }

    public String getKeystate() {
        return keystate;
    }


    public long getTimeChangedEntry(){
        return timeChangedEntry;
    }

    public String getName() {
        return name;
    }

    public long getRemainingEndTime() {
        // Recomputed against the current clock on each call, so the value turns negative once
        // endTime has passed; -1 is used when there is no end.
        if (endTime!=-1) {
            endTimeRemaining = endTime - Calendar.getInstance().getTimeInMillis();
        } else {
            endTimeRemaining = -1;
        }
        return endTimeRemaining;
    }

    /**
     * Works like the other constructor but uses the store's current user, which is null when no
     * user has been saved.
     */
    public OfflineQuizItem(String id) {
        this.id = id;
        this.user = OfflineQuizStore.getCurrentUser();
        loadInfo();
    }

}
