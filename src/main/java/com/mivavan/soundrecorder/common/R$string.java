/*
 * Holds named int constants for string entries, in two kinds that behave differently. Most fields
 * have a constant initializer on their declaration. A smaller set is declared blank and gets its
 * value in the static block at the end. Callers read all of them by name, but the compiler treats
 * the two kinds differently, as the comments below explain.
 */
package com.mivavan.soundrecorder.common;

/**
 * Declares only static fields, so every use goes through the class name. Being final, it cannot be
 * subclassed.
 */
public final class R$string {
    /**
     * Blank final with no initializer, so it is not a constant expression. The compiler does not
     * copy its value into callers, a read triggers class initialization, and it cannot be used as
     * a switch case label. Its value is set in the static block.
     */
    public static final int aac;
    /**
     * Constant variable: the compiler copies this literal into every class that reads it. Changing
     * the number here reaches a caller only after that caller is recompiled.
     */
    public static final int aac_short_name = 2131689474;
    public static final int abc_action_bar_home_description = 2131689475;
    public static final int abc_action_bar_up_description = 2131689476;
    public static final int abc_action_menu_overflow_description = 2131689477;
    public static final int abc_action_mode_done = 2131689478;
    public static final int abc_activity_chooser_view_see_all = 2131689479;
    public static final int abc_activitychooserview_choose_application = 2131689480;
    public static final int abc_capital_off = 2131689481;
    public static final int abc_capital_on = 2131689482;
    public static final int abc_menu_alt_shortcut_label = 2131689483;
    public static final int abc_menu_ctrl_shortcut_label = 2131689484;
    public static final int abc_menu_delete_shortcut_label = 2131689485;
    public static final int abc_menu_enter_shortcut_label = 2131689486;
    public static final int abc_menu_function_shortcut_label = 2131689487;
    public static final int abc_menu_meta_shortcut_label = 2131689488;
    public static final int abc_menu_shift_shortcut_label = 2131689489;
    public static final int abc_menu_space_shortcut_label = 2131689490;
    public static final int abc_menu_sym_shortcut_label = 2131689491;
    public static final int abc_prepend_shortcut_label = 2131689492;
    public static final int abc_search_hint = 2131689493;
    public static final int abc_searchview_description_clear = 2131689494;
    public static final int abc_searchview_description_query = 2131689495;
    public static final int abc_searchview_description_search = 2131689496;
    public static final int abc_searchview_description_submit = 2131689497;
    public static final int abc_searchview_description_voice = 2131689498;
    public static final int abc_shareactionprovider_share_with = 2131689499;
    public static final int abc_shareactionprovider_share_with_application = 2131689500;
    public static final int abc_toolbar_collapse_description = 2131689501;
    /**
     * Blank final like aac, so it is read at run time, while amr_short_name just below is inlined
     * into callers.
     */
    public static final int amr;
    public static final int amr_short_name = 2131689506;
    public static final int app_name = 2131689507;
    public static final int banner_ad_unit_id = 2131689515;
    public static final int cloud_path = 2131689530;
    public static final int common_market_app_pattern = 2131689555;
    public static final int dB = 2131689564;
    public static final int drop_box = 2131689575;
    /**
     * Blank final with no short-name partner declared here; it is assigned only in the static
     * block.
     */
    public static final int flac;
    public static final int issue_tracker = 2131689600;
    /**
     * Unlike most other format names, mp3 carries its initializer inline, so it is a compile-time
     * constant.
     */
    public static final int mp3 = 2131689612;
    public static final int mp3_name = 2131689613;
    /**
     * Blank final, so code matching an int against mp4 must use an if test rather than a switch
     * case.
     */
    public static final int mp4;
    public static final int ogg = 2131689625;
    /**
     * First of the blank finals outside the format names. The static block must assign each such
     * field exactly once, or the class fails to compile.
     */
    public static final int out_put_file;
    public static final int pref_about_credit = 2131689644;
    public static final int pref_channel = 2131689645;
    /**
     * pref_cloud and pref_cloud_path are blank, while pref_cloud_type next to them is a constant,
     * so the three are resolved at different times.
     */
    public static final int pref_cloud;
    public static final int pref_cloud_path;
    public static final int pref_cloud_type = 2131689648;
    public static final int pref_connected_wear = 2131689649;
    public static final int pref_datetime_filename;
    /**
     * The run of blank pref_ fields here all get their values in the static block.
     */
    public static final int pref_enable_sound_graph;
    public static final int pref_external_player;
    public static final int pref_first_ran_timestamp;
    public static final int pref_gain = 2131689654;
    public static final int pref_google_account;
    public static final int pref_google_drive = 2131689656;
    public static final int pref_google_drive_charging_only;
    public static final int pref_google_drive_roaming;
    public static final int pref_google_drive_wifi_only;
    public static final int pref_hide_from_media_player;
    public static final int pref_hide_recording_notif_on_lock_screen;
    public static final int pref_max_bytes = 2131689662;
    public static final int pref_noise_suppressor = 2131689663;
    public static final int pref_output_dir;
    public static final int pref_output_format = 2131689665;
    public static final int pref_premium;
    public static final int pref_profile_audio_source = 2131689668;
    public static final int pref_profile_bitrate = 2131689669;
    public static final int pref_profile_channel = 2131689670;
    public static final int pref_profile_format = 2131689671;
    public static final int pref_profile_gain = 2131689672;
    public static final int pref_profile_name = 2131689673;
    public static final int pref_profile_noise_suppressor = 2131689674;
    public static final int pref_profile_remove_echo = 2131689675;
    public static final int pref_profile_sample_rate = 2131689676;
    public static final int pref_profile_skip_silence = 2131689677;
    public static final int pref_profile_sound_original = 2131689678;
    public static final int pref_profile_sound_processed = 2131689679;
    public static final int pref_rate = 2131689680;
    public static final int pref_record_file_name = 2131689681;
    public static final int pref_record_file_size = 2131689682;
    public static final int pref_record_frame_count = 2131689683;
    public static final int pref_record_output_file = 2131689684;
    public static final int pref_record_status = 2131689685;
    public static final int pref_record_time = 2131689686;
    public static final int pref_remove_echo = 2131689687;
    /**
     * Blank final among constant neighbours; it is assigned near the end of the static block.
     */
    public static final int pref_screen_lock;
    public static final int pref_show_profile_changed_dialog_calibrate = 2131689689;
    public static final int pref_show_profile_changed_dialog_settings = 2131689690;
    public static final int pref_silence = 2131689691;
    public static final int pref_switch_silent_mode = 2131689692;
    public static final int pref_theme = 2131689693;
    public static final int pref_wave_graph = 2131689694;
    public static final int privacy_url = 2131689698;
    public static final int search_menu_title = 2131689736;
    public static final int status_bar_notification_info_overflow = 2131689746;
    /**
     * Blank final; its three_gpp_short_name partner below is a constant.
     */
    public static final int three_gpp;
    public static final int three_gpp_short_name = 2131689759;
    public static final int tos_url = 2131689762;
    public static final int translation_url = 2131689764;
    /**
     * Last blank final declared; the static block sets it last.
     */
    public static final int wav;
    public static final int wav_short_name = 2131689775;

