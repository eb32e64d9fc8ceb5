package com.example;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f030002;

    public static int purple_200 = 0x7f03001b;

    public static int purple_500 = 0x7f03001c;

    public static int purple_700 = 0x7f03001d;

    public static int teal_200 = 0x7f03001f;

    public static int teal_700 = 0x7f030020;

    public static int white = 0x7f030023;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f05006d;

    public static int lc_player_icon_1791063658847 = 0x7f05006e;

    public static int lc_player_logo = 0x7f05006f;

    public static int lc_tv_banner = 0x7f050070;

    public static int placeholder_poster = 0x7f05007e;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0a0000;

    public static int ic_launcher_round = 0x7f0a0001;

    private mipmap() {}
  }

  public static final class string {
    public static int activation_instructions = 0x7f0d0000;

    public static int activation_notice = 0x7f0d0001;

    public static int activation_title = 0x7f0d0002;

    public static int app_architecture = 0x7f0d0004;

    public static int app_name = 0x7f0d0005;

    public static int app_version = 0x7f0d0006;

    public static int btn_back = 0x7f0d0007;

    public static int btn_close = 0x7f0d0008;

    public static int btn_continue = 0x7f0d0009;

    public static int btn_copy_credentials = 0x7f0d000a;

    public static int btn_device_info = 0x7f0d000b;

    public static int btn_favorite = 0x7f0d000c;

    public static int btn_favorited = 0x7f0d000d;

    public static int btn_refresh = 0x7f0d000e;

    public static int btn_refresh_status = 0x7f0d000f;

    public static int btn_retry = 0x7f0d0010;

    public static int btn_start_series = 0x7f0d0011;

    public static int btn_unlock = 0x7f0d0012;

    public static int btn_watch = 0x7f0d0013;

    public static int checking_status = 0x7f0d001b;

    public static int copied_to_clipboard = 0x7f0d0030;

    public static int device_id_label = 0x7f0d0033;

    public static int device_key_label = 0x7f0d0034;

    public static int lbl_categories = 0x7f0d006c;

    public static int lbl_channels = 0x7f0d006d;

    public static int lbl_continue_watching = 0x7f0d006e;

    public static int lbl_episodes = 0x7f0d006f;

    public static int lbl_guide_channels = 0x7f0d0070;

    public static int lbl_no_synopsis = 0x7f0d0071;

    public static int lbl_seasons = 0x7f0d0072;

    public static int lbl_server = 0x7f0d0073;

    public static int lbl_synopsis = 0x7f0d0074;

    public static int lbl_watch_fullscreen = 0x7f0d0075;

    public static int msg_cache_cleared = 0x7f0d00af;

    public static int msg_device_id_copied = 0x7f0d00b0;

    public static int msg_enter_parental_pin = 0x7f0d00b1;

    public static int msg_key_copied = 0x7f0d00b2;

    public static int msg_lists_refreshed = 0x7f0d00b3;

    public static int msg_loading_categories = 0x7f0d00b4;

    public static int msg_loading_channels = 0x7f0d00b5;

    public static int msg_loading_movies = 0x7f0d00b6;

    public static int msg_loading_preview = 0x7f0d00b7;

    public static int msg_loading_series = 0x7f0d00b8;

    public static int msg_no_active_list = 0x7f0d00b9;

    public static int msg_no_channels_found = 0x7f0d00ba;

    public static int msg_no_episodes_found = 0x7f0d00bb;

    public static int msg_no_movies_found = 0x7f0d00bc;

    public static int msg_no_other_list = 0x7f0d00bd;

    public static int msg_no_results_found = 0x7f0d00be;

    public static int msg_no_series_found = 0x7f0d00bf;

    public static int msg_nothing_to_continue_watching = 0x7f0d00c0;

    public static int msg_pin_changed = 0x7f0d00c1;

    public static int msg_pin_format_error = 0x7f0d00c2;

    public static int msg_pin_incorrect = 0x7f0d00c3;

    public static int msg_pin_mismatch = 0x7f0d00c4;

    public static int msg_protected_content = 0x7f0d00c5;

    public static int nav_live_tv = 0x7f0d00c6;

    public static int nav_movies = 0x7f0d00c7;

    public static int nav_series = 0x7f0d00c8;

    public static int nav_settings = 0x7f0d00c9;

    public static int settings_about_app_desc = 0x7f0d00cf;

    public static int settings_about_desc = 0x7f0d00d0;

    public static int settings_account_validity = 0x7f0d00d1;

    public static int settings_app_validity = 0x7f0d00d2;

    public static int settings_btn_cancel = 0x7f0d00d3;

    public static int settings_btn_confirm = 0x7f0d00d4;

    public static int settings_clear_cache = 0x7f0d00d5;

    public static int settings_clear_cache_btn = 0x7f0d00d6;

    public static int settings_clear_cache_desc = 0x7f0d00d7;

    public static int settings_clear_cache_dialog_msg = 0x7f0d00d8;

    public static int settings_clear_cache_dialog_title = 0x7f0d00d9;

    public static int settings_clear_cache_subtitle = 0x7f0d00da;

    public static int settings_coming_soon = 0x7f0d00db;

    public static int settings_copy = 0x7f0d00dc;

    public static int settings_device_dialog_title = 0x7f0d00dd;

    public static int settings_device_info_desc = 0x7f0d00de;

    public static int settings_device_info_title = 0x7f0d00df;

    public static int settings_language_subtitle = 0x7f0d00e0;

    public static int settings_language_title = 0x7f0d00e1;

    public static int settings_live_format_title = 0x7f0d00e2;

    public static int settings_login = 0x7f0d00e3;

    public static int settings_logout_btn = 0x7f0d00e4;

    public static int settings_logout_dialog_msg = 0x7f0d00e5;

    public static int settings_logout_dialog_title = 0x7f0d00e6;

    public static int settings_logout_list = 0x7f0d00e7;

    public static int settings_logout_list_desc = 0x7f0d00e8;

    public static int settings_my_account = 0x7f0d00e9;

    public static int settings_parental_change_pin = 0x7f0d00ea;

    public static int settings_parental_change_pin_desc = 0x7f0d00eb;

    public static int settings_parental_control = 0x7f0d00ec;

    public static int settings_parental_control_subtitle = 0x7f0d00ed;

    public static int settings_parental_disabled_badge = 0x7f0d00ee;

    public static int settings_parental_enabled_badge = 0x7f0d00ef;

    public static int settings_parental_protected_content = 0x7f0d00f0;

    public static int settings_parental_protected_content_desc = 0x7f0d00f1;

    public static int settings_parental_protection_disabled = 0x7f0d00f2;

    public static int settings_parental_protection_enabled = 0x7f0d00f3;

    public static int settings_parental_protection_title = 0x7f0d00f4;

    public static int settings_player_subtitle = 0x7f0d00f5;

    public static int settings_player_title = 0x7f0d00f6;

    public static int settings_qr_pairing = 0x7f0d00f7;

    public static int settings_qr_pairing_subtitle = 0x7f0d00f8;

    public static int settings_refresh_lists = 0x7f0d00f9;

    public static int settings_refresh_lists_subtitle = 0x7f0d00fa;

    public static int settings_section_about = 0x7f0d00fb;

    public static int settings_section_account = 0x7f0d00fc;

    public static int settings_section_device = 0x7f0d00fd;

    public static int settings_section_general = 0x7f0d00fe;

    public static int settings_section_parental = 0x7f0d00ff;

    public static int settings_section_playback = 0x7f0d0100;

    public static int settings_section_sidebar_header = 0x7f0d0101;

    public static int settings_server = 0x7f0d0102;

    public static int settings_switch_list = 0x7f0d0103;

    public static int settings_switch_list_subtitle = 0x7f0d0104;

    public static int settings_time_format_subtitle = 0x7f0d0105;

    public static int settings_time_format_title = 0x7f0d0106;

    public static int settings_title = 0x7f0d0107;

    public static int settings_unlimited = 0x7f0d0108;

    public static int status_active = 0x7f0d010c;

    public static int status_blocked = 0x7f0d010e;

    public static int status_connection_error = 0x7f0d010f;

    public static int status_expired = 0x7f0d0110;

    public static int status_label = 0x7f0d0111;

    public static int status_waiting_activation = 0x7f0d0112;

    public static int system_info_title = 0x7f0d0114;

    public static int settings_pair_phone = 0x7f0d0115;

    public static int cmn_close = 0x7f0d0116;

    public static int nav_home = 0x7f0d0117;

    public static int lbl_search = 0x7f0d0118;

    public static int lbl_recent = 0x7f0d0119;

    public static int lbl_my_lists = 0x7f0d011a;

    public static int btn_test_connection = 0x7f0d011b;

    public static int settings_auto_next_episode = 0x7f0d011c;

    public static int settings_parental_current_pin = 0x7f0d011d;

    public static int settings_parental_new_pin = 0x7f0d011e;

    public static int settings_orientation_title = 0x7f0d011f;

    public static int settings_orientation_auto = 0x7f0d0120;

    public static int settings_orientation_landscape = 0x7f0d0121;

    public static int settings_orientation_portrait = 0x7f0d0122;

    public static int player_previous_channel = 0x7f0d0123;

    public static int player_next_channel = 0x7f0d0124;

    public static int player_error_playback = 0x7f0d0125;

    private string() {}
  }

  public static final class style {
    public static int Theme_MyApplication = 0x7f0e002f;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f100000;

    public static int data_extraction_rules = 0x7f100001;

    public static int network_security_config = 0x7f100002;

    private xml() {}
  }
}
