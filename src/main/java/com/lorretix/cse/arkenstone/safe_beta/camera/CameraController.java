/*
 * Wires the CameraView preview into the quiz screen and moves the user between quiz, live camera
 * and image editor. setUpCamera must run first: it requires a back camera, binds the static views,
 * and registers the flip, capture and picture listeners. A captured JPEG is written to a temporary
 * internal file and decoded at reduced size. The result goes to ImageEditor, and the preview
 * closes. openCamera and closeCamera toggle visibility of the quiz layout, bottom navigation and
 * preview, and log events tagged with the response id of the editor's current quiz session.
 */
package com.lorretix.cse.arkenstone.safe_beta.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.lorretix.cse.arkenstone.safe_beta.prefs.FileUtils;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizFloatingMenu;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizLogger;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_v2.R;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

// Handles camera related logic.
public class CameraController {

    /**
     * Set true by openCamera and false by closeCamera; a captured picture moves to the editor
     * without changing it.
     */
    private static boolean cameraOpen = false;
    /**
     * Becomes true only at the end of a setUpCamera that found a back camera.
     */
    private static boolean cameraReady = false;

    private static ConstraintLayout cameraParent;
    private static CameraView cameraView;
    private static Button captureButton;
    private static Button flipButton;

    private static LinearLayout quizLayout;
    private static AHBottomNavigation bottomNavigation;

    /**
     * Opens the first legacy camera to read its focus, scene and white-balance support into a
     * message buffer, then releases it. The camera is released on the exception path too. This
     * returns true on every path, so problems surface only as a log line and a toast.
     */
    private static boolean checkCameraFeatures() {
        Camera camera = null;
        String buffer = "";
        try {
            camera = Camera.open();

            Camera.Parameters params = camera.getParameters();

            if(params.getMaxNumFocusAreas()==0){
                buffer +="No touch to focus";
            }
            List supportedFlashModes=params.getSupportedFocusModes();

            if(!(supportedFlashModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                    || supportedFlashModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))){
                buffer +="No Auto Focus";
            }

            List supportedSceneModes=params.getSupportedSceneModes();
            if(!(supportedSceneModes.contains(Camera.Parameters.SCENE_MODE_AUTO)))
                buffer +="\nNo Auto Scene Mode";

            List supportedWhiteBalModes=params.getSupportedWhiteBalance();
            if(!(supportedWhiteBalModes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)))
                buffer +="\nNo Auto White Balance";

