// Stand-in for AndroidCharts (im.dacer:AndroidCharts, not served by any registry): a pie chart view
// that draws the slices it is given clockwise from the top, each in its own colour, the selected one
// pushed out from the centre. A tap selects the slice under it (-1 outside the pie) and reports it.
package im.dacer.androidcharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class PieView extends View {
    private static final int[] COLORS = {
            Color.rgb(0x33, 0xB5, 0xE5), Color.rgb(0xFF, 0x44, 0x44), Color.rgb(0x99, 0xCC, 0x00),
            Color.rgb(0xFF, 0xBB, 0x33), Color.rgb(0xAA, 0x66, 0xCC), Color.rgb(0x00, 0x99, 0x88)};

    public interface OnPieClickListener {
        void onPieClick(int position);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ArrayList<PieHelper> slices = new ArrayList<>();
    private OnPieClickListener listener;
    private int selected = -1;

    public PieView(Context context) {
        super(context);
    }

    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDate(ArrayList<PieHelper> slices) {
        this.slices = slices;
        selected = -1;
        invalidate();
    }

    public void setOnPieClickListener(OnPieClickListener listener) {
        this.listener = listener;
    }

    public void selectedPie(int position) {
        selected = position;
        invalidate();
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f * 0.9f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        float start = -90;
        for (int i = 0; i < slices.size(); i++) {
            float sweep = slices.get(i).getSweep();
            float dx = 0, dy = 0;
            if (i == selected) {
                double middle = Math.toRadians(start + sweep / 2);
                dx = (float) Math.cos(middle) * r * 0.08f;
                dy = (float) Math.sin(middle) * r * 0.08f;
            }
            oval.set(cx - r * 0.9f + dx, cy - r * 0.9f + dy, cx + r * 0.9f + dx, cy + r * 0.9f + dy);
            paint.setColor(COLORS[i % COLORS.length]);
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX() - getWidth() / 2f, y = event.getY() - getHeight() / 2f;
            int position = -1;
            if (Math.hypot(x, y) <= radius()) {
                // Angle clockwise from the top, as the slices are laid out.
                double angle = (Math.toDegrees(Math.atan2(y, x)) + 90 + 360) % 360;
                float end = 0;
                for (int i = 0; i < slices.size(); i++) {
                    end += slices.get(i).getSweep();
                    if (angle < end) {
                        position = i;
                        break;
                    }
                }
            }
            selectedPie(position);
            if (listener != null) {
                listener.onPieClick(position);
            }
        }
        return true;
    }
}
