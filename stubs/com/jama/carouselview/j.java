package com.jama.carouselview;

/**
 * Stand-in for the CarouselView library's option enums (see CarouselView), under the names the
 * app calls them: a_2 is the indicator animation, b_2 the slide offset.
 */
public final class j {
    public enum a_2 { THIN_WORM }

    public enum b_2 { CENTER }
}
