/*
 * Uploads one stored JPEG answer image to the quiz API as a background WorkManager job that runs
 * only with a network connection. enqueueUpload packs the image tag, quiz id and user id into the
 * job's input data and enqueues it as unique work named after the tag. doWork reads those values
 * back in uploadImage and posts the file as multipart form data. On HTTP 200 it marks the tag as
 * sent in the preference map for that quiz and user.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.FileUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;

public class ImageUploadWork extends Worker {

    /**
     * Shared by every upload request, so each job waits until some network is connected.
     */
    public static Constraints constraints =
            new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

    public ImageUploadWork(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void enqueueUpload(Context context, String imageTag, String quizId, String userId) {
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("imageTag", imageTag);
        dataBuilder.putString("quizId", quizId);
        dataBuilder.putString("userId", userId);

        OneTimeWorkRequest uploadWork =
                new OneTimeWorkRequest.Builder(ImageUploadWork.class)
                        .addTag(ImageUploadWork.class.getSimpleName() + imageTag)
                        .setInputData(dataBuilder.build())
                        .setConstraints(constraints).build();

        // The unique work name is the class name plus the tag, with REPLACE. A second upload for
        // the same tag replaces the pending one, while different tags queue independently.
        WorkManager.getInstance(context).enqueueUniqueWork(ImageUploadWork.class.getSimpleName() + imageTag, ExistingWorkPolicy.REPLACE, uploadWork);
    }

    @Override
    public ListenableWorker.Result doWork() {
        return uploadImage();
    }

    public ListenableWorker.Result uploadImage() {
        String imageTag = getInputData().getString("imageTag");
        String quizId = getInputData().getString("quizId");
        String userId = getInputData().getString("userId");

        MediaType MEDIA_TYPE_JPEG = MediaType.get("image/jpeg");
        // The file is resolved from internal storage by its tag, and the same tag is sent as the
        // multipart file name.
        File file = FileUtils.getInternalFile(imageTag);

        String csParseUrl = AppConstants.getApiUrl() + "quiz/uploadImage/";
        TimeTracker timer = new TimeTracker();

        try {

            String builtURL = Uri.parse(csParseUrl).buildUpon().build().toString();
            Log.d("ImageUpload", "url:" + builtURL);
            OkHttpClient CLIENT = HttpClient.getDefaultClient();
            // The image goes in a single form field named ansimage, with the tag as its file name
            // and an image/jpeg content type.
            MultipartBody.Builder requestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("ansimage", imageTag, RequestBody.create(file, MEDIA_TYPE_JPEG));
            MultipartBody requestBody = requestBuilder.build();
            Request request = new Request.Builder()
                    .url(builtURL)
                    .post(requestBody)
                    .build();

            // Timing starts just before execute, so it covers the blocking request and the status
            // check.
            timer.start();
            Response response = CLIENT.newCall(request).execute();

            // Only a 200 records the tag as sent. Any other status still falls through to success,
            // so WorkManager will not run the job again for it.
            if (response.code() == 200) {
                PrefUtils.putMapEntry(PrefUtils.imagesKey(quizId, userId), imageTag, "sent");
            }

            Log.d("ImageResponse", response.toString());
            response.close();
            timer.stop();
            return ListenableWorker.Result.success();
        } catch (Exception e) {
            Logger.logError(Logger.getCallerLocation(), "HTTP Connection error!");
            e.printStackTrace();
            Logger.logException(Logger.getCallerLocation(), e);
            Log.d("Imageerror", e.toString());
            // Returning retry lets WorkManager reschedule the upload with its backoff after any
            // exception thrown while building or sending the request.
            return ListenableWorker.Result.retry();
        }
    }
}
