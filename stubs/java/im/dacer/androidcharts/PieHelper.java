// Stand-in for AndroidCharts (im.dacer:AndroidCharts, not served by any registry): one slice of a
// PieView, given as a percentage of the whole circle.
package im.dacer.androidcharts;

public class PieHelper {
    private final float percent;

    public PieHelper(float percent) {
        this.percent = percent;
    }

    float getSweep() {
        return percent * 360f / 100f;
    }
}
