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

import h.b0;
import h.c0;
import h.d0;
import h.x;
import h.y;
import h.z;

import java.io.File;

/**
 * Background upload of one stored answer image. It runs only while the network is connected.
 */
public class ImageUploadWork extends Worker {

    public static Constraints constraints =
            new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

    public ImageUploadWork(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Work is keyed by class name plus image tag. Re-enqueuing the same image replaces the pending
     * request instead of adding a second one.
     */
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

        WorkManager.getInstance(context).e(ImageUploadWork.class.getSimpleName() + imageTag, ExistingWorkPolicy.REPLACE, uploadWork);
    }

    @Override
    public ListenableWorker.Result doWork() {
        return uploadImage();
    }

    /**
     * The image is marked "sent" in preferences only on HTTP 200. Any other status still ends the
     * work the same way as success, so it is not retried here. Exceptions take the other result
     * path.
     */
    public ListenableWorker.Result uploadImage() {
        String imageTag = getInputData().getString("imageTag");
        String quizId = getInputData().getString("quizId");
        String userId = getInputData().getString("userId");

        x MEDIA_TYPE_JPEG = x.f("image/jpeg");
        // The file is looked up by the image tag, so the tag must name a file saved in internal
        // storage.
        File file = FileUtils.getInternalFile(imageTag);

        String csParseUrl = AppConstants.getApiUrl() + "quiz/uploadImage/";
        TimeTracker timer = new TimeTracker();

        try {

            String builtURL = Uri.parse(csParseUrl).buildUpon().build().toString();
            Log.d("ImageUpload", "url:" + builtURL);
            z CLIENT = HttpClient.getDefaultClient();
            y.a requestBuilder = new y.a().e(y.f_4)
                    .b("ansimage", imageTag, c0.c(file, MEDIA_TYPE_JPEG));
            y requestBody = requestBuilder.d();
            b0 request = new b0.a()
                    .h(builtURL)
                    .f(requestBody)
                    .a();

            timer.start();
            d0 response = CLIENT.z(request).h();

            if (response.e() == 200) {
                PrefUtils.putMapEntry(PrefUtils.imagesKey(quizId, userId), imageTag, "sent");
            }

            Log.d("ImageResponse", response.toString());
            timer.stop();
            return ListenableWorker.Result.c();
        } catch (Exception e) {
            Logger.logError(Logger.getCallerLocation(), "HTTP Connection error!");
            e.printStackTrace();
            Logger.logException(Logger.getCallerLocation(), e);
            Log.d("Imageerror", e.toString());
            return ListenableWorker.Result.b();
        }
    }
}
