package de.obnevio.privatmessenger;

public final class R {

  private R() {
  }

  public static final class drawable {
    public static int ic_camera = 2131165307;
    public static int ic_chevron_up = 2131165308;
    public static int ic_ciphernote = 2131165309;
    public static int ic_emoji = 2131165310;
    public static int ic_location_pin = 2131165311;
    public static int ic_lock_closed = 2131165312;
    public static int ic_lock_open = 2131165313;
    public static int ic_mic = 2131165314;
    public static int ic_more = 2131165315;
    public static int ic_nav_chat = 2131165316;
    public static int ic_nav_contacts = 2131165317;
    public static int ic_nav_profile = 2131165318;
    public static int ic_nav_settings = 2131165319;
    public static int ic_pause = 2131165320;
    public static int ic_play = 2131165321;
    public static int ic_plus = 2131165322;
    public static int ic_send_envelope = 2131165323;
    public static int ic_trash = 2131165324;
    public static int location_preview_schematic = 2131165325;
    public static int profile_avatar_17 = 2131165339;
    public static int profile_avatar_18 = 2131165340;
    public static int profile_avatar_19 = 2131165341;
    public static int profile_avatar_20 = 2131165342;
    public static int profile_avatar_21 = 2131165343;
    public static int profile_avatar_atlas = 2131165344;

    private drawable() {
    }
  }

  public static final class raw {
    public static int isrgrootx1 = 2131492865;

    private raw() {
    }
  }

  public static final class string {
    public static int app_name = 2131558428;
    public static int gcm_defaultSenderId = 2131558464;
    public static int google_api_key = 2131558468;
    public static int google_app_id = 2131558469;
    public static int google_crash_reporting_api_key = 2131558470;
    public static int google_storage_bucket = 2131558471;
    public static int project_id = 2131558472;

    private string() {
    }
  }

  public static final class xml {
    public static int camera_file_paths = 2131755008;

    private xml() {
    }
  }
}
