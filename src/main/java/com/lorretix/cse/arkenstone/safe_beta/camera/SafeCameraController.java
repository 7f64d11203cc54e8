package com.lorretix.cse.arkenstone.safe_beta.camera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lorretix.cse.arkenstone.safe_v2.R;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Listens for the camera's picture result and handles the capture and flip buttons. It hands each
 * decoded photo to ImagePreviewController and reports failures through ResultCallback.
 */
public class SafeCameraController extends CameraListener implements View.OnClickListener{

    Activity activity;
    ImagePreviewController imagePreview;
    CameraView cameraView;
    Button captureButton, flipButton;
    ResultCallback callback;
    ConstraintLayout cameraContainer;
    String studentId;
    /**
     * Both assignments in finishCapture set this to false, so after that path it is always false.
     */
    private boolean callbackPending = true;

    //method name : public SafeCameraController(Activity activity,ResultCallback callback)
    //Input : activity , callback
    //function : constructor, initializing the fields of the class.
    public SafeCameraController(Activity activity, ResultCallback callback){
        this.activity = activity;
        this.callback = callback;

        // The layout must already be inflated, because every view here comes from the activity. A
        // missing id leaves the field null, and later calls then fail.
        cameraContainer = activity.findViewById(R.id.parent_safe_camera);
        cameraView = this.activity.findViewById(R.id.safe_camera_preview);
        captureButton = this.activity.findViewById(R.id.button_capture_image);
        flipButton = this.activity.findViewById(R.id.button_flip);

        // The preview is built and set up here, before any capture. isVisible and setImage depend
        // on the views that setupViews finds.
        imagePreview = new ImagePreviewController(activity,this);
        imagePreview.setupViews();
    }

    //method name : private boolean checkCameraFeatures()
    //Input : none
    //function : it checks required features of the camera and shows the missing ones if the check fails.
    //always returns true.
    private boolean checkCameraFeatures() {
        // Messages are appended with no separator before the first two, so both focus messages can
        // run together on one line.
        String text = "";
        Camera camera = null;
        try {
            // Camera.open() opens the first back-facing camera. On a device without one it returns
            // null, and the null dereference below lands in the catch.
            camera = Camera.open();
            Camera.Parameters params = camera.getParameters();

            if (params.getMaxNumFocusAreas() == 0) {
                text += "No touch to focus";
            }

            List<String> supportedFocusModes = params.getSupportedFocusModes();
            if (!supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                    && !supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)
                    ) {
                text += "No Auto Focus";
            }

            if (!params.getSupportedSceneModes().contains(
                    Camera.Parameters.SCENE_MODE_AUTO)) {
                text += "\nNo Auto Scene Mode";
            }

            if (!params.getSupportedWhiteBalance().contains(
                    Camera.Parameters.WHITE_BALANCE_AUTO)) {
                text += "\nNo Auto White Balance";
            }

            // The camera is released on success and in the catch, so the device is not left locked
            // for the camera view that opens next.
            camera.release();
        } catch (Exception ex) {
            if (camera != null) {
                camera.release();
            }
            Log.d("CameraFeature", ex.toString());
            // The toast only appears when an exception occurs, and it shows whatever text had
            // built up before the failure. Missing features alone show nothing.
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
        // Because this is always true, the feature check in startCamera never throws.
        return true;
    }

