package com.renbebex;

public final class R {

    public static final class attr {
    }

    public static final class color {
        public static final int game_detail = 2131034114;
        public static final int game_name = 2131034113;
        public static final int layout_bg = 2131034112;
        public static final int share_btn_text_color = 2131034115;
        public static final int title_button_color = 2131034116;
    }

    public static final class drawable {
        public static final int bg_default = 2130837504;
        public static final int default_head = 2130837505;
        public static final int dialog_close = 2130837506;
        public static final int dialog_close_over = 2130837507;
        public static final int dialog_close_select = 2130837508;
        public static final int dialog_close_selector = 2130837509;
        public static final int edit_bg = 2130837510;
        public static final int game_icon_test2 = 2130837511;
        public static final int icon = 2130837512;
        public static final int icon_small = 2130837513;
        public static final int invite_flag = 2130837514;
        public static final int invite_grid_tips_bg = 2130837515;
        public static final int invite_item_bg = 2130837516;
        public static final int invite_item_fg = 2130837517;
        public static final int invite_item_fg_click = 2130837518;
        public static final int loading = 2130837519;
        public static final int loading_01 = 2130837520;
        public static final int loading_02 = 2130837521;
        public static final int loading_03 = 2130837522;
        public static final int loading_04 = 2130837523;
        public static final int loading_05 = 2130837524;
        public static final int loading_06 = 2130837525;
        public static final int loading_07 = 2130837526;
        public static final int loading_08 = 2130837527;
        public static final int loading_09 = 2130837528;
        public static final int loading_10 = 2130837529;
        public static final int login_del = 2130837530;
        public static final int no_invite_flag = 2130837531;
        public static final int share_2_blog = 2130837532;
        public static final int share_app_bg = 2130837533;
        public static final int share_btn_bg = 2130837534;
        public static final int share_btn_normal = 2130837535;
        public static final int share_btn_pressed = 2130837536;
        public static final int share_edit_bg = 2130837537;
        public static final int share_img_bg = 2130837538;
        public static final int splash = 2130837539;
        public static final int title_back = 2130837540;
        public static final int title_bg = 2130837541;
        public static final int title_btn_backbg = 2130837542;
        public static final int title_btn_bg = 2130837543;
        public static final int title_btn_bgback_normal = 2130837544;
        public static final int title_btn_bgback_pressed = 2130837545;
        public static final int title_btn_normal = 2130837546;
        public static final int title_btn_pressed = 2130837547;
        public static final int title_button_left = 2130837548;
        public static final int title_button_right = 2130837549;
        public static final int title_left_bg = 2130837550;
        public static final int title_press_left = 2130837551;
        public static final int title_press_right = 2130837552;
        public static final int title_refresh = 2130837553;
        public static final int title_right_bg = 2130837554;
        public static final int titlebg_bottom = 2130837555;
        public static final int titlebg_top = 2130837556;
        public static final int ts_splash_bg = 2130837557;
        public static final int translucent_background = 2130837558;
    }

    public static final class id {
        public static final int Btn_wb_share = 2131230767;
        public static final int ButtonBack = 2131230726;
        public static final int ButtonInvite = 2131230727;
        public static final int EditText_wb_content = 2131230762;
        public static final int ImageTitleBottom = 2131230730;
        public static final int ImageTitleTop = 2131230725;
        public static final int ImgBtn_wb_ret = 2131230766;
        public static final int ImgView_gameIcon = 2131230763;
        public static final int RelativeLayout01 = 2131230731;
        public static final int RelativeLayout1 = 2131230722;
        public static final int RelativeLayoutContent = 2131230756;
        public static final int RelativeLayoutTitle = 2131230724;
        public static final int SplashImage = 2131230755;
        public static final int TextView_gameDetail = 2131230765;
        public static final int TextView_gameName = 2131230764;
        public static final int button1 = 2131230759;
        public static final int button2 = 2131230760;
        public static final int down_pb = 2131230721;
        public static final int down_tv = 2131230752;
        public static final int dwon_tv = 2131230720;
        public static final int editText1 = 2131230758;
        public static final int grid01 = 2131230723;
        public static final int imageView1 = 2131230733;
        public static final int inviteFlag = 2131230734;
        public static final int inviteFlagText = 2131230735;
        public static final int inviteLoading = 2131230738;
        public static final int inviteLoadingFg = 2131230737;
        public static final int itembg = 2131230732;
        public static final int itemfg = 2131230736;
        public static final int midpform = 2131230739;
        public static final int midpform_linearlayout = 2131230740;
        public static final int midpgauge = 2131230741;
        public static final int midpgauge_label = 2131230742;
        public static final int midpgauge_progressbar = 2131230743;
        public static final int midplist = 2131230744;
        public static final int midplistitem = 2131230745;
        public static final int midplistitem_image = 2131230746;
        public static final int midplistitem_text = 2131230747;
        public static final int midpstringitem = 2131230748;
        public static final int midpstringitem_label = 2131230749;
        public static final int midpstringitem_value = 2131230750;
        public static final int not_image = 2131230751;
        public static final int progress = 2131230761;
        public static final int shareImageView = 2131230757;
        public static final int splash_body = 2131230754;
        public static final int textView1 = 2131230728;
        public static final int textView2 = 2131230729;
        public static final int widget0 = 2131230753;
    }

