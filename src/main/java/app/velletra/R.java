package app.velletra;

/** Application-level symbolic resources which should not be modified. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050040;

    public static int mt_ground = 0x7f05004d;

    public static int w_bad = 0x7f050068;

    public static int w_bg = 0x7f050069;

    public static int w_fg = 0x7f05006a;

    public static int w_line = 0x7f05006b;

    public static int w_muted = 0x7f05006c;

    public static int w_ok = 0x7f05006d;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_logo = 0x7f07004f;

    public static int emotional_damage = 0x7f07006b;

    public static int ic_stat = 0x7f070074;

    public static int widget_bg = 0x7f070085;
  }

  public static final class id {
    private id() {}

    public static int b1 = 0x7f080042;

    public static int b2 = 0x7f080043;

    public static int b3 = 0x7f080044;

    public static int bar = 0x7f080045;

    public static int big = 0x7f080047;

    public static int l1 = 0x7f080071;

    public static int l2 = 0x7f080072;

    public static int l3 = 0x7f080073;

    public static int l4 = 0x7f080074;

    public static int label = 0x7f080075;

    public static int root = 0x7f08008e;

    public static int sub = 0x7f0800a9;

    public static int sub2 = 0x7f0800aa;
  }

  public static final class layout {
    private layout() {}

    public static int widget_list = 0x7f0b0029;

    public static int widget_month = 0x7f0b002a;

    public static int widget_quick = 0x7f0b002b;

    public static int widget_small = 0x7f0b002c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_foreground = 0x7f0c0001;

    public static int ic_launcher_round = 0x7f0c0002;
  }

  public static final class string {
    private string() {}

    public static int w_accounts = 0x7f0d0084;

    public static int w_allowance = 0x7f0d0085;

    public static int w_bills = 0x7f0d0086;

    public static int w_month = 0x7f0d0087;

    public static int w_quick = 0x7f0d0088;

    public static int w_salary = 0x7f0d0089;
  }

  public static final class style {
    private style() {}

    public static int Theme_MoneyTrail = 0x7f0e010f;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f100000;

    public static int widget_accounts = 0x7f100001;

    public static int widget_allowance = 0x7f100002;

    public static int widget_bills = 0x7f100003;

    public static int widget_month = 0x7f100004;

    public static int widget_quick = 0x7f100005;

    public static int widget_salary = 0x7f100006;
  }
}