    //method name : private static boolean hasBackCamera()
    //Input : none
    //function : returns true if device has a back facing camera.
    private static boolean hasBackCamera() {
        int cameraCount = 0;
        boolean hasCam = false;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();

        // The loop does not stop at the first match, so it always queries every camera index.
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                hasCam = true;
            }
        }
        return hasCam;
    }

    //method name : public static Bitmap decodeSampledBitmap(byte[] data)
    //Input : a byte array representing a bitmap
    //output : return a decoded bitmap with appropriate scaling
    //function : takes a byte array as input and converts it to a valid Bitmap to be used as an Image
    public static Bitmap decodeSampledBitmap(byte[] data) {

        Bitmap bitmap = null;
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        try{
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With only bounds decoding, just outWidth and outHeight are filled in and no pixel
            // memory is used. The stream is then recreated for the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream,null,options);
            inputStream.close();

            float MAX_MEM_USAGE = 1000f;
            int scaleFactor = 1;
            // The limit applies to the longer side in pixels, not to bytes. Images of 1000 px or
            // less on both sides decode at full size.
            if(options.outHeight > MAX_MEM_USAGE || options.outWidth > MAX_MEM_USAGE) {
                // power of two closest to the ratio between the larger side and the limit
                scaleFactor = (int) Math.pow(2, (int) Math.round(Math.log((MAX_MEM_USAGE / (double) Math.max(options.outHeight, options.outWidth))) / Math.log(0.5)));
            }

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = scaleFactor;
            inputStream = new ByteArrayInputStream(data);
            bitmap = BitmapFactory.decodeStream(inputStream,null,options2);
            inputStream.close();
        }
        catch(IOException ie){
            ie.printStackTrace();
        }

        // This is null when the bytes cannot be decoded or an IOException occurs. Callers must
        // check for null.
        return bitmap;
    }

    //method name : public static Bitmap rotateBitmap(Bitmap source, float angle)
    //Input : input bitmap and angle
    //output : return bitmap rotated by provided angle
    //function : takes a bitmap and angle as input and return a bitmap rotated by provided angle
    public static Bitmap rotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The rotation pivots about the origin, and createBitmap re-bounds the output. A 90 or 270
        // degree turn swaps width and height. Filtering is on for smoother results.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    //method name  : public void onPictureTaken(byte[] data)
    //input : image taken by camera in form of byte array
    //output : none
    //function : after an image is taken by camera this function decodes it, corrects its rotation
    //and shows a preview of the image to the user to get user confirmation on it.
    //on errors the result is reported to the callback and the camera is closed.
    @Override
    public void onPictureTaken(PictureResult pictureResult){
        byte[] data = pictureResult.getData();
        try {
            //Decoding ByteArray to Bitmap
            Bitmap bmp = decodeSampledBitmap(data);

            // Undecodable data is reported through the catch with the message "Bitmap null".
            if(bmp == null)
                throw new Exception("Bitmap null");

            //Correcting rotation of image
            ByteArrayInputStream stream = new ByteArrayInputStream(data);

            // The ExifInterface(InputStream) constructor needs API 24. Below that, no rotation is
            // applied and the preview keeps its previous rotation value.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                ExifInterface exifInterface = new ExifInterface(stream);
                int result = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
                float rotate = 0;
                // Determine the orientation and the amount of rotation needed
                switch(result)  {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                }
                if (rotate != 0)
                    bmp = rotateBitmap(bmp,rotate);
                // The preview records the angle already applied. ImagePreviewController rotates by
                // this stored value again when it saves.
                imagePreview.setRotationDegrees(rotate);
            }


            // Front-camera shots are shown mirrored, so the preview matches what the user saw.
            if(cameraView.getFacing() == Facing.FRONT)
                imagePreview.setMirrored(true);
            else
                imagePreview.setMirrored(false);


            if(bmp == null)
                throw new Exception("Error while Processing Image");
            else {
                imagePreview.setImage(bmp);
                imagePreview.show();
                // The camera preview is hidden while the still image is shown. finishCapture
                // brings it back when the preview is dismissed.
                setPreviewVisible(false);
            }
        }
        catch(Exception e){
            e.printStackTrace();
            callback.showResult(false, e.getMessage());
            // On failure, the camera is closed as well as reported, and the preview is left
            // unchanged.
            setPreviewVisible(false);

        }
    }


    //method name : public boolean finishCapture()
    //Input : none
    //output : true if something was closed otherwise false
    //function : If the image preview is showing, it is hidden and the camera is opened again.
    //Otherwise, if the camera is active, it is closed, the callback is told that no image
    //was captured and a failed attendance status is stored.

    public boolean finishCapture()
    {
        // The preview check comes first, so "back" while reviewing a photo returns to the camera
        // instead of ending the capture.
        if(imagePreview.isVisible()){
            imagePreview.hide();
            setPreviewVisible(true);
            return true;
        }

        if(cameraActive){
            setPreviewVisible(false);
            System.out.println("callback called\n");
            callbackPending = false;
            System.out.println("back in " + callbackPending);
            // Closing the camera here counts as a failed attendance. The callback is told, and the
            // status is persisted as false.
            callback.showResult(false, "No Image Captured. Attendance Failed.");
            callback.setAttendanceState(false);
            callbackPending = false;


            saveAttendanceStatus(false);
            return true;
        }
        return false;
    }

    //method name : public void capturePhoto()
    //Input : none
    //output : none
    //function : captures the image from the camera.
    //after that the onPictureTaken callback function is called.

    public void capturePhoto(){
        try {
            // A failure to trigger capture is only reported, and the camera stays open.
            cameraView.takePicture();
        }
        catch (Exception e){
            callback.showResult(false, "Error while Capturing Image");
        }
    }

    //method name : public void toggleFacing()
    //Input : none
    //output : none
    //function : this functions call is responsible for switching between forward and back camera of the phone.

    public void toggleFacing()
    {
        if(cameraView.getFacing() == Facing.BACK)
            cameraView.setFacing(Facing.FRONT);
        else
            cameraView.setFacing(Facing.BACK);
    }

    //method name : public void onClick(View v)
    //Input : view
    //output : none
    //function : This function lets the system integrate onclick with buttons.
    // It calls capturePhoto and toggle facing function on click of buttons.

    @Override
    public void onClick(View v) {
        // Only the capture and flip buttons are registered with this listener. Any other id is
        // ignored.
        switch (v.getId())
        {
            //Takes Photo
            case R.id.button_capture_image:
                capturePhoto();
                break;
            //Toggle Facing
            case R.id.button_flip:
                toggleFacing();
                break;
        }
    }

    //method name : public boolean hasFrontCamera()
    //Input : none
    //output : true if front camera is available
    //function : This returns if front camera is available

    public boolean hasFrontCamera()
    {
        int cameraCount = 0;
        boolean hasCam = false;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();

        for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
            Camera.getCameraInfo( camIdx, cameraInfo );
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ){
                hasCam = true;
            }
        }
        return hasCam;
    }

    //method name : public void onSaveResult(boolean taskSuccessful)
    //Input : boolean taskSuccessful
    //output : none
    //function : This function is invoked when the onSave preview returns the results.
    //          It is passed boolean indicating success or failure.
    //          If it is success it proceeds else restarts the camera with studentId

    public void onSaveResult(boolean taskSuccessful)
    {
        // A rejected or failed save reopens the camera for the same student, so the user can
        // retake the photo.
        if(!taskSuccessful){
            startCamera(studentId);
        }
        else{
            // The success flag is persisted before the callback, so code run by showResult sees
            // the stored status.
            saveAttendanceStatus(true);
            callback.showResult(true, "");
        }
    }
    //method name : public void hideFlipButton()
    //Input : none
    //output : none
    //function : hide flip button
    public void hideFlipButton()
    {
        flipButton.setVisibility(View.GONE);
    }

    void saveAttendanceStatus(boolean attendance) {

        // "application" / "ATTENDANCE_STATUS" is shared state. Other readers must use the same
        // file and key. apply() writes asynchronously.
        SharedPreferences pref = activity.getSharedPreferences("application", Context.MODE_PRIVATE);
        SharedPreferences.Editor loginEditor = pref.edit();

        loginEditor.putBoolean("ATTENDANCE_STATUS", attendance);
        loginEditor.apply();
    }

    //method name : public void setPreviewVisible(boolean visible)
    //Input : boolean visible
    //output : none
    //function : This function is used to set visibility of camera preview.
    //          If visible is set to true then camera is started and camera preview is set to visible
    //          otherwise camera is shutdown and the visibility is set to false.

    public void setPreviewVisible(boolean visible)
    {
        // cameraActive mirrors the last requested visibility. finishCapture uses it to decide
        // whether closing counts as a failed attendance.
        cameraActive = visible;
        if(visible)
        {
            cameraContainer.setVisibility(View.VISIBLE);
            // This assumes the container has at least one child.
            cameraContainer.getChildAt(0).setVisibility(View.VISIBLE);
            cameraView.open();
        }
        else{
            cameraContainer.setVisibility(View.GONE);
            cameraContainer.getChildAt(0).setVisibility(View.GONE);
            cameraView.close();
        }
    }

    //method name : public void setFrontCamera(boolean setValue)
    //Input : boolean setValue
    //output : none
    //function : setValue = true would specify to set front camera as default else rear facing camera will be used.


    public void setFrontCamera(boolean setValue)
    {
        if(setValue)
            cameraView.setFacing(Facing.FRONT);
        else
            cameraView.setFacing(Facing.BACK);
    }

    //method name : public void startCamera(String studentId)
    //Input : studentId
    //output : none
    //function : starts the camera and sets callback function for image taken and sets visibility of camera preview.

    public void startCamera(String studentId)
    {
        try {

            // checkCameraFeatures always returns true, so only the back-camera check can abort
            // here.
            if(!checkCameraFeatures())
                throw new Exception("Camera does not support required features");

            if(!hasBackCamera())
                throw new Exception("Camera not found");

            // The callback is notified before listeners are attached and the preview shown, so it
            // runs even if the later steps throw.
            callback.onCameraStarting();

            cameraView.removeCameraListener(this);
            cameraView.addCameraListener(this);
            captureButton.setOnClickListener(this);

            flipButton.setOnClickListener(this);
            // studentId is kept so that onSaveResult can restart the camera for the same student
            // after a failed save.
            this.studentId = studentId;
            setPreviewVisible(true);
            // The student id is used directly as the file path that the preview writes the
            // accepted image to.
            imagePreview.setImagePath(studentId);
        }
        catch(Exception e){
            e.printStackTrace();
            callback.showResult(false,e.getMessage());
            setPreviewVisible(false);
        }
    }

    public boolean enabled = false;
    boolean cameraActive =false;

    public interface ResultCallback{

        //method name :  void showResult(boolean result, String message)
        //Input : result , message
        //output : none
        //function : reports the result of the camera task with a message.
        void showResult(boolean result, String message);
        void onCameraStarting();
        void setAttendanceState(boolean status);
    }

}
