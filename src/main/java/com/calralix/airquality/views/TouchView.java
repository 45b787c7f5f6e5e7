/*
 * Draws one bitmap sticker at a movable position with a scale and rotation, and lets the user
 * select and drag it. onTouchEvent passes each event to a ScaleGestureDetector and a second
 * detector, then hit-tests ACTION_DOWN against the scaled bitmap box. It reports the touched view
 * id, or -2 on a miss, to the PhotoEditorFragment, and adds finger movement to mPosX and mPosY
 * while no pinch is in progress. onDraw translates, scales and rotates the canvas in that order,
 * then draws the sticker and, when selected, a white border.
 */
package com.calralix.airquality.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.calralix.airquality.PhotoEditorFragment;

public class TouchView extends View {

	private final String TAG = TouchView.class.getSimpleName();
	
	private Drawable drawable;
	
	private PhotoEditorFragment editor;
	private Paint leftPaint, rightPaint;
	private Paint topPaint, bottomPaint;
	private Paint redPaint, greenPaint;
	private boolean selected = false;

	private int scaledWidth, scaledHeight;
	private float bitmapWidth, bitmapHeight;
	private final int resId;
	private final int viewId;
	/**
	 * Border offset in unscaled bitmap pixels. The border is drawn after canvas.scale, so at scale
	 * 2 it appears 4 screen pixels out.
	 */
	private static final int PADDING = 2;
	
	private float lastTouchX;
	private float lastTouchY;
	public 	  float mPosX;
	public 	  float mPosY;
	private ScaleGestureDetector scaleDetector;
	private com.almeros.android.multitouch.b moveDetector;
	private final int borderWidth = 2;
	/**
	 * Id of the pointer whose motion drives the drag, found again by id on each move; -1 means
	 * none.
	 */
	private int activePointerId = INVALID_POINTER_ID;
	private static final int INVALID_POINTER_ID = -1;
	/**
	 * Package-visible. onDraw applies both on every draw, and onTouchEvent rebuilds the hit box
	 * from scale on every event.
	 */
	float scale = 1.0f;
	float rotation = 0.0f;

	public TouchView(Context context, PhotoEditorFragment editor, BitmapDrawable drawable, int resId, int viewId,
			int posX, int posY, float scale) {
		super(context);
		this.mPosX = posX;
		this.mPosY = posY;
		this.drawable = drawable;
		this.bitmapWidth = drawable.getBitmap().getWidth();
		this.bitmapHeight = drawable.getBitmap().getHeight();
		// Hit-test box for ACTION_DOWN. A 200x100 bitmap at scale 1.5 gives 300x150. It follows
		// each pinch in onTouchEvent.
		this.scaledWidth = (int) (bitmapWidth * scale);
		this.scaledHeight = (int) (bitmapHeight * scale);
		this.resId = resId;
		this.viewId = viewId;
		this.editor = editor;
		this.scale = scale;
		init(context);

	}

	private void init(Context context) {
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleListener(this));
		moveDetector = new com.almeros.android.multitouch.b(context, new MoveListener(this));
		leftPaint = new Paint();
		rightPaint = new Paint();
		bottomPaint = new Paint();
		topPaint = new Paint();
		// This also sets the drawable's bounds to its intrinsic size, which drawable.draw in
		// onDraw depends on. It needs the drawable field set first, as the constructor does before
		// calling init.
		applyPaintStyle(Color.WHITE, 4);

		redPaint = new Paint();
		redPaint.setColor(Color.RED);
		redPaint.setStrokeWidth(5);

