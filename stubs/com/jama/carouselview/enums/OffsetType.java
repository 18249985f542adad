package com.jama.carouselview.enums;

/**
 * Stand-in for the CarouselView library's slide offset option (see CarouselView).
 */
public enum OffsetType { CENTER }
