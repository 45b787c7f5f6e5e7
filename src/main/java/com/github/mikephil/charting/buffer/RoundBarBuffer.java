/*
 * Turns RoundBarEntry lists into flat bar rectangles, four floats per bar running from the entry's
 * minimum to its maximum, after the renderer has set phases, bar space and data set index.
 */
package com.github.mikephil.charting.buffer;

import com.github.mikephil.charting.data.RoundBarEntry;

import java.util.List;

public class RoundBarBuffer extends BarBuffer {

    public RoundBarBuffer(int size, float groupSpace, int dataSetCount, boolean containsStacks) {
        super(size, groupSpace, dataSetCount, containsStacks);
    }

    @Override
    public void feed(List entries) {

        // A fractional phaseX drops trailing bars: 10 entries at phaseX 0.45 give size 4.5, so
        // only indices 0 to 4 are fed.
        float size = entries.size() * this.phaseX;
        float barWidthHalf = 0.5F;
        for (int i = 0; (float) i < size; ++i) {
            RoundBarEntry e = (RoundBarEntry) entries.get(i);
            float x = (float) e.getXIndex() + (float) i * ((float) this.mDataSetCount - 1.0F) + (float) this.mDataSetIndex + this.mGroupSpace * (float) i + this.mGroupSpace / 2.0F;
            float valMax = e.getVal();
            float valMin = e.getValMin();
            float left = x - barWidthHalf + this.mBarSpace / 2.0F;
            float right = x + barWidthHalf - this.mBarSpace / 2.0F;
            // Only the end away from zero grows with phaseY: the maximum when it is positive,
            // otherwise the minimum.
            if (valMax > 0.0F) {
                valMax *= this.phaseY;
            } else {
                valMin *= this.phaseY;
            }

            this.addBar(left, valMax, right, valMin);
        }

        this.reset();
    }
}
