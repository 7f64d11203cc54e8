package com.lorretix.cse.arkenstone.safe_beta.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.github.chrisbanes.photoview.PhotoView;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Shows the captured image with a bottom bar of Back, Rotate and Done. It reports the user's
 * choice to SafeCameraController through onSaveResult.
 */
public class ImagePreviewController implements AHBottomNavigation.OnTabSelectedListener{

    ConstraintLayout container;
    Activity activity;
    SafeCameraController controller;
    public PhotoView photoView;
    AHBottomNavigation bottomNav;
    AHBottomNavigationItem backItem, cropItem, filterItem, tuneItem, rotateItem, doneItem;
    String imagePath;
    Boolean mirrored;
    Bitmap currentBitmap;
    float rotation = 0;

    ArrayList<Bitmap> bitmaps;
    int index;

    public ImagePreviewController(Activity activity,SafeCameraController controller) {
        this.activity = activity;
        this.controller = controller;
        this.mirrored  = false;


    }

    //method name : public boolean onTabSelected(int position, boolean wasSelected)
    //Input : integer and boolean
    //output : always false
    //function : it handles the items of the bottom navigation bar of the image preview.
    //a switch to identify the input.
    @Override
    public boolean onTabSelected(int position, boolean wasSelected) {
        switch (position) {
            case 4:
                // The index is used modulo the list size, and setImage must have run first or
                // bitmaps is null.
                index = (index + 1) % bitmaps.size();
                currentBitmap = bitmaps.get(index);
                photoView.setImageBitmap(currentBitmap);
                break;
            case 2:
                // This local shadows the field. The file below uses this.imagePath, the path set
                // by setImagePath.
                String imagePath = Long.valueOf(System.currentTimeMillis()/1000).toString();
                File file = new File(this.imagePath);
                Log.d("Exist",String.valueOf(file.exists()));
                try {
                    // Any earlier file at the path is removed first, so the new JPEG replaces it.
                    if(file.exists()) {
                        Log.d("Deleted", Boolean.valueOf(file.delete()).toString());
                    }


                    file.createNewFile();

                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        // The saved bitmap is the one displayed, rotated by the accumulated angle.
                        // Mirroring is only a view scale and is not written.
                        Bitmap bmp = SafeCameraController.rotateBitmap(((BitmapDrawable)photoView.getDrawable()).getBitmap(),rotation);
                        bmp.compress(Bitmap.CompressFormat.JPEG,100,fos);
                        fos.flush();
                    }
                    // On success the controller is notified before the preview hides. On any
                    // exception it receives false and reopens the camera.
                    controller.onSaveResult(true);

                } catch (Exception e) {
                    controller.onSaveResult(false);
                    Logger.logDebug(Logger.getCallerLocation(), e.getMessage());
                    Log.d("Imagesaveerror", e.toString());
                }
                hide();

                break;
            case 0:

                // Back hides the preview and reports false, which makes the controller restart the
                // camera.
                hide();
                controller.onSaveResult(false);

                break;

            case 1:

                // The view is rotated for display, and the same 90 degrees is added to the angle
                // applied at save time.
                photoView.setRotationBy(90);
                rotation += 90;
                break;
        }
        // Returning false means the bar does not keep the tapped tab selected, so the same action
        // can be tapped again.
        return false;
    }

    //method name : public Boolean isMirrored()
    //Input : none
    //output : returns a boolean
    //function : returns whether the preview image is shown mirrored (taken with the front camera)

    public Boolean isMirrored()
    {
        return this.mirrored;
    }

    //method name : public void hide()
    //Input : none
    //output : none
    //function : this function sets the visibility of container to gone.

    public void hide(){
        container.setVisibility(View.GONE);
    }

    //method name : public void setupViews()
    //Input : none
    //output : none
    //function : this function finds the views of the image preview and sets up its bottom navigation bar.

    public void setupViews()
    {
        container = activity.findViewById(R.id.image_preview_parent);
        photoView = activity.findViewById(R.id.image_preview);
        bottomNav = activity.findViewById(R.id.bottom_image_editor);
        // The tab positions follow the order of addItem calls: Back at 0, Rotate at 1, Done at 2.
        // onTabSelected depends on that order.
        backItem = new AHBottomNavigationItem("Back", R.mipmap.ic_back, R.color.colorPrimary);
        cropItem = new AHBottomNavigationItem("Crop",R.mipmap.ic_crop, R.color.colorPrimary);
        filterItem  = new AHBottomNavigationItem("Change Filter",R.mipmap.ic_filter);
        tuneItem = new AHBottomNavigationItem("Tune",R.mipmap.ic_tune);
        doneItem = new AHBottomNavigationItem("Done", R.drawable.ic_done_black_24px, R.color.colorPrimary);
        rotateItem = new AHBottomNavigationItem("Rotate",R.drawable.ic_rotate_left_black_24dp);

        bottomNav.addItem(backItem);
        bottomNav.addItem(rotateItem);
        bottomNav.addItem(doneItem);
        bottomNav.setDefaultBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        bottomNav.setAccentColor(Color.parseColor("#FFFFFF"));
        bottomNav.setInactiveColor(Color.parseColor("#FFFFFF"));
        // An index of -1 starts the bar with no tab highlighted.
        bottomNav.setCurrentItem(-1);
        bottomNav.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        bottomNav.setOnTabSelectedListener(this);
    }

    //method name : public boolean isVisible()
    //Input : none
    //output : returns true if visible false otherwise
    //function : returns true if visible false otherwise

    public boolean isVisible()
    {
        return container.getVisibility() == View.VISIBLE;
    }


    public void setRotationDegrees(float rotationDegrees)
    {
        this.rotation = rotationDegrees;
    }


    public void setImage(Bitmap bitmap)
    {
        // Mirroring is done with a negative X scale on the view, so the bitmap pixels stay
        // unmirrored.
        if(isMirrored())
            photoView.setScaleX(-1);
        else
            photoView.setScaleX(1);

        // A mutable copy is shown and stored, so later edits do not touch the caller's bitmap.
        Bitmap image = bitmap.copy(bitmap.getConfig(), true);
        // The list and the index reset with each new image.
        bitmaps = new ArrayList<>();
        photoView.setImageBitmap(image);
        currentBitmap = image;
        bitmaps.add(image);
        index  = 0;

    }

    public void setImagePath(String path)
    {
        this.imagePath = path;
    }

    public void setMirrored(boolean val)
    {
        this.mirrored = val;
    }

    //method name : public void show()
    //Input : none
    //output : none
    //function : makes the image preview visible.

    public void show()
    {
        container.setVisibility(View.VISIBLE);
    }
}
