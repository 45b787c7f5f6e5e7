/*
 * A RelativeLayout that reports each size change to one registered listener before the normal
 * layout handling, so its owner can rebuild children whose size depends on it.
 */
package com.calralix.airquality;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PrizeCounterRelativeLayout extends RelativeLayout {
    public interface SizeChangeListener
    {
        void sizeChanged(int w, int h, int oldw, int oldh);
    }

    SizeChangeListener  listener;

    public PrizeCounterRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
    }

    public PrizeCounterRelativeLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    public PrizeCounterRelativeLayout(Context context){
      super(context);
    }

    public void setSizeChangeListener(SizeChangeListener listener)
    {
        this.listener=listener;
    }

    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        // The listener is called unconditionally and before super, so setSizeChangeListener must
        // be called before the first layout pass.
        listener.sizeChanged(w, h, oldw,oldh);
        super.onSizeChanged(w, h, oldw,oldh);
    }
  }
