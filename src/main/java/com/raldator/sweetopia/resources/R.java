package com.raldator.sweetopia.resources;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static final int app_icon=0x7f070092;
    public static final int not=0x7f070103;
  }

  public static final class id {
    private id() {}

    public static final int progressbar_view=0x7f08017b;
  }

  public static final class layout {
    private layout() {}

    public static final int clear=0x7f0b003c;
    public static final int layoutmain=0x7f0b0054;
  }

  public static final class string {
    private string() {}

    public static final int app_name=0x7f0e003e;
    public static final int com_crashlytics_android_build_id=0x7f0e0045;
    public static final int default_web_client_id=0x7f0e006f;
    public static final int facebook_app_id=0x7f0e0073;
    public static final int facebook_content_provider=0x7f0e0074;
    public static final int facebook_init_provider=0x7f0e0075;
    public static final int firebase_database_url=0x7f0e0077;
    public static final int gcm_defaultSenderId=0x7f0e0079;
    public static final int google_api_key=0x7f0e007a;
    public static final int google_app_id=0x7f0e007b;
    public static final int google_crash_reporting_api_key=0x7f0e007c;
    public static final int google_games_app_id=0x7f0e007d;
    public static final int google_storage_bucket=0x7f0e007e;
    public static final int notification_channelid=0x7f0e0096;
    public static final int project_id=0x7f0e00a6;
  }

  public static final class style {
    private style() {}

    public static final int BaseUnityTheme=0x7f0f00c3;
    public static final int UnityThemeSelector=0x7f0f0181;
    public static final int UnityThemeSelector_Translucent=0x7f0f0182;
  }

  public static final class xml {
    private xml() {}

    public static final int backup_rule=0x7f110001;
    public static final int file_paths=0x7f110002;
  }
}
