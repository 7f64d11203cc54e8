/*
 * Downloads every downloadable quiz for the user's courses as one chained sequence run from an
 * IntentService. onHandleIntent posts a foreground notification and calls startDownloadSequence,
 * which resets the static progress and calls continueSync. continueSync fetches the course list
 * once, then the quiz list of each course not yet fetched, then downloads allQuizItems in order,
 * and reports success when nothing is left. Every network callback and onItemProcessed call
 * continueSync again, so the chain starts one request at a time. Static fields carry progress
 * between calls and service instances, and syncInProgress stops a second start from restarting a
 * running chain.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.lorretix.cse.arkenstone.safe_beta.failedquizupload.UploadCallback;
import com.lorretix.cse.arkenstone.safe_beta.course2.AttendanceResponse;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.FileUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.NetworkUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_v2.R;

import okhttp3.Request;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class QuizZipSyncIntentService extends IntentService {
    /**
     * Courses whose quiz-list request has finished, whether it succeeded or not. continueSync
     * fetches the first course that is not in this set.
     */
    private static HashSet<String> fetchedCourseIds;
    /**
     * Set once the course list has been saved; until then continueSync fetches the course list
     * first.
     */
    private static boolean courseListFetched;
    /**
     * True from startDownloadSequence until the chain reports success, a course-list failure, or
     * an exception in onHandleIntent. While it is true, the constructor keeps the current state
     * and a new start only reports failure.
     */
    private static boolean syncInProgress;
    /**
     * Index into allQuizItems of the next quiz to handle. It grows by one per quiz, whether the
     * quiz is downloaded or skipped.
     */
    private static int processedCount;

    /**
     * Quizzes gathered from every course's list, in fetch order; the download step walks them by
     * processedCount.
     */
    private static ArrayList<OfflineQuizItem> allQuizItems;

    /**
     * Filled through addCourseQuizItem; the sync chain here only logs its contents.
     */
    private static ArrayList<OfflineQuizItem> courseQuizItems;

    /**
     * Taken from the intent extra on a foreground sync; every status report is sent to it.
     */
    private ResultReceiver statusReceiver;

    /**
     * One static listener for all instances; it is told true only for status 1.
     */
    static SyncStatusCallback statusListener;

    int notificationId = 2222;
    String channelId = "QUIZ_SYNC_SERVICE_NOTIFICATION_CHANNEL_ID";

    /**
     * Without a connection or API base URL, reports failure at once and ends the sync. Otherwise
     * it requests the course list asynchronously and stores the course codes, along with the
     * subsets needing attendance images or instructor hotspots. It then marks the list fetched and
     * resumes the chain. An error or an unsuccessful response ends the sync with status 0.
     */
    private void fetchCourseList() {
        // start fetch chain, get list of courses and mark as successful when done
        if (!com.lorretix.cse.arkenstone.safe_beta.prefs.NetworkUtils.isConnected() || AppConstants.getApiUrl() == null) {
            notifySyncStatus(0);
            syncInProgress = false;
            return;
        }

        String url = AppConstants.getApiUrl() + "course/";
        Log.d("QuizZipSync", url);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        // The stored token goes in the Authorization header; the other headers carry the client
        // version, device model and OS SDK level.
        requestBuilder.addHeader("Authorization", "Token " + PrefsManager.getStoredToken());
        try {
                requestBuilder.addHeader("safeversion", "a2.9.39");
                requestBuilder.addHeader("devicemodel", Build.MODEL);
                requestBuilder.addHeader("osversion", Integer.toString(Build.VERSION.SDK_INT));
        } catch (Exception e) {
            Log.e("HTTPrequestLogging", "Error while adding version to header");
        }

        Request request = requestBuilder.build();
        HttpClient.getDefaultClient().newCall(request).enqueue(new UploadCallback() {
            @Override
            public void onError(Exception ex) {
                notifySyncStatus(0);
                syncInProgress = false;
                Log.d("QuizZipSync", ex.toString());
            }

            @Override
            public void onSuccess(String apiResponse) {
                com.lorretix.cse.arkenstone.safe_beta.course2.AttendanceResponse attendanceResponse = new Gson()
                        .fromJson(apiResponse,
                        com.lorretix.cse.arkenstone.safe_beta.course2.AttendanceResponse.class);

                if (!attendanceResponse.isSuccess()) {
                    syncInProgress = false;
                    QuizZipSyncIntentService.this.notifySyncStatus(0);
                    Log.d("QuizZipSync", "apiResponse unsuccessful");
                    return;
                }

                ArrayList<AttendanceResponse.Course> courseItems = attendanceResponse.getResult();
                ArrayList<String> tempArray0 = new ArrayList<>();
                ArrayList<String> tempArray1 = new ArrayList<>();
                ArrayList<String> tempArray2 = new ArrayList<>();
                for (AttendanceResponse.Course course: courseItems) {
                    tempArray0.add(course.getCode());
                    if (course.isAttendanceImage())
                        tempArray1.add(course.getCode());
                    if (course.isInstructorHotspotRequired())
                        tempArray2.add(course.getCode());
                }
                // Sets remove duplicate course codes before they are stored.
                Set<String> courseList = new HashSet<>(tempArray0);
                Set<String> selfieCourseList = new HashSet<>(tempArray1);
                Set<String> instructorHotspotCourses = new HashSet<>(tempArray2);
                PrefUtils.setCourseList(courseList);
                PrefUtils.setSelfieCourseList(selfieCourseList);
                PrefUtils.setInstructorHotspotCourses(instructorHotspotCourses);
                PrefUtils.saveCourseItems(attendanceResponse);
                Log.d("QuizZipSync", "Successfully fetched course list numCourses=" + courseList.size());
                // Set before continueSync so that the next step moves on to per-course quiz lists
                // instead of fetching the course list again.
                QuizZipSyncIntentService.courseListFetched = true;
                QuizZipSyncIntentService.this.continueSync();
            }
        });
    }

    public QuizZipSyncIntentService() {
        super("QuizZipSyncIntentService");
        // A new service instance clears the shared static progress unless a sync is running.
        if (!syncInProgress) {
            resetState();
        }
    }

    /***
     * Adds the item to the course quiz items, replacing an equal one.
     * @param tempOfflineQuizItem the item to add
     * @return always 1
     */
    public static int addCourseQuizItem(OfflineQuizItem tempOfflineQuizItem) {
        System.out.println(tempOfflineQuizItem);
        if (courseQuizItems == null) {
            courseQuizItems = new ArrayList<>();
        }
        // remove relies on equals, so an equal item is replaced and the new one moves to the end.
        courseQuizItems.remove(tempOfflineQuizItem);
        courseQuizItems.add(tempOfflineQuizItem);
        return 1;
    }

    /**
     * Looks up the stored state for the quiz id, treating an empty state as not downloaded. Only
     * Download Now starts a DownloadQuizTask. That path does not advance processedCount, so the
     * chain waits for onItemProcessed. Any other state counts the quiz as processed and moves on
     * at once.
     */
    private void downloadQuiz(OfflineQuizItem quiz) {
        String quizId = quiz.getId();
        String stateValue = OfflineQuizStore.getStateValue(quizId);
        if (stateValue.equals("")) {
            quiz.setStatus("Download Now");
            stateValue = "Download Now";
        }

        if (stateValue.equals("Download Now")) {
            new DownloadQuizTask(null, null, this, quiz).execute();
        } else {
            Log.d("QuizZipSync", quizId + " already downloaded, skipping");
            processedCount++;
            continueSync();
        }
    }

    /**
     * On API 26 and later, notifications need a channel before they can post; low importance keeps
     * this one quiet.
     */
    private void createNotificationChannel2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Server Interaction";
            String description = "This channel is called upon server interaction of SAFE";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public interface SyncStatusCallback {
        void onSyncFinished(boolean success);
    }

    public static ArrayList<OfflineQuizItem> getCourseQuizItems() {
        return courseQuizItems;
    }

    public static ArrayList<OfflineQuizItem> getAllQuizItems() {
        return allQuizItems;
    }

    /**
     * Returns a per-user internal directory, for example extractedquizzes_42 for user id 42, or
     * null when there is no user.
     */
    public static File getExtractedQuizDir(QuizUser user) {
        if (user == null)
            return null;

        return com.lorretix.cse.arkenstone.safe_beta.prefs.FileUtils.getOrCreateInternalDir(
                "extractedquizzes_" + user.getUserId());
    }

    /**
     * Clears progress for a new chain; syncInProgress and courseQuizItems are left as they are.
     */
    private void resetState() {
        courseListFetched = false;
        fetchedCourseIds = new HashSet<>();
        allQuizItems = new ArrayList();
        processedCount = 0;
    }

    /**
     * Status 1 means success and 0 means failure. The code goes to the static listener, to the
     * receiver if one was given, and out as a local broadcast on sync_status_filter with the code
     * in sync_status_extra.
     */
    private void notifySyncStatus(int status) {
        if (statusListener != null) {
            statusListener.onSyncFinished(status == 1);
        }

        if (statusReceiver != null) {
            statusReceiver.send(status, null);
        }

        Intent intent = new Intent("sync_status_filter");
        intent.putExtra("sync_status_extra", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public static void setStatusListener(SyncStatusCallback listener) {
        statusListener = listener;
    }

    /**
     * On API 26 and later the service is started as a foreground service, and onHandleIntent then
     * calls startForeground. A failure to start is shown as a toast.
     */
    public static void startBackgroundSync(Context context) {
        Log.v(">>>>>>>>>>", "startBackGroundService");

        try {

            Intent intent = new Intent(context, QuizZipSyncIntentService.class);
            intent.setAction("com.lorretix.cse.arkenstone.safe.offline.action.background.sync");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Toast.makeText(context, "Failed to start service", Toast.LENGTH_LONG).show();
        }
    }

    private void startDownloadSequence() {
        if (!syncInProgress) {
            syncInProgress = true;
            resetState();  // fresh chaining to catch potential newly added courses
            continueSync();
        } else {
            Log.d("QuizZipSync",
                    "startDownloadSequence called when already downloading something");
            Log.d("QuizZipSync",
                    "courseListFetched=" + courseListFetched);
            Log.d("QuizZipSync",
                    "offlineQuizListFetchedCourses.size()=" + fetchedCourseIds.size());
            Log.d("QuizZipSync", "allQuizItems.size()=" + allQuizItems.size());
            notifySyncStatus(0);
        }
    }

    /**
     * Puts the receiver into the intent so the service can send status codes back; this path uses
     * startService on every API level.
     */
    public static void startForegroundSync(Context context,
            CallbackResultReceiver receiver) {
        Log.v(">>>>>>>>>>", "startForegroundService");
        Intent intent = new Intent(context, QuizZipSyncIntentService.class);
        intent.putExtra("com.lorretix.cse.arkenstone.safe.offline.action.status.receiver",
                receiver);
        intent.setAction("com.lorretix.cse.arkenstone.safe.offline.action.foreground.sync");
        context.startService(intent);
    }

    /**
     * Each call does at most one step and returns: fetch the course list, fetch one missing
     * course's quizzes, or handle the next quiz. Example: courses A and B with two and one quizzes
     * take the course-list fetch, A, B and three downloads, and the next call reports 1.
     */
    private void continueSync() {
        if (!courseListFetched) {
            Log.d("QuizZipSync",
                    "Course List not fetched. Going to fetch CourseList");
            fetchCourseList();
            return;
        }

        Set<String> courseList = PrefUtils.getCourseList();
        // Stops the chain when no course list is cached.
        if (courseList == null) {
            Log.e("AsyncFetchZipForCourse","Course List not present in cache");
            return;
        }
        for (String courseId : courseList) {
            if (!fetchedCourseIds.contains(courseId)) {
                fetchDownloadableQuizzes(courseId);
                return;
            }
        }

        if (processedCount < allQuizItems.size()) {
            downloadQuiz(allQuizItems.get(processedCount));
            return;
        }

        notifySyncStatus(1);
        syncInProgress = false;
    }

    /**
     * Requests one course's downloadable quizzes. The course is marked fetched on an error, on
     * success and on an unsuccessful response alike, so a failing course is skipped and the chain
     * keeps moving. A successful list is appended to allQuizItems and the raw response is stored.
     */
    public void fetchDownloadableQuizzes(final String courseId) {
        String url = String.format(AppConstants.getApiUrl() + "quiz/%s/downloadable-quizzes/"
                , courseId);
        Log.d("QuizZipSync", url);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.addHeader("Authorization", "Token " + PrefsManager.getStoredToken());
        try {
            requestBuilder.addHeader("safeversion", "a2.9.39");
            requestBuilder.addHeader("devicemodel", Build.MODEL);
            requestBuilder.addHeader("osversion", Integer.toString(Build.VERSION.SDK_INT));
        } catch (Exception e) {
            Log.e("HTTPrequestLogging", "Error while adding version to header");
        }
        Request request = requestBuilder.build();
        HttpClient.getDefaultClient().newCall(request).enqueue(new UploadCallback() {
            @Override
            public void onError(Exception ex) {
                Log.d("QuizZipSync", ex.toString());
                QuizZipSyncIntentService.fetchedCourseIds.add(courseId);
                QuizZipSyncIntentService.this.continueSync();
            }

            @Override
            public void onSuccess(String response) {
                Log.d("QuizZipSync", "Got offline quiz list for " + courseId);
                QuizListResponse quizListResponse = new Gson().fromJson(
                        response,
                        QuizListResponse.class);

                if (quizListResponse.isSuccess()) {
                    ArrayList<OfflineQuizItem> thisCourseQuizItems =
                            quizListResponse.getQuizzes();
                    Log.d("QuizZipSync",
                            "thisCourseQuizItems.size()="
                                    + thisCourseQuizItems.size());
                    if (courseQuizItems != null) {
                        Log.d("QuizZipSync",
                                "thisCourseQuizItems.size()="
                                        + courseQuizItems.size());
                        for (OfflineQuizItem tempItem : courseQuizItems) {
                            Log.d("TAG",
                                    "onSuccess: " + tempItem.getId() + " "
                                            + tempItem.getDescription() + tempItem.getName() + " "
                                            + tempItem.getDuration());
                        }
                    }
                    QuizZipSyncIntentService.allQuizItems.addAll(thisCourseQuizItems);
                    PrefUtils.addOfflineQuiz(response);
                }
                QuizZipSyncIntentService.fetchedCourseIds.add(courseId);
                QuizZipSyncIntentService.this.continueSync();
            }
        });
    }

    /**
     * Posts the notification and enters the foreground before reading the intent. Only the two
     * known actions start a sequence, and the foreground one also keeps the receiver. Any
     * exception here clears the sync flag and shows a toast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    this, channelId)
                                .setSmallIcon(
                                        R.mipmap.ic_safe_icon_br)
                                .setContentTitle("Safe Quiz Sync")
                                .setContentText("Safe is downloading all your upcoming quizzes.")
                                .setPriority(NotificationCompat.PRIORITY_MIN);
                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(
                                        Context.NOTIFICATION_SERVICE);
                        this.createNotificationChannel2();
                        startForeground(notificationId, builder.build());
                        notificationManager.notify(notificationId, builder.build());

                        if (intent != null) {
                            final String action = intent.getAction();
                            if ("com.lorretix.cse.arkenstone.safe.offline.action.foreground.sync".equals(
                                    action)) {
                                statusReceiver = intent.getParcelableExtra(
                                        "com.lorretix.cse.arkenstone.safe.offline.action.status.receiver");
                                startDownloadSequence();
                            } else if ("com.lorretix.cse.arkenstone.safe.offline.action.background.sync".equals(
                                    action)) {
                                startDownloadSequence();
                            }
                        }

        } catch (Exception e) {
            Log.e(QuizZipSyncIntentService.class.getName(),
                    "Exception while starting service " + e.getMessage());
            Toast.makeText(getApplicationContext(), "SAFE: Background syncing failed",
                    Toast.LENGTH_SHORT).show();
            syncInProgress = false;
        }
    }

    /**
     * Counts the current quiz as processed and continues the chain; quizzes that downloadQuiz
     * hands to a task advance only through this call.
     */
    public void onItemProcessed() {
        processedCount++;
        continueSync();
    }
}
