/* Stand-in for MPAndroidChart (chart renderer; plain stand-in): a View that draws one bar per entry of its BarData, its
 * height proportional to the entry's value against the largest value, the highlighted bar in another colour, the value
 * over each bar and the x label under (or over) its slot. highlightValue(xIndex, dataSetIndex) and a tap on a bar
 * (ACTION_UP) select that bar and tell the OnChartValueSelectedListener; a tap beside the bars or an index without an
 * entry selects nothing (onNothingSelected). The chart never zooms, scales or drags. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

import java.util.List;
import java.util.Locale;

/**
 * A View that imitates MPAndroidChart's BarChart with a fixed palette: it recomputes the bar area
 * on each draw and each tap, sizes bars against the largest value, and turns an ACTION_UP tap into
 * a selection by slot and data-set band.
 */
public class BarChart extends View {

	private static final int BAR_COLOR = 0xFF5DADE2;
	private static final int HIGHLIGHT_COLOR = 0xFFF5B041;
	private static final int SHADOW_COLOR = 0xFFE6E6E6;
	private static final int GRID_BACKGROUND_COLOR = 0xFFF2F2F2;
	private static final int LINE_COLOR = 0xFFBDBDBD;
	private static final int TEXT_COLOR = 0xFF555555;

	private final Legend legend = new Legend();
	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF content = new RectF();
	private float density;

	private BarData data;
	private Highlight highlight;
	private OnChartValueSelectedListener listener;
	private boolean drawBarShadow;
	private boolean drawValueAboveBar = true;
	private boolean drawGridBackground = true;
	private String description = "";

	public BarChart(Context context) {
		super(context);
		init();
	}

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BarChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		density = getResources().getDisplayMetrics().density;
		textPaint.setColor(TEXT_COLOR);
		textPaint.setTextSize(12 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.set(textPaint);
	}

	public void setDrawBarShadow(boolean enabled) {
		drawBarShadow = enabled;
		invalidate();
	}

	public void setDrawValueAboveBar(boolean enabled) {
		drawValueAboveBar = enabled;
		invalidate();
	}

	public void setDrawGridBackground(boolean enabled) {
		drawGridBackground = enabled;
		invalidate();
	}

	public void setDescription(String desc) {
		description = desc != null ? desc : "";
		invalidate();
	}

	// This chart never zooms, scales or drags, whatever these are set to.
	public void setPinchZoom(boolean enabled) {
	}

	public void setScaleEnabled(boolean enabled) {
	}

	public void setDragEnabled(boolean enabled) {
	}

	public void setDoubleTapToZoomEnabled(boolean enabled) {
	}

