package com.jama.carouselview.enums;

/**
 * Stand-in for the CarouselView library's indicator animation option (see CarouselView).
 */
public enum IndicatorAnimationType { THIN_WORM }