    public static final class layout {
        public static final int download_logger_process_layout = 2130903040;
        public static final int invite_grid = 2130903041;
        public static final int invite_grid_item = 2130903042;
        public static final int midpform = 2130903043;
        public static final int midpgauge = 2130903044;
        public static final int midplist = 2130903045;
        public static final int midplistitem = 2130903046;
        public static final int midpstringitem = 2130903047;
        public static final int notification = 2130903048;
        public static final int splash = 2130903049;
        public static final int ts_download_layout = 2130903050;
        public static final int ts_share_app = 2130903051;
        public static final int ts_splash_layout = 2130903052;
        public static final int weibo_share = 2130903053;
    }

    public static final class raw {
        public static final int m_battle_pet = 2130968576;
        public static final int m_battle_skill = 2130968577;
        public static final int m_battle_weapon = 2130968578;
        public static final int m_game_battle = 2130968579;
        public static final int m_game_fuben = 2130968580;
        public static final int m_game_menpai = 2130968581;
        public static final int m_game_outdoor = 2130968582;
        public static final int m_game_town = 2130968583;
        public static final int m_login = 2130968584;
    }

    public static final class string {
        public static final int activity_animation_duration = 2131099649;
        public static final int alert_message = 2131099651;
        public static final int app_error_dialog_message = 2131099675;
        public static final int app_error_dialog_title = 2131099674;
        public static final int app_name = 2131099648;
        public static final int app_running_dialog_msg = 2131099667;
        public static final int app_running_dialog_title = 2131099666;
        public static final int app_update_dialog_cancel = 2131099672;
        public static final int app_update_dialog_exit = 2131099673;
        public static final int app_update_dialog_message = 2131099669;
        public static final int app_update_dialog_message2 = 2131099670;
        public static final int app_update_dialog_ok = 2131099671;
        public static final int app_update_dialog_title = 2131099668;
        public static final int authorize_error_message = 2131099655;
        public static final int authorize_error_title = 2131099654;
        public static final int cancel = 2131099653;
        public static final int cancel_download_logger_warning = 2131099689;
        public static final int choose_person_tips1 = 2131099693;
        public static final int choose_person_tips2 = 2131099694;
        public static final int comm_connect_exception = 2131099688;
        public static final int comm_exception = 2131099687;
        public static final int download_completed = 2131099685;
        public static final int download_exception = 2131099686;
        public static final int download_progress = 2131099684;
        public static final int edit_hints = 2131099698;
        public static final int game_detail_test = 2131099700;
        public static final int game_name_test = 2131099699;
        public static final int hello = 2131099720;
        public static final int invite_count_0 = 2131099711;
        public static final int invite_empty = 2131099707;
        public static final int invite_empty_nofriends = 2131099708;
        public static final int invite_fail = 2131099710;
        public static final int invite_flag_text = 2131099705;
        public static final int invite_grid_tips = 2131099704;
        public static final int invite_max = 2131099692;
        public static final int invite_succeed = 2131099709;
        public static final int login = 2131099701;
        public static final int menu_exit = 2131099676;
        public static final int menu_return_home = 2131099677;
        public static final int network_failed = 2131099659;
        public static final int no_permission_access_sdcard = 2131099682;
        public static final int noinvite_flag_text = 2131099706;
        public static final int ok = 2131099652;
        public static final int qq_login_download_exception = 2131099681;
        public static final int qq_login_download_message = 2131099679;
        public static final int qq_login_download_positive = 2131099680;
        public static final int qq_login_download_title = 2131099678;
        public static final int ready_to_download_logger = 2131099683;
        public static final int result_login_error = 2131099661;
        public static final int result_login_succeed = 2131099662;
        public static final int result_login_valid_code = 2131099663;
        public static final int result_no_login_message = 2131099665;
        public static final int result_no_netword_error_message = 2131099664;
        public static final int result_pas_error = 2131099660;
        public static final int share_pic_fail = 2131099715;
        public static final int share_pic_not_exist = 2131099716;
        public static final int share_pic_succeed = 2131099714;
        public static final int share_pic_too_large = 2131099717;
        public static final int share_text = 2131099713;
        public static final int share_tips = 2131099697;
        public static final int share_to = 2131099712;
        public static final int title_choose_person = 2131099691;
        public static final int title_confirm_btn = 2131099690;
        public static final int title_invite_screen = 2131099702;
        public static final int title_invite_title = 2131099703;
        public static final int title_share = 2131099696;
        public static final int title_share_btn = 2131099695;
        public static final int userinfo_error_message = 2131099657;
        public static final int userinfo_error_title = 2131099656;
        public static final int userinfo_time_error_message = 2131099658;
        public static final int version = 2131099650;
        public static final int weibo_fail = 2131099719;
        public static final int weibo_not_notify = 2131099718;
    }

    public static final class style {
        public static final int Theme_Translucent = 2131165192;
        public static final int login_EditText = 2131165184;
        public static final int login_TextAccount = 2131165185;
        public static final int qq_dialog_frame_btn = 2131165187;
        public static final int qq_dialog_frame_title = 2131165186;
        public static final int qq_dialog_progress_content1_qq_dialog_msg_id = 2131165188;
        public static final int title = 2131165190;
        public static final int title_button = 2131165189;
        public static final int title_invite_screen = 2131165191;
    }
}