	public Legend getLegend() {
		return legend;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public void setData(BarData data) {
		this.data = data;
		highlight = null;
		invalidate();
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
		listener = l;
	}

	public void highlightValue(int xIndex, int dataSetIndex) {
		select(xIndex, dataSetIndex);
	}

	private void select(int xIndex, int dataSetIndex) {
		BarEntry entry = null;
		if (data != null && dataSetIndex >= 0 && dataSetIndex < data.getDataSets().size())
			entry = data.getDataSets().get(dataSetIndex).getEntryForXIndex(xIndex);
		if (entry == null) {
			highlight = null;
			invalidate();
			if (listener != null) listener.onNothingSelected();
			return;
		}
		highlight = new Highlight(xIndex, dataSetIndex);
		invalidate();
		if (listener != null) listener.onValueSelected(entry, dataSetIndex, highlight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || data == null) return super.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			performClick();
			tap(event.getX());
		}
		return true;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	private void tap(float x) {
		layoutContent();
		int slots = slotCount();
		int sets = data.getDataSets().size();
		if (slots == 0 || sets == 0 || x < content.left || x >= content.right) {
			select(-1, -1);
			return;
		}
		float slot = content.width() / slots;
		int xIndex = (int) ((x - content.left) / slot);
		float inSlot = x - content.left - xIndex * slot;
		int dataSetIndex = Math.min(sets - 1, (int) (inSlot / (slot / sets)));
		select(xIndex, dataSetIndex);
	}

	private int slotCount() {
		if (data == null) return 0;
		int n = data.getXVals().size();
		for (BarDataSet set : data.getDataSets()) {
			for (BarEntry e : set.getEntries()) n = Math.max(n, e.getXIndex() + 1);
		}
		return n;
	}

	private float lineHeight(Paint p) {
		return p.getTextSize() * 1.4f;
	}

	private float valueTextSize() {
		return (data != null ? data.getValueTextSize() : 10f) * density;
	}

	/** The area the bars stand in, between the legend, label and description rows. */
	private void layoutContent() {
		float pad = 8 * density;
		float row = lineHeight(textPaint);
		float top = pad + (legend.isEnabled() ? row : 0);
		if (xAxis.getPosition() == XAxis.XAxisPosition.TOP) top += row;
		if (drawValueAboveBar) top += valueTextSize() * 1.4f;
		float bottom = getHeight() - pad - (description.length() > 0 ? row : 0);
		if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom -= row;
		content.set(pad, top, getWidth() - pad, Math.max(top, bottom));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		layoutContent();
		paint.setStyle(Paint.Style.FILL);
		if (drawGridBackground) {
			paint.setColor(GRID_BACKGROUND_COLOR);
			canvas.drawRect(content, paint);
		}
		int slots = slotCount();
		// When data is null this stops after the grid background, where MPAndroidChart draws its
		// no-data text instead.
		if (slots == 0) return;
		List<BarDataSet> sets = data.getDataSets();
		float slot = content.width() / slots;
		float max = 0;
		for (BarDataSet set : sets) {
			for (BarEntry e : set.getEntries()) max = Math.max(max, e.getVal());
		}

		drawGrid(canvas, slots, slot);

		valuePaint.setTextSize(valueTextSize());
		for (int d = 0; d < sets.size(); d++) {
			BarDataSet set = sets.get(d);
			float space = slot * set.getBarSpacePercent() / 100f;
			float barWidth = (slot - space) / sets.size();
			for (BarEntry e : set.getEntries()) {
				if (e.getXIndex() < 0) continue;
				float left = content.left + e.getXIndex() * slot + space / 2 + d * barWidth;
				float right = left + barWidth;
				if (drawBarShadow) {
					paint.setColor(SHADOW_COLOR);
					canvas.drawRect(left, content.top, right, content.bottom, paint);
				}
				// Heights run from zero up to the largest value, so a negative value gets no
				// height here, while MPAndroidChart draws negative bars below the zero line.
				float height = max > 0 ? Math.max(0, e.getVal()) / max * content.height() : 0;
				float top = content.bottom - height;
				boolean lit = highlight != null && highlight.getXIndex() == e.getXIndex()
						&& highlight.getDataSetIndex() == d;
				paint.setColor(lit ? HIGHLIGHT_COLOR : BAR_COLOR);
				canvas.drawRect(left, top, right, content.bottom, paint);
				float y = drawValueAboveBar ? top - valuePaint.getTextSize() * 0.4f : top + valuePaint.getTextSize() * 1.2f;
				canvas.drawText(format(e.getVal()), (left + right) / 2, y, valuePaint);
			}
		}

		drawLabels(canvas, slots, slot);

		float pad = 8 * density;
		if (legend.isEnabled()) {
			textPaint.setTextAlign(Paint.Align.LEFT);
			float x = pad;
			float baseline = pad + textPaint.getTextSize();
			float box = textPaint.getTextSize() * 0.8f;
			for (BarDataSet set : sets) {
				// Every legend square uses BAR_COLOR, whereas MPAndroidChart colours each legend
				// entry with its data set's colour.
				paint.setColor(BAR_COLOR);
				canvas.drawRect(x, baseline - box, x + box, baseline, paint);
				x += box * 1.5f;
				String label = set.getLabel() != null ? set.getLabel() : "";
				canvas.drawText(label, x, baseline, textPaint);
				x += textPaint.measureText(label) + box * 2;
			}
		}
		if (description.length() > 0) {
			textPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(description, getWidth() - pad, getHeight() - pad, textPaint);
		}
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	private void drawGrid(Canvas canvas, int slots, float slot) {
		paint.setColor(LINE_COLOR);
		paint.setStrokeWidth(density);
		if (xAxis.isDrawGridLinesEnabled()) {
			for (int i = 0; i <= slots; i++) {
				float x = content.left + i * slot;
				canvas.drawLine(x, content.top, x, content.bottom, paint);
			}
		}
		drawYAxis(canvas, axisLeft, content.left);
		drawYAxis(canvas, axisRight, content.right);
	}

	/**
	 * Only the axis line and the quarter grid lines are drawn; unlike MPAndroidChart, no value
	 * labels appear beside either y axis.
	 */
	private void drawYAxis(Canvas canvas, YAxis axis, float x) {
		if (!axis.isEnabled()) return;
		canvas.drawLine(x, content.top, x, content.bottom, paint);
		if (!axis.isDrawGridLinesEnabled()) return;
		for (int q = 0; q <= 4; q++) {
			float y = content.bottom - content.height() * q / 4;
			canvas.drawLine(content.left, y, content.right, y, paint);
		}
	}

	/** One label per slot, skipping labels so that at least the axis' space between labels stays free. */
	private void drawLabels(Canvas canvas, int slots, float slot) {
		List<String> labels = data.getXVals();
		float widest = 0;
		for (String label : labels) widest = Math.max(widest, textPaint.measureText(label));
		float needed = widest + xAxis.getSpaceBetweenLabels() * textPaint.measureText("x");
		int every = Math.max(1, (int) Math.ceil(needed / slot));
		float y;
		if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
			y = content.bottom + textPaint.getTextSize() * 1.2f;
		} else {
			y = content.top - (drawValueAboveBar ? valueTextSize() * 1.4f : 0) - textPaint.getTextSize() * 0.4f;
		}
		for (int i = 0; i < labels.size() && i < slots; i += every) {
			canvas.drawText(labels.get(i), content.left + (i + 0.5f) * slot, y, textPaint);
		}
	}

	private static String format(float val) {
		if (val == (long) val) return Long.toString((long) val);
		return String.format(Locale.US, "%.1f", val);
	}
}
