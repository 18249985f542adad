package com.jama.carouselview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;

/**
 * Stand-in for the CarouselView library, which no registry here serves; written for this
 * project, not taken from the library. It keeps only the members ProductDetailsActivity calls,
 * under the library's names. show() inflates size slides from resource, hands each to the
 * listener and shows them side by side, one screen wide, scrolling sideways.
 */
public class CarouselView extends FrameLayout {
    private final LinearLayout slides;
    private int size;
    private int resource;
    private boolean autoPlay;
    private boolean snapping;
    private IndicatorAnimationType indicatorAnimationType;
    private OffsetType carouselOffset;
    private CarouselViewListener listener;

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final HorizontalScrollView scroller = new HorizontalScrollView(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                boolean handled = super.onTouchEvent(event);
                // With snapping on, a released drag settles on the nearest whole slide.
                if (snapping && event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
                    smoothScrollTo(Math.round((float) getScrollX() / getWidth()) * getWidth(), 0);
                }
                return handled;
            }
        };
        scroller.setHorizontalScrollBarEnabled(false);
        slides = new LinearLayout(context);
        scroller.addView(slides);
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Turns snapping to whole slides on or off.
     */
    public void enableSnapping(boolean snapping) {
        this.snapping = snapping;
    }

    public void setIndicatorAnimationType(IndicatorAnimationType type) {
        this.indicatorAnimationType = type;
    }

    public void setCarouselOffset(OffsetType offset) {
        this.carouselOffset = offset;
    }

    public void setCarouselViewListener(CarouselViewListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the slides: each is inflated from resource, one screen wide, and bound by the
     * listener with its position.
     */
    public void show() {
        slides.removeAllViews();
        int width = getResources().getDisplayMetrics().widthPixels;
        for (int position = 0; position < size; position++) {
            View slide = View.inflate(getContext(), resource, null);
            slides.addView(slide, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
            if (listener != null) {
                listener.onBindView(slide, position);
            }
        }
    }
}
