// Stand-in for the BarChart library's model (me.ithebk.barchart), written for this app:
// one bar's value, text and colour.
package me.ithebk.barchart;

public class BarChartModel {

    private int barValue;
    private String barText;
    private int barColor;

    public int getBarValue() {
        return barValue;
    }

    public void setBarValue(int barValue) {
        this.barValue = barValue;
    }

    public String getBarText() {
        return barText;
    }

    public void setBarText(String barText) {
        this.barText = barText;
    }

    public int getBarColor() {
        return barColor;
    }

    public void setBarColor(int barColor) {
        this.barColor = barColor;
    }

}