		greenPaint = new Paint();
		greenPaint.setColor(Color.GREEN);
		greenPaint.setStrokeWidth(5);
	}

	private void applyPaintStyle(int color, float width) {
		leftPaint.setColor(color);
		leftPaint.setStrokeWidth(width);
		leftPaint.setAntiAlias(true);

		rightPaint.setColor(color);
		rightPaint.setStrokeWidth(width);
		rightPaint.setAntiAlias(true);

		bottomPaint.setColor(color);
		bottomPaint.setStrokeWidth(width);
		bottomPaint.setAntiAlias(true);

		topPaint.setColor(color);
		topPaint.setStrokeWidth(width);
		topPaint.setAntiAlias(true);
		
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	}

	public void drawCross(Canvas canvas, int x, int y, Paint paint) {
		// This local value shadows the class PADDING, so the cross arms reach 10 pixels each way
		// from (x, y).
		int PADDING = 10;
		canvas.drawLine(x - PADDING, y, x + PADDING, y, paint);
		canvas.drawLine(x, y - PADDING, x, y + PADDING, paint);
	}

	public int getResId() {
		return resId;
	}

	public int getViewId() {
		return viewId;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();
		// Translate first, then scale: a 100x60 bitmap at (50, 80) with scale 2 covers (50, 80) to
		// (250, 200). The rotation is about the bitmap centre (50, 30) in unscaled units, which is
		// (150, 140) on screen.
		canvas.translate(mPosX, mPosY);
		canvas.scale(scale, scale);
		int cx = drawable.getIntrinsicWidth() / 2;
		int cy = drawable.getIntrinsicHeight() / 2;
		canvas.rotate(rotation, cx, cy);
		drawable.draw(canvas);
		
		// The border is drawn inside the transformed canvas, so it scales and rotates with the
		// sticker.
		if (selected) {
			canvas.drawLine(-PADDING, -PADDING,
					drawable.getIntrinsicWidth() + PADDING, -PADDING, topPaint);
			canvas.drawLine(-PADDING, drawable.getIntrinsicHeight() + PADDING,
					drawable.getIntrinsicWidth() + PADDING,
					drawable.getIntrinsicHeight() + PADDING, bottomPaint);
			canvas.drawLine(-PADDING, -PADDING, -PADDING,
					drawable.getIntrinsicHeight() + PADDING, leftPaint);
			canvas.drawLine(drawable.getIntrinsicWidth() + PADDING, -PADDING,
					drawable.getIntrinsicWidth() + PADDING,
					drawable.getIntrinsicHeight() + PADDING, rightPaint);
		}
		canvas.restore();

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Let the ScaleGestureDetector inspect all events.
		boolean touched = false;
		// Both detectors see the event before the switch, so their state is current when
		// ACTION_MOVE checks it.
		scaleDetector.onTouchEvent(ev);
		moveDetector.a(ev);
		scaledWidth = (int) (bitmapWidth * scale);
		scaledHeight = (int) (bitmapHeight * scale);
		
		
		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			final float x = ev.getX();
			final float y = ev.getY();

			lastTouchX = x;
			lastTouchY = y;
			activePointerId = ev.getPointerId(0);
			// The hit box is unrotated and starts at mPosX, mPosY. For position (50, 80) and a
			// 300x150 box, x must lie in 50..350 and y in 80..230.
			if (x >= mPosX && x <= mPosX + scaledWidth && y >= mPosY
					&& y <= mPosY + scaledHeight) {
				selected = true;
				editor.setmCurrentView(viewId);
				touched = true;
			} else {
				// A miss returns false, and a view that returns false for ACTION_DOWN gets no
				// further events of that gesture.
				editor.setmCurrentView(-2);
				selected = false;
				invalidate();
			}
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			// Only move if the ScaleGestureDetector isn't processing a gesture.
			final int pointerIndex = ev.findPointerIndex(activePointerId);
			final float x = ev.getX(pointerIndex);
			final float y = ev.getY(pointerIndex);
			if (!moveDetector.b()) {
				invalidate();
			}
			// Drag only when no pinch is running. lastTouch is still updated during a pinch, so a
			// later drag starts from the current finger and does not jump.
			if (!scaleDetector.isInProgress()) {
				final float dx = x - lastTouchX;
				final float dy = y - lastTouchY;

				mPosX += dx;
				mPosY += dy;
				invalidate();
			}
			lastTouchX = x;
			lastTouchY = y;
			break;
		}

		case MotionEvent.ACTION_UP: {
			setFocusable(false);

			activePointerId = INVALID_POINTER_ID;
			break;
		}

		case MotionEvent.ACTION_CANCEL: {
			activePointerId = INVALID_POINTER_ID;
			// The border is not redrawn here; it disappears at the next draw.
			selected = false;
			break;
		}

		case MotionEvent.ACTION_POINTER_UP: {
			// Extract the index of the pointer that left the touch sensor
			final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = ev.getPointerId(pointerIndex);
			if (pointerId == activePointerId) {
				// This was our active pointer going up. Choose a new
				// active pointer and adjust accordingly.
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				lastTouchX = ev.getX(newPointerIndex);
				lastTouchY = ev.getY(newPointerIndex);
				activePointerId = ev.getPointerId(newPointerIndex);
			}
			break;
		}
		}       
		
		// True only for an ACTION_DOWN inside the hit box; every other event returns false.
		return touched;
	}
	
	

	public void setmSelected(boolean select) {
		this.selected = select;
		// Redraws at once so the border appears or disappears without waiting for a touch.
		invalidate();
	}

}