            camera.release();
        } catch (Exception e) {
            if (camera != null)
                camera.release();
            Log.d("CameraFeature" , e.toString());
            Toast.makeText(QuizState.getQuizActivity(), "Exception when checking camera features", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Checks every camera the legacy API reports and returns true if any of them faces back.
     */
    private static boolean hasBackCamera() {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();

        boolean hasBack = false;
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                hasBack = true;
            }
        }

        return hasBack;
    }

    /**
     * Acts as a back step: while the editor is showing, it hides the editor and reopens the live
     * preview instead of returning to the quiz. The log entry dereferences ImageEditor's
     * quizSession, so setQuizSession must have been called first.
     */
    public static void closeCamera() {
        if (ImageEditor.INSTANCE.isEditorVisible()) {
            ImageEditor.INSTANCE.hideEditor();
            openCamera();
        } else {
            cameraParent.setVisibility(View.GONE);
            quizLayout.setVisibility(View.VISIBLE);
            bottomNavigation.setVisibility(View.VISIBLE);
            QuizFloatingMenu.INSTANCE.hideMenu();
            cameraOpen = false;
            cameraView.close();
            QuizLogger.log(new QuizLogger.LogEntry("QID="+ImageEditor.INSTANCE.quizSession.getResponse().getId(),
                    QuizLogger.LogEntry.Severity.INFO, QuizLogger.LogEntry.EventType.CLOSECAM));
        }
    }

    /**
     * Decodes in two passes. The first reads only the dimensions; the second decodes with a
     * power-of-two sample size so the longer side lands near 1000. For example, a 4000x3000 image
     * gives log(0.25)/log(0.5) = 2, so the scale is 4 and the bitmap is 1000x750. A 1500-wide
     * image rounds 0.585 to 1, giving a scale of 2. On IOException it returns null.
     */
    public static Bitmap decodeScaledBitmap(File file) {
        final int REQUIRED_SIZE = 1000;
        Bitmap b = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream stream = new FileInputStream(file);
            BitmapFactory.decodeStream(stream, null, o);
            stream.close();
            int height = o.outHeight;
            int width = o.outWidth;
            int scale = 1;
            // Images with both sides at or below 1000 keep scale 1 and decode at full size.
            if (height > REQUIRED_SIZE || width > REQUIRED_SIZE) {
                scale = (int)Math.pow(2, (int) Math.round(Math.log(REQUIRED_SIZE /
                        (double) Math.max(height, width)) / Math.log(0.5)));
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            stream = new FileInputStream(file);
            b = BitmapFactory.decodeStream(stream, null, o2);
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return b;
    }

    public static boolean isCameraOpen() {
        return cameraOpen;
    }

    public static boolean isCameraReady() {
        return cameraReady;
    }

    /**
     * Depends on the views bound in setUpCamera, so it must not run before setUpCamera has passed
     * its back-camera check.
     */
    public static void openCamera() {
        quizLayout.setVisibility(View.GONE);
        QuizFloatingMenu.INSTANCE.closeMenu();

        bottomNavigation.setVisibility(View.GONE);
        cameraParent.setVisibility(View.VISIBLE);
        // The preview's first child is hidden again after a capture, so it is made visible on
        // every open.
        cameraParent.getChildAt(0).setVisibility(View.VISIBLE);
        cameraOpen = true;
        cameraView.open();
        QuizLogger.log(new QuizLogger.LogEntry("QID="+ImageEditor.INSTANCE.quizSession.getResponse().getId(), QuizLogger.LogEntry.Severity.INFO, QuizLogger.LogEntry.EventType.OPENCAM));
    }

    /**
     * Returns false without binding any view when no back camera exists, which leaves every static
     * view reference null.
     */
    public static boolean setUpCamera(final QuizActivity activity) {
        boolean back = hasBackCamera();
        if (!back) {
            return false;
        }
        // The editor's views must exist before the picture listener below can hand it a bitmap.
        ImageEditor.INSTANCE.initEditor(activity);

        quizLayout = activity.findViewById(R.id.quiz_ui);
        bottomNavigation = activity.findViewById(R.id.bottom_navigation);
        cameraParent = activity.findViewById(R.id.camera_preview_parent);
        cameraView = activity.findViewById(R.id.camera_preview);
        cameraView.setFacing(Facing.BACK);
        captureButton = activity.findViewById(R.id.button_capture_image);

        flipButton = activity.findViewById(R.id.button_flip);

        flipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cameraView.getFacing() == Facing.BACK) {
                    cameraView.setFacing(Facing.FRONT);
                } else {
                    cameraView.setFacing(Facing.BACK);
                }
            }
        });

        // A failing takePicture is logged as IMGFAILED and shown in a toast instead of propagating
        // out of the click handler.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    cameraView.takePicture();
                }
                catch (Exception exception){
                    QuizLogger.log(new QuizLogger.LogEntry("QID="+ImageEditor.INSTANCE.quizSession.getResponse().getId(), QuizLogger.LogEntry.Severity.INFO, QuizLogger.LogEntry.EventType.IMGFAILED));
                    Toast.makeText(activity, "Open camera failed", Toast.LENGTH_LONG).show();
                    Log.d("CapturingExp:" , exception.toString());
                    exception.printStackTrace();
                }
            }
        });
        cameraView.setPlaySounds(false);
        cameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(PictureResult result) {
                // The same temporary file is deleted and rewritten on each capture, so only the
                // latest picture is kept there.
                byte[] jpeg = result.getData();
                // Temporary file for the captured image
                File file = FileUtils.getInternalFile("tempImage.jpg");

                try {
                    if(file.exists()){
                        file.delete();
                    }
                    file.createNewFile();
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        fileOutputStream.write(jpeg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Bitmap bitmap = decodeScaledBitmap(file);
                ImageEditor.INSTANCE.setImage(bitmap);
                cameraParent.setVisibility(View.GONE);
                cameraParent.getChildAt(0).setVisibility(View.GONE);
                // The preview closes here, but cameraOpen stays true because the user is still
                // inside the camera flow while in the editor.
                cameraView.close();
                ImageEditor.INSTANCE.showEditor();
            }
        });

        boolean featureChecked = checkCameraFeatures();
        if (!featureChecked) {
            return false;
        }

        cameraReady = true;

        return true;
    }
}
