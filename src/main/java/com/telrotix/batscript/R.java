package com.telrotix.batscript;

public final class R {
  private R() {
  }

  public static final class color {
    public static int colorPrimary = 0x7f060036;
    public static int iconBackground = 0x7f060067;
    public static int splashscreen_background = 0x7f0603b2;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f080098;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0800e1;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0800e2;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0800e3;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0800e4;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0800e5;
    public static int rn_edit_text_material = 0x7f0800f7;
    public static int splashscreen_logo = 0x7f0800f9;

    private drawable() {
    }
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0a0046;

    private integer() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_background = 0x7f0e0001;
    public static int ic_launcher_foreground = 0x7f0e0002;
    public static int ic_launcher_monochrome = 0x7f0e0003;
    public static int ic_launcher_round = 0x7f0e0004;

    private mipmap() {
    }
  }

  public static final class raw {
    public static int assets_reader_consoleen = 0x7f100000;
    public static int assets_reader_consoleru = 0x7f100001;
    public static int assets_reader_exporten = 0x7f100002;
    public static int assets_reader_exportru = 0x7f100003;
    public static int assets_reader_learnen = 0x7f100004;
    public static int assets_reader_learnru = 0x7f100005;
    public static int assets_reader_mediaen = 0x7f100006;
    public static int assets_reader_mediaru = 0x7f100007;
    public static int assets_reader_moreen = 0x7f100008;
    public static int assets_reader_moreru = 0x7f100009;
    public static int assets_reader_notesen = 0x7f10000a;
    public static int assets_reader_notesru = 0x7f10000b;
    public static int assets_reader_rehearsalen = 0x7f10000c;
    public static int assets_reader_rehearsalru = 0x7f10000d;
    public static int assets_reader_scripten = 0x7f10000e;
    public static int assets_reader_scriptru = 0x7f10000f;
    public static int assets_reader_showen = 0x7f100010;
    public static int assets_reader_showru = 0x7f100011;
    public static int assets_reader_voiceen = 0x7f100012;
    public static int assets_reader_voiceru = 0x7f100013;
    public static int keep = 0x7f100014;

    private raw() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f11001d;
    public static int expo_splash_screen_resize_mode = 0x7f110068;
    public static int react_native_dev_server_ip = 0x7f1100f5;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme = 0x7f12000d;
    public static int Theme_App_SplashScreen = 0x7f120266;

    private style() {
    }
  }
}
