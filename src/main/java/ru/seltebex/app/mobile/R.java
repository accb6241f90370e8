package ru.seltebex.app.mobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131034165;

    public static int vrrh_lime = 2131034202;

    public static int vrrh_page = 2131034203;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 2131165277;

    public static int ic_launcher_foreground = 2131165278;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131558428;
  }

  public static final class style {
    private style() {}

    public static int Theme_VrrhDesk = 2131624202;
  }

  public static final class xml {
    private xml() {}

    public static int desk_update_paths = 2131755008;
  }
}
