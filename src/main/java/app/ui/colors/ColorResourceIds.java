/*
 * Exposes integer color resource ids as static fields: the first group are constant expressions
 * copied into calling code, while the viewfinder ids are set in the static initializer and read at
 * run time.
 */
package app.ui.colors;

/** Color resource ids. */
public final class ColorResourceIds {

  /**
   * Because these are constant expressions, code that reads them keeps the old value until it is
   * recompiled.
   */
  public static final int notification_action_color_filter = 2131034303;
  public static final int notification_icon_bg_color = 2131034304;
  public static final int notification_material_background_media_default_color = 2131034305;
  public static final int primary_text_default_material_dark = 2131034311;
  public static final int ripple_material_light = 2131034317;
  public static final int secondary_text_default_material_dark = 2131034318;
  public static final int secondary_text_default_material_light = 2131034319;

  /**
   * These are blank finals, so the static block must assign each one exactly once or compilation
   * fails.
   */
  public static final int viewfinder_border;
  public static final int viewfinder_laser;
  public static final int viewfinder_mask;

  // Assigned at class initialization so the values are not inlined as compile-time constants.
  static {
    viewfinder_border = 2131034337;
    viewfinder_laser = 2131034338;
    viewfinder_mask = 2131034339;
  }
}
