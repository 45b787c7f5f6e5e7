/*
 * Draws range bars whose bodies run from each entry's minimum to its maximum, with three value
 * labels per bar and a highlight pass that recolors a whole data set. initBuffers must run first
 * so that drawDataSet finds one RoundBarBuffer per data set, which it configures, feeds and
 * converts to pixels on each draw. drawValues takes label positions from the Transformer and
 * builds fresh paints through applyRoundValueTextStyle, while drawHighlighted recomputes each
 * bar's x from the same group layout the buffer uses.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.RoundBarBuffer;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.RoundBarEntry;
import com.github.mikephil.charting.interfaces.BarDataProvider;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class RoundBarChartRenderer extends BarChartRenderer {
    /**
     * One buffer per data set, indexed by data set position and created in initBuffers.
     */
    protected RoundBarBuffer[] mBarBuffers;
    /**
     * Style selectors for applyRoundValueTextStyle; they can serve as switch case labels because
     * final ints with constant initializers are compile-time constants.
     */
    private final int LABEL_MIN = 0;
    private final int LABEL_MAX = 1;
    private final int LABEL_AVG = 2;

    /**
     * All three labels share the same horizontal pixel x, each with its own y and paint.
     */
    protected void drawValue(Canvas c,
                             float x,
                             String label1, float y1, Paint p1,
                             String label2, float y2, Paint p2,
                             String label3, float y3, Paint p3) {
        c.drawText(label1, x, y1, p1);
        c.drawText(label2, x, y2, p2);
        c.drawText(label3, x, y3, p3);
    }

    public RoundBarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }


    /**
     * Builds a new anti-aliased paint on every call, with centered text in the data set's color
     * for bar i; the 9 dp size set here is replaced in every branch below.
     */
    public Paint applyRoundValueTextStyle(int type, BarDataSet dataSet, int i) {
        int color = dataSet.getColor(i);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(Utils.convertDpToPixel(9f));
        p.setTypeface(dataSet.getValueTypeface());

        // LABEL_AVG falls through into default, so averages get white text at the average size; an
        // unknown type keeps the bar color at the average size. Minimum labels are white, maximum
        // labels keep the bar color.
        switch(type){
            case LABEL_MAX:
                p.setTextSize(dataSet.getMaxValueTextSize());
                break;
            case LABEL_AVG:
                p.setColor(Color.rgb(0xff, 0xff, 0xff));
            default:
                p.setTextSize(dataSet.getAvgValueTextSize());
                break;
            case LABEL_MIN:
                p.setColor(Color.rgb(0xff, 0xff, 0xff));
                p.setTextSize(dataSet.getMinValueTextSize());
                break;
        }

        return p;
    }

    @Override
    protected void drawDataSet(Canvas c, BarDataSet dataSet, int index) {

        // The buffer setters must run before feed, because phases, bar space and data set index
        // all shape the coordinates feed writes.
        Transformer trans = this.mChart.getTransformer(dataSet.getAxisDependency());
        this.mShadowPaint.setColor(dataSet.getBarShadowColor());
        float phaseX = this.mAnimator.getPhaseX();
        float phaseY = this.mAnimator.getPhaseY();
        List entries = dataSet.getYVals();
        RoundBarBuffer buffer = this.mBarBuffers[index];
        buffer.setPhases(phaseX, phaseY);
        buffer.setBarSpace(dataSet.getBarSpace());
        buffer.setDataSet(index);
        buffer.setInverted(this.mChart.isInverted(dataSet.getAxisDependency()));
        buffer.feed(entries);
        // Converts the value-space rectangles in place; each group of four floats is then passed
        // to drawRect as left, top, right, bottom in pixels.
        trans.pointValuesToPixel(buffer.buffer);
        int j;
        // With several colors each bar takes the color at its own position j / 4, so the third bar
        // (j = 8) uses color 2.
        if (dataSet.getColors().size() > 1) {
            for (j = 0; j < buffer.size(); j += 4) {
                // Bars wholly left of the viewport are skipped, and the first bar starting past
                // the right edge ends the method, which relies on bars being ordered by increasing
                // x.
                if (!this.mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2])) {
                    continue;
                }

                if (!this.mViewPortHandler.isInBoundsRight(buffer.buffer[j])) {
                    return;
                }

                if (this.mChart.isDrawBarShadowEnabled()) {
                    c.drawRect(buffer.buffer[j],
                            this.mViewPortHandler.contentTop(),
                            buffer.buffer[j + 2],
                            this.mViewPortHandler.contentBottom(),
                            this.mShadowPaint);
                }

                this.mRenderPaint.setColor(dataSet.getColor(j / 4));
                c.drawRect(buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3], this.mRenderPaint);
            }
        } else {
            this.mRenderPaint.setColor(dataSet.getColor());

            for (j = 0; j < buffer.size(); j += 4) {
                if (!this.mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2])) {
                    continue;
                }

                if (!this.mViewPortHandler.isInBoundsRight(buffer.buffer[j])) {
                    return;
                }

                // The shadow spans the full content height behind the bar.
                if (this.mChart.isDrawBarShadowEnabled()) {
                    c.drawRect(buffer.buffer[j],
                            this.mViewPortHandler.contentTop(),
                            buffer.buffer[j + 2],
                            this.mViewPortHandler.contentBottom(),
                            this.mShadowPaint);
                }

                c.drawRect(buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3], this.mRenderPaint);
            }

        }
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        BarData barData = this.mChart.getBarData();

        for (int i = 0; i < indices.length; ++i) {
            Highlight high = indices[i];
            int xIndex = high.getXIndex();
            int dataSetIndex = high.getDataSetIndex();
            BarDataSet set = (BarDataSet) barData.getDataSetByIndex(dataSetIndex);
            if (set != null && set.isHighlightEnabled()) {
                float barspaceHalf = set.getBarSpace() / 2.0F;
                Transformer trans = this.mChart.getTransformer(set.getAxisDependency());
                int setCount = this.mChart.getBarData().getDataSetCount();
                // The highlight is honoured only for an x index inside the data and inside the
                // part revealed by the x animation.
                if (xIndex < this.mChart.getBarData().getYValCount() && xIndex >= 0 && (float) xIndex < this.mChart.getXChartMax() * this.mAnimator.getPhaseX() / (float) setCount) {
                    // Every entry of the set is redrawn: the highlighted x index in the highlight
                    // color and alpha, all others in the unhighlight color and alpha.
                    for (int j = 0; j < ((BarDataSet) this.mChart.getBarData().getDataSetByIndex(dataSetIndex)).getEntryCount(); ++j) {
                        RoundBarEntry e = (RoundBarEntry) ((BarDataSet) this.mChart.getBarData().getDataSetByIndex(dataSetIndex)).getEntryForXIndex(j);
                        if (j == xIndex) {
                            this.mHighlightPaint.setColor(set.getHighLightColor());
                            this.mHighlightPaint.setAlpha(set.getHighLightAlpha());
                        } else {
                            this.mHighlightPaint.setColor(set.getUnHighLightColor());
                            this.mHighlightPaint.setAlpha(set.getUnHighLightAlpha());
                        }

                        if (e != null) {
                            float groupspace = this.mChart.getBarData().getGroupSpace();
                            // Matches the x that RoundBarBuffer.feed computes when an entry's x
                            // index equals its position: with groupspace 0.5, 2 sets and
                            // dataSetIndex 1, j = 2 gives 1 + 4 + 1 + 0.25 = 6.25.
                            float x = (float) j * groupspace + (float) (j * setCount) + (float) dataSetIndex + groupspace / 2.0F;
                            float valMax = e.getVal();
                            float valMin = e.getValMin();
                            this.prepareBarHighlight(x, valMax, barspaceHalf, valMin, trans);
                            c.drawRect(this.mBarRect, this.mHighlightPaint);
                            if (this.mChart.isDrawHighlightArrowEnabled()) {
                                // The arrow is drawn fully opaque; the next iteration sets the
                                // alpha again before drawing its rectangle.
                                this.mHighlightPaint.setAlpha(255);
                                // The triangle is built in value units above valMax: with phaseY 1
                                // its tip sits at valMax + 0.021 and its base at valMax + 0.07,
                                // spanning x + 0.2 to x + 0.8.
                                float yArrow = this.mAnimator.getPhaseY() * 0.07F;
                                Path arrow = new Path();
                                arrow.moveTo(x + 0.5F, valMax + 0.3F * yArrow);
                                arrow.lineTo(x + 0.2F, valMax + yArrow);
                                arrow.lineTo(x + 0.8F, valMax + yArrow);
                                trans.pathValueToPixel(arrow);
                                c.drawPath(arrow, this.mHighlightPaint);
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public void drawValues(Canvas c) {
        if (this.passesCheck()) {
            List dataSets = this.mChart.getBarData().getDataSets();
            float valueOffsetPlus = Utils.convertDpToPixel(1.0F);
            boolean drawValueAboveBar = this.mChart.isDrawValueAboveBarEnabled();

            for (int dataSetIndex = 0; dataSetIndex < this.mChart.getBarData().getDataSetCount(); ++dataSetIndex) {
                BarDataSet dataSet = (BarDataSet) dataSets.get(dataSetIndex);
                if (dataSet.isDrawValuesEnabled()) {
                    // The height of a digit sets the offset: in above-bar mode non-negative labels
                    // rise 1 dp and negative ones drop by text height plus 1 dp; the other mode
                    // swaps the two.
                    float yOffset = Utils.calcTextHeight(this.mValuePaint, "8");
                    float posOffset = drawValueAboveBar ? -valueOffsetPlus : yOffset + valueOffsetPlus;
                    float negOffset = drawValueAboveBar ? yOffset + valueOffsetPlus : -valueOffsetPlus;
                    ValueFormatter formatter = dataSet.getValueFormatter();
                    Transformer trans = this.mChart.getTransformer(dataSet.getAxisDependency());
                    List entries = dataSet.getYVals();
                    // Four floats per entry: the x pixel, then the y pixels used for the maximum,
                    // minimum and average labels.
                    float[] valuePoints = this.getTransformedValues(trans, entries, dataSetIndex);

                    // The bound scales the array length by phaseX: 3 entries give 12 floats, so
                    // phaseX 1 visits j = 0, 4, 8 and phaseX 0.5 stops after j = 4.
                    for (int j = 0; (float) j < (float) (valuePoints.length - 1) * this.mAnimator.getPhaseX(); j += 4) {
                        RoundBarEntry entry = (RoundBarEntry) entries.get(j / 4);
                        float val = entry.getVal();
                        float valMin = entry.getValMin();
                        float valAvg = entry.getValAvg();
                        // Stops at the first label past the right edge; labels are drawn only when
                        // the maximum's y and the x are inside the viewport.
                        if (!this.mViewPortHandler.isInBoundsRight(valuePoints[j])) {
                            break;
                        }

                        if (this.mViewPortHandler.isInBoundsY(valuePoints[j + 1]) && this.mViewPortHandler.isInBoundsLeft(valuePoints[j])) {
                            Paint pMax = applyRoundValueTextStyle(LABEL_MAX, dataSet, j / 4);
                            Paint pMin = applyRoundValueTextStyle(LABEL_MIN, dataSet, j / 4);
                            Paint pAvg = applyRoundValueTextStyle(LABEL_AVG, dataSet, j / 4);

                            // The average label moves by half the offset used for the other two
                            // labels.
                            drawValue(c,
                                    valuePoints[j],
                                    formatter.getFormattedValue(val),
                                    valuePoints[j + 1] + (val >= 0.0F ? posOffset : negOffset),
                                    pMax,
                                    formatter.getFormattedValue(valMin),
                                    valuePoints[j + 2] + (valMin >= 0.0F ? posOffset : negOffset),
                                    pMin,
                                    formatter.getFormattedValue(valAvg),
                                    valuePoints[j + 3] + (valAvg >= 0.0F ? posOffset / 2F : negOffset / 2F),
                                    pAvg);
                        }
                    }
                }
            }
        }

    }

    @Override
    public float[] getTransformedValues(Transformer trans, List entries, int dataSetIndex) {
        // Delegates to a Transformer method specific to this chart, passing the whole bar data and
        // the current phaseY.
        return trans.generateTransformedValuesRoundBarChart(entries, dataSetIndex, this.mChart.getBarData(), this.mAnimator.getPhaseY());
    }

    @Override
    public void initBuffers() {
        BarData barData = this.mChart.getBarData();
        // Replaces earlier buffers; drawDataSet indexes this array by data set position, so its
        // length has to match the current data set count.
        this.mBarBuffers = new RoundBarBuffer[barData.getDataSetCount()];

        for (int i = 0; i < this.mBarBuffers.length; ++i) {
            BarDataSet set = (BarDataSet) barData.getDataSetByIndex(i);
            // Four floats per bar times stack size: 5 values with stack size 1 reserve 20 floats.
            this.mBarBuffers[i] = new RoundBarBuffer(set.getValueCount() * 4 * set.getStackSize(), barData.getGroupSpace(), barData.getDataSetCount(), set.isStacked());
        }

    }
}
