package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int coordinatorLayoutStyle = 0x7f030150;

    public static int keylines = 0x7f03026a;

    public static int layout_anchor = 0x7f030276;

    public static int layout_anchorGravity = 0x7f030277;

    public static int layout_behavior = 0x7f030278;

    public static int layout_dodgeInsetEdges = 0x7f0302ac;

    public static int layout_insetEdge = 0x7f0302b7;

    public static int layout_keyline = 0x7f0302b8;

    public static int statusBarBackground = 0x7f030404;
  }

  public static final class id {
    private id() {}

    public static int bottom = 0x7f080069;

    public static int end = 0x7f080133;

    public static int left = 0x7f080195;

    public static int none = 0x7f0801f3;

    public static int right = 0x7f080252;

    public static int start = 0x7f080296;

    public static int top = 0x7f080320;
  }

  public static final class style {
    private style() {}

    public static int Widget_Support_CoordinatorLayout = 0x7f100465;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] CoordinatorLayout = new int[] { 0x7f03026a, 0x7f030404 };

    public static int CoordinatorLayout_keylines = 0;

    public static int CoordinatorLayout_statusBarBackground = 1;

    public static int[] CoordinatorLayout_Layout = new int[] { 16842931, 0x7f030276, 0x7f030277,
        0x7f030278, 0x7f0302ac, 0x7f0302b7, 0x7f0302b8 };

    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;

    public static int CoordinatorLayout_Layout_layout_anchor = 1;

    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static int CoordinatorLayout_Layout_layout_behavior = 3;

    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

    public static int CoordinatorLayout_Layout_layout_keyline = 6;
  }
}
