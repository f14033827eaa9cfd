// Stand-in for the BarChart view (me.ithebk.barchart), written for this app: horizontal bars
// stacked in a column, each as long as its value against the chart's max value.
package me.ithebk.barchart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per bar: a bar in the model's colour, value/max of the row's width, then the model's
 * text.
 */
public class BarChart extends LinearLayout {

    private final List<BarChartModel> bars = new ArrayList<>();
    private int barMaxValue;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * The value of a bar that fills its row. Bars already added are redrawn against it.
     */
    public void setBarMaxValue(int barMaxValue) {
        this.barMaxValue = barMaxValue;
        showBars();
    }

    public void addBar(List<BarChartModel> barChartModels) {
        bars.addAll(barChartModels);
        showBars();
    }

    private void showBars() {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        int barHeight = Math.round(12 * density);
        int gap = Math.round(4 * density);
        for (BarChartModel model : bars) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);

            // Bar and its remainder share the row's width in the ratio value : (max - value).
            LinearLayout track = new LinearLayout(getContext());
            track.setOrientation(HORIZONTAL);
            float value = Math.max(0, Math.min(model.getBarValue(), barMaxValue));
            View bar = new View(getContext());
            bar.setBackgroundColor(model.getBarColor());
            track.addView(bar, new LayoutParams(0, barHeight, value));
            track.addView(new View(getContext()), new LayoutParams(0, barHeight,
                    barMaxValue > 0 ? barMaxValue - value : 1));
            row.addView(track, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

            TextView text = new TextView(getContext());
            text.setText(model.getBarText());
            text.setPadding(gap, 0, 0, 0);
            row.addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0, gap / 2, 0, gap / 2);
            addView(row, rowParams);
        }
    }

}
