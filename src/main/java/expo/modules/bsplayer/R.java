package expo.modules.bsplayer;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int bs_player_ic_stat_bat = 0x7f08007a;

    private drawable() {
    }
  }

  public static final class string {
    public static int bs_player_channel = 0x7f110024;
    public static int bs_player_next = 0x7f110025;
    public static int bs_player_pause = 0x7f110026;
    public static int bs_player_play = 0x7f110027;
    public static int bs_player_prev = 0x7f110028;

    private string() {
    }
  }
}
