package com.jama.carouselview;

import android.view.View;

/**
 * Stand-in for the CarouselView library's slide binder (see CarouselView): onBindView(view, position)
 * fills one inflated slide.
 */
public interface CarouselViewListener {
    void onBindView(View view, int position);
}
