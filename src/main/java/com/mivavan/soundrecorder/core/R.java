package com.mivavan.soundrecorder.core;

/**
 * Resource ids of the main project, exposed to the core package.
 */
public final class R {
    public static final class string {
        public static final int app_name = 2131296308;
        public static final int tos_url = 2131296552;
        public static final int privacy_url = 2131296548;
        public static final int translation_url = 2131296553;
        public static final int issue_tracker = 2131296481;
        public static final int common_market_app_pattern = 2131296474;
        public static final int banner_ad_unit_id = 2131296467;
        public static final int cloud_path = 2131296470;
        public static final int drop_box = 2131296476;
        public static final int dB = 2131296475;
        public static final int out_put_file = 2131296491;
        public static final int pref_max_bytes = 2131296515;
        public static final int pref_record_status = 2131296538;
        public static final int pref_record_time = 2131296539;
        public static final int pref_record_frame_count = 2131296536;
        public static final int pref_record_file_size = 2131296535;
        public static final int pref_record_output_file = 2131296537;
        public static final int pref_record_file_name = 2131296534;
        public static final int pref_about_credit = 2131296497;
        public static final int pref_channel = 2131296498;
        public static final int pref_cloud = 2131296499;
        public static final int pref_cloud_path = 2131296500;
        public static final int pref_cloud_type = 2131296501;
        public static final int pref_connected_wear = 2131296502;
        public static final int pref_datetime_filename = 2131296503;
        public static final int pref_enable_sound_graph = 2131296504;
        public static final int pref_external_player = 2131296505;
        public static final int pref_first_ran_timestamp = 2131296506;
        public static final int pref_gain = 2131296507;
        public static final int pref_google_account = 2131296508;
        public static final int pref_google_drive = 2131296509;
        public static final int pref_google_drive_charging_only = 2131296510;
        public static final int pref_google_drive_roaming = 2131296511;
        public static final int pref_google_drive_wifi_only = 2131296512;
        public static final int pref_hide_from_media_player = 2131296513;
        public static final int pref_hide_recording_notif_on_lock_screen = 2131296514;
        public static final int pref_noise_suppressor = 2131296516;
        public static final int pref_output_dir = 2131296517;
        public static final int pref_output_format = 2131296518;
        public static final int pref_premium = 2131296520;
        public static final int pref_profile_audio_source = 2131296521;
        public static final int pref_profile_bitrate = 2131296522;
        public static final int pref_profile_channel = 2131296523;
        public static final int pref_profile_format = 2131296524;
        public static final int pref_profile_gain = 2131296525;
        public static final int pref_profile_name = 2131296526;
        public static final int pref_profile_noise_suppressor = 2131296527;
        public static final int pref_profile_remove_echo = 2131296528;
        public static final int pref_profile_sample_rate = 2131296529;
        public static final int pref_profile_skip_silence = 2131296530;
        public static final int pref_profile_sound_original = 2131296531;
        public static final int pref_profile_sound_processed = 2131296532;
        public static final int pref_rate = 2131296533;
        public static final int pref_remove_echo = 2131296540;
        public static final int pref_screen_lock = 2131296541;
        public static final int pref_show_profile_changed_dialog_calibrate = 2131296542;
        public static final int pref_show_profile_changed_dialog_settings = 2131296543;
        public static final int pref_silence = 2131296544;
        public static final int pref_switch_silent_mode = 2131296545;
        public static final int pref_theme = 2131296546;
        public static final int pref_wave_graph = 2131296547;
        public static final int mp3_name = 2131296487;
        public static final int aac = 2131296448;
        public static final int aac_short_name = 2131296449;
        public static final int three_gpp = 2131296550;
        public static final int three_gpp_short_name = 2131296551;
        public static final int amr = 2131296462;
        public static final int amr_short_name = 2131296463;
        public static final int wav = 2131296554;
        public static final int wav_short_name = 2131296555;
        public static final int mp4 = 2131296488;
        public static final int mp3 = 2131296486;
        public static final int ogg = 2131296490;
        public static final int flac = 2131296480;

    }


    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }
}