    static {

        // Java requires each blank final above to be definitely assigned exactly once here. A
        // missing or repeated assignment is a compile error. The order of these statements has no
        // effect, because none of them reads another field.
        out_put_file = 2131689631;
        pref_output_dir = 2131689664;
        pref_cloud = 2131689646;
        pref_cloud_path = 2131689647;

        // The pref_ values assigned here are not constant expressions. Code that compares an int
        // against them needs equality tests rather than switch labels.
        pref_datetime_filename = 2131689650;
        pref_enable_sound_graph = 2131689651;
        pref_external_player = 2131689652;
        pref_first_ran_timestamp = 2131689653;

        // Assigned on its own, between the date and drive groups. Moving it within the block
        // changes nothing, since no statement here reads another field.
        pref_google_account = 2131689655;

        pref_google_drive_charging_only = 2131689657;
        pref_google_drive_roaming = 2131689658;
        pref_google_drive_wifi_only = 2131689659;
        pref_hide_from_media_player = 2131689660;
        pref_hide_recording_notif_on_lock_screen = 2131689661;

        // pref_premium is set here even though it is declared between constant fields.
        pref_premium = 2131689667;

        // pref_screen_lock is the last of the pref_ blank finals to be assigned.
        pref_screen_lock = 2131689688;

        // Format-named fields start here. Each blank format field such as aac sits beside a
        // constant _short_name field above, so the two in a pair are resolved at different times.
        aac = 2131689472;

        // amr is assigned here; amr_short_name is already fixed at compile time.
        amr = 2131689504;

        // flac is assigned with no paired short-name constant.
        flac = 2131689591;

        // mp4 is assigned here, next to the inline constant mp3.
        mp4 = 2131689614;

        // three_gpp is paired with the constant three_gpp_short_name.
        three_gpp = 2131689757;

        // After this assignment, every field in the class holds its value. The block runs once,
        // when the class is first initialized.
        wav = 2131689773;
    }

}
