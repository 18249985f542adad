package com.jama.carouselview;

import android.view.View;

/**
 * Stand-in for the CarouselView library's slide binder (see CarouselView): a(view, position)
 * fills one inflated slide.
 */
public interface CarouselViewListener {
    void a(View view, int position);
}
