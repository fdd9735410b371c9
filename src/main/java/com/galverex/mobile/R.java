package com.galverex.mobile;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;
  }


  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f070072;
    public static int splash_blank = 0x7f070080;
  }

  public static final class style {
    private style() {}

    public static int Theme_GalveRexMobile = 0x7f0e010f;
  }


  public static final class raw {
    private raw() {}

    public static int ca_roots = 0x7f0c0000;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f100001;
  }
}
