package com.weltara.sdk;

/** Wrapper class for R references used by the library project code. */
@SuppressWarnings({"unused", "UnusedDeclaration"})
public final class R {

  private R() {}

  public static final class color {
    public static final int Content_Color = 2131034112;
    public static final int Title_Color = 2131034113;

    private color() {}
  }

  public static final class id {
    public static final int bg = 2131230911;
    public static final int image = 2131231008;
    public static final int layout = 2131231028;
    public static final int text = 2131231172;
    public static final int title = 2131231184;

    private id() {}
  }

  public static final class layout {
    public static final int remoteviews = 2131427431;

    private layout() {}
  }
}
