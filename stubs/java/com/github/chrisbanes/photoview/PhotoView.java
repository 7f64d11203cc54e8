// Stand-in for PhotoView (com.github.chrisbanes:PhotoView 2.x, not served by any registry): an
// ImageView that shows the image it is given and can be turned by a number of degrees.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRotationBy(float rotationDegree) {
        setRotation((getRotation() + rotationDegree) % 360);
    }
}
