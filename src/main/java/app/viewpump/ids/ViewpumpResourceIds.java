package app.viewpump.ids;

/** Resource ids used by the view pump. */
public final class ViewpumpResourceIds {

  /**
   * Inlined into callers as a constant; changing it means recompiling them.
   */
  public static final int viewpump_tag_id = 2131231374;

  public static final int viewpump_layout_res;

  // Assigned at class initialization so the value is not inlined as a compile-time constant.
  static {
    viewpump_layout_res = 2131231373;
  }
}
