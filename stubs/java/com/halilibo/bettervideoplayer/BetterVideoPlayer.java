// Stand-in for BetterVideoPlayer (com.halilibo.bettervideoplayer, not served by any registry): a view
// around android.widget.VideoView with a MediaController for its controls. It plays the source it is
// given (at once when auto-play is on), hides the controls on play when asked, and with swipe
// gestures on, a horizontal swipe seeks and a vertical one sets the window's brightness.
package com.halilibo.bettervideoplayer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class BetterVideoPlayer extends FrameLayout {
    private final VideoView videoView;
    private final MediaController controller;
    private boolean autoPlay;
    private boolean hideControlsOnPlay;
    private Window window;
    private GestureDetector gestureDetector;

    public BetterVideoPlayer(Context context) {
        this(context, null);
    }

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controller = new MediaController(context);
        controller.setAnchorView(this);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(mp -> {
            if (autoPlay) {
                start();
            }
        });
    }

    public void setSource(Uri source) {
        videoView.setVideoURI(source);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setHideControlsOnPlay(boolean hideControlsOnPlay) {
        this.hideControlsOnPlay = hideControlsOnPlay;
    }

    private void start() {
        videoView.start();
        if (hideControlsOnPlay) {
            controller.hide();
        }
    }

    public void pause() {
        videoView.pause();
    }

    public void release() {
        videoView.stopPlayback();
    }

    public void enableSwipeGestures(Window window) {
        this.window = window;
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    // A full-width swipe moves by a minute.
                    int by = (int) (-distanceX / getWidth() * 60000);
                    videoView.seekTo(Math.max(0, Math.min(videoView.getDuration(), videoView.getCurrentPosition() + by)));
                } else {
                    WindowManager.LayoutParams lp = BetterVideoPlayer.this.window.getAttributes();
                    float current = lp.screenBrightness < 0 ? 0.5f : lp.screenBrightness;
                    lp.screenBrightness = Math.max(0.01f, Math.min(1f, current + distanceY / getHeight()));
                    BetterVideoPlayer.this.window.setAttributes(lp);
                }
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event) || gestureDetector != null;
    }
}
