/*
 * RelativeLayout that passes each size change to one registered listener before the base class
 * handles it, so the owner can lay out children from the new size.
 */
package com.calralix.airquality.prize;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PrizeCounterRelativeLayout extends RelativeLayout {
	public interface SizeChangeListener {
		void sizeChanged(int w, int h, int oldw, int oldh);
	}
	
	SizeChangeListener listener;
	
	public PrizeCounterRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
    
    public PrizeCounterRelativeLayout(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }
    
    public PrizeCounterRelativeLayout(Context context) {
    	super(context);
    }
    
    public void setSizeChangeListener(SizeChangeListener listener) {
    	this.listener = listener;
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
    	// There is no null check here, so setSizeChangeListener must be called before the view is
    	// first laid out.
    	listener.sizeChanged(w, h, oldw, oldh);
    	super.onSizeChanged(w, h, oldw, oldh);
    }
}
