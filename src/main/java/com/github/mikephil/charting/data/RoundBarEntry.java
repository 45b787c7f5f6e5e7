/*
 * Bar entry carrying a minimum and an average next to the inherited maximum value, read by the
 * round bar buffer and renderer.
 */
package com.github.mikephil.charting.data;

public class RoundBarEntry extends BarEntry {
    private float mValMin;
    private float mValAvg;

    public RoundBarEntry(float valMax, float valMin, float valAvg, int xIndex) {
        super(valMax, xIndex);
        this.mValMin = valMin;
        this.mValAvg = valAvg;
    }

    /**
     * Leaves the average at 0, which is why copy assigns it separately after calling this
     * constructor.
     */
    public RoundBarEntry(float valMax, float valMin, int xIndex, Object data) {
        super(valMax, xIndex, data);
        this.mValMin = valMin;
    }

    @Override
    public RoundBarEntry copy() {
        RoundBarEntry copied = new RoundBarEntry(this.getVal(), this.getValMin(), this.getXIndex(), this.getData());
        copied.mValAvg = this.mValAvg;
        return copied;
    }

    public float getValAvg() {
        return this.mValAvg;
    }

    public float getValMin() {
        return this.mValMin;
    }
}
