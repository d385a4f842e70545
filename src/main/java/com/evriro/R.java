package com.evriro;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static final int kaleiap_web = 2131230981;

    public static final int kaleiap_web_loading = 2131230982;
  }

  public static final class layout {
    private layout() {}

    public static final int kaleiap_web = 2131427380;
  }

  public static final class raw {
    private raw() {}

    public static final int bobo = 2131689472;
  }
}
