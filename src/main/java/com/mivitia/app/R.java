package com.mivitia.app;

public final class R {
  private R() {}

  public static final class layout {
    public static int activity_welcome = 0x7f0c0022;
    public static int activity_enrol = 0x7f0c001d;
    public static int activity_unlock = 0x7f0c0021;
    public static int activity_settings = 0x7f0c0020;
    public static int activity_approve = 0x7f0c001c;
    public static int activity_invite = 0x7f0c001e;
    public static int activity_restore = 0x7f0c001f;

    private layout() {}
  }

  public static final class id {
    public static int title = 0x7f0901d4;
    public static int summary = 0x7f0901b4;
    public static int loginBox = 0x7f0900f4;
    public static int forget = 0x7f0900c6;
    public static int stPass = 0x7f0901a4;
    public static int stUrl = 0x7f0901a5;
    public static int stUser = 0x7f0901a6;
    public static int unlock = 0x7f0901eb;
    public static int newPass = 0x7f090138;
    public static int newPass2 = 0x7f090139;
    public static int words = 0x7f0901fa;
    public static int passphrase = 0x7f090159;
    public static int backup = 0x7f09005c;
    public static int backupPass = 0x7f09005d;
    public static int card = 0x7f090069;
    public static int body = 0x7f090063;
    public static int held = 0x7f0900d2;
    public static int reject = 0x7f09016a;
    public static int approve = 0x7f09004a;
    public static int autoLog = 0x7f090053;
    public static int go = 0x7f0900cb;
    public static int code = 0x7f090079;
    public static int country = 0x7f090084;
    public static int detail = 0x7f090094;
    public static int join = 0x7f0900e6;
    public static int tunnel = 0x7f0901e6;
    public static int link = 0x7f0900f1;
    public static int tunnelUp = 0x7f0901e7;
    public static int bundle = 0x7f090066;
    public static int open = 0x7f090142;
    public static int share = 0x7f09018e;
    public static int username = 0x7f0901ee;
    public static int password = 0x7f09015a;
    public static int remember = 0x7f09016b;
    public static int ip = 0x7f0900e3;
    public static int password2 = 0x7f09015b;
    public static int device = 0x7f090095;
    public static int verify = 0x7f0901ef;
    public static int inspect = 0x7f0900e0;
    public static int restore = 0x7f09016d;
    public static int auto = 0x7f09004e;
    public static int autoGas = 0x7f090052;
    public static int autoYield = 0x7f09005b;
    public static int autoMax = 0x7f090054;
    public static int autoUnshield = 0x7f09005a;
    public static int autoSave = 0x7f090059;
    public static int autoPerDay = 0x7f090057;
    public static int autoMaxOn = 0x7f090055;
    public static int autoOn = 0x7f090056;
    public static int state = 0x7f0901ac;
    public static int autoPerDayOn = 0x7f090058;
    public static int status = 0x7f0901af;
    public static int saveWhere = 0x7f090176;
    public static int saveDl = 0x7f090175;

    private id() {}
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f060060;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f080092;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001c;

    private string() {}
  }

  public static final class style {
    public static int Theme_Pirin = 0x7f110274;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f130000;
    public static int file_paths = 0x7f130001;
    public static int network_security_config = 0x7f130002;

    private xml() {}
  }
}
