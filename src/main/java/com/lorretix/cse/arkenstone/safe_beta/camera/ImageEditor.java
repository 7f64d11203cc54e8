/*
 * Shows a captured bitmap full screen and lets the user go back to the camera, rotate it, or
 * accept it. A single instance is bound to the activity's views by initEditor and fed by
 * CameraController through setImage and showEditor. Accepting saves the bitmap as a JPEG in
 * internal storage and appends the file name to the response's comma-separated list. It then
 * registers the file with the answer fragment, queues an upload, and returns to the quiz through
 * CameraController.closeCamera. quizSession must be set through setQuizSession before any tab is
 * used.
 */
package com.lorretix.cse.arkenstone.safe_beta.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.github.chrisbanes.photoview.PhotoView;
import com.lorretix.cse.arkenstone.safe_beta.prefs.FileUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.quiz.ImageUploadWork;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizLogger;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_beta.quiz.answer.ImageAnswerFragment;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageEditor implements AHBottomNavigation.OnTabSelectedListener {
    public static ImageEditor INSTANCE = new ImageEditor();

    ConstraintLayout imageParent;
    PhotoView imageView;
    AHBottomNavigation editorNavigation;

    /**
     * Only back, rotate and done are added to the navigation; their insertion order fixes the tab
     * positions 0, 1 and 2 that onTabSelected switches on.
     */
    AHBottomNavigationItem backItem, tuneItem, doneItem, filterItem, cropItem, rotateItem;

    Bitmap currentBitmap;
    ArrayList<Bitmap> bitmapHistory;
    /**
     * Supplies the response id for file names and log entries, and receives the saved file name.
     */
    ImageAnswerFragment quizSession;
    int historyIndex;

    private ImageEditor() {} //Singleton

    public void hideEditor() { imageParent.setVisibility(View.GONE); }

    public void initEditor(QuizActivity activity) {
        imageParent = activity.findViewById(R.id.image_preview_parent);
        imageView = activity.findViewById(R.id.image_preview);
        editorNavigation = activity.findViewById(R.id.bottom_image_editor);

        backItem = new AHBottomNavigationItem("Back", R.mipmap.ic_back,
                R.color.colorPrimary);
        cropItem = new AHBottomNavigationItem("Crop", R.mipmap.ic_crop,
                R.color.colorPrimary);
        filterItem = new AHBottomNavigationItem("Change Filter",
                R.mipmap.ic_filter);
        tuneItem = new AHBottomNavigationItem("Tune", R.mipmap.ic_tune);
        doneItem = new AHBottomNavigationItem("Done", R.drawable.ic_done_black_24px,
                R.color.colorPrimary);
        rotateItem = new AHBottomNavigationItem("Rotate", R.drawable.ic_rotate_left_black_24dp);

        editorNavigation.addItem(backItem);
        editorNavigation.addItem(rotateItem);
        editorNavigation.addItem(doneItem);

        editorNavigation.setDefaultBackgroundColor(ContextCompat.getColor(activity,
                R.color.colorPrimary));
        editorNavigation.setAccentColor(Color.parseColor("#FFFFFF"));
        editorNavigation.setInactiveColor(Color.parseColor("#FFFFFF"));
        editorNavigation.setCurrentItem(-1);
        editorNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        editorNavigation.setOnTabSelectedListener(this);
    }

    /**
     * Visibility of the image container is the only record of whether the editor is open;
     * CameraController.closeCamera branches on it.
     */
    public boolean isEditorVisible() {
        return imageParent.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onTabSelected(int position, boolean wasSelected) {
        switch (position) {
            case 0:
                hideEditor();
                CameraController.openCamera();
                break;
            case 1:
                // Turns the stored bitmap and the shown view by 90 degrees together, so the saved
                // image matches what the user sees.
                currentBitmap = SafeCameraController.rotateBitmap(currentBitmap, 90f);
                imageView.setRotationBy(90);
                QuizLogger.log(new QuizLogger.LogEntry("Image rotated", QuizLogger.LogEntry.Severity.INFO));
                break;
            case 2:
                String timestamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();
                // The name joins quiz id, cached username and response id with underscores, then
                // the seconds timestamp with no separator. For example, quiz "Q1", user "u",
                // response 7 and timestamp 1234 give "Q1_u_71234.jpg".
                String fname = QuizState.getQuizId() + "_" + PrefsManager.getCachedUsername() + "_" + INSTANCE.quizSession.getResponse().getId() + timestamp + ".jpg";
                File file = FileUtils.getInternalFile(fname);
                try {
                    Log.d("Exist" , String.valueOf(file.exists()));
                    if(file.exists()){
                        Log.d("Deleted" , Boolean.valueOf(file.delete()).toString());
                    }
                    file.createNewFile();
                    FileOutputStream ostream = new FileOutputStream(file);
                    try {
                        // JPEG at quality 100; a false return is turned into an IOException so the
                        // catch below handles it like a write error.
                        if (!currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream)) {
                            throw new IOException("Bitmap compression failed");
                        }

                        ostream.flush();
                    } finally {
                        ostream.close();
                    }

                } catch (Exception e) {
                    Logger.logDebug(Logger.getCallerLocation(), e.getMessage());
                    Log.d("Imagesaveerror", e.toString());
                    // On a failed save the editor stays open and the response, fragment and upload
                    // queue are left unchanged.
                    break;
                }
                String responseFileList = quizSession.getResponse().getResponse();
                String newList;

                // Builds the comma-separated list, adding a comma only when earlier files exist,
                // e.g. "a.jpg" plus "b.jpg" gives "a.jpg,b.jpg".
                if (responseFileList.equals("")) {
                    newList = fname;
                } else {
                    newList = responseFileList + "," + fname;
                }

                quizSession.getResponse().submitResponse(newList);
                quizSession.addImage(fname);
                // The upload is queued only after the image was saved; a failed save leaves this case above.
                ImageUploadWork.enqueueUpload(editorNavigation.getContext(), fname, QuizState.getQuizId(), PrefsManager.getUsername());
                // The editor must be hidden before closeCamera, which would otherwise treat the
                // call as a back step and reopen the camera.
                hideEditor();
                CameraController.closeCamera();
                QuizLogger.log(new QuizLogger.LogEntry("QID="+INSTANCE.quizSession.getResponse().getId()+"Img="+fname, QuizLogger.LogEntry.Severity.INFO, QuizLogger.LogEntry.EventType.IMGCAP));
                break;
        }

        return false;
    }

    /**
     * Works on a mutable copy of the bitmap, starts a new history holding just that copy, and
     * resets the view rotation left from the previous picture.
     */
    public void setImage(Bitmap imageBitmap) {
        Bitmap mutableBitmap = imageBitmap.copy(imageBitmap.getConfig(), true);
        bitmapHistory = new ArrayList<>();
        imageView.setRotation(0);
        imageView.setImageBitmap(mutableBitmap);
        currentBitmap = mutableBitmap;

        bitmapHistory.add(currentBitmap);
        historyIndex = 0;
    }

    public void setQuizSession(ImageAnswerFragment imageAnswerFragment) {
        quizSession = imageAnswerFragment;
    }

    public void showEditor() {
        imageParent.setVisibility(View.VISIBLE);
    }
}
