package com.google.android.gms.ads;

public final class R {

	public static final class style {
		public static final int Theme_IAPTheme = 2131624107;
	}

	public static final class string {
		public static final int accept = 2131558644;
		public static final int common_android_wear_notification_needs_update_text = 2131558646;
		public static final int common_android_wear_update_text = 2131558647;
		public static final int common_android_wear_update_title = 2131558648;
		public static final int common_google_play_services_enable_button = 2131558649;
		public static final int common_google_play_services_enable_text = 2131558650;
		public static final int common_google_play_services_enable_title = 2131558651;
		public static final int common_google_play_services_error_notification_requested_by_msg = 2131558652;
		public static final int common_google_play_services_install_button = 2131558653;
		public static final int common_google_play_services_install_text_phone = 2131558654;
		public static final int common_google_play_services_install_text_tablet = 2131558655;
		public static final int common_google_play_services_install_title = 2131558656;
		public static final int common_google_play_services_invalid_account_text = 2131558657;
		public static final int common_google_play_services_invalid_account_title = 2131558658;
		public static final int common_google_play_services_needs_enabling_title = 2131558659;
		public static final int common_google_play_services_network_error_text = 2131558660;
		public static final int common_google_play_services_network_error_title = 2131558661;
		public static final int common_google_play_services_notification_needs_installation_title = 2131558662;
		public static final int common_google_play_services_notification_needs_update_title = 2131558663;
		public static final int common_google_play_services_notification_ticker = 2131558664;
		public static final int common_google_play_services_unknown_issue = 2131558665;
		public static final int common_google_play_services_unsupported_text = 2131558666;
		public static final int common_google_play_services_unsupported_title = 2131558667;
		public static final int common_google_play_services_update_button = 2131558668;
		public static final int common_google_play_services_update_text = 2131558669;
		public static final int common_google_play_services_update_title = 2131558670;
		public static final int common_open_on_phone = 2131558671;
		public static final int common_signin_button_text = 2131558672;
		public static final int common_signin_button_text_long = 2131558673;
		public static final int create_calendar_message = 2131558677;
		public static final int create_calendar_title = 2131558678;
		public static final int decline = 2131558682;
		public static final int store_picture_message = 2131558710;
		public static final int store_picture_title = 2131558711;
	}

	public static final class raw {
		public static final int gtm_analytics = 2131099648;
	}

	public static final class integer {
		public static final int google_play_services_version = 2131492865;
	}

	public static final class id {
		public static final int adjust_height = 2131427350;
		public static final int adjust_width = 2131427351;
		public static final int none = 2131427342;
		public static final int normal = 2131427338;
		public static final int wrap_content = 2131427359;
	}

	public static final class drawable {
		public static final int common_full_open_on_phone = 2130837565;
		public static final int common_ic_googleplayservices = 2130837566;
		public static final int common_signin_btn_icon_dark = 2130837567;
		public static final int common_signin_btn_icon_disabled_dark = 2130837568;
		public static final int common_signin_btn_icon_disabled_focus_dark = 2130837569;
		public static final int common_signin_btn_icon_disabled_focus_light = 2130837570;
		public static final int common_signin_btn_icon_disabled_light = 2130837571;
		public static final int common_signin_btn_icon_focus_dark = 2130837572;
		public static final int common_signin_btn_icon_focus_light = 2130837573;
		public static final int common_signin_btn_icon_light = 2130837574;
		public static final int common_signin_btn_icon_normal_dark = 2130837575;
		public static final int common_signin_btn_icon_normal_light = 2130837576;
		public static final int common_signin_btn_icon_pressed_dark = 2130837577;
		public static final int common_signin_btn_icon_pressed_light = 2130837578;
		public static final int common_signin_btn_text_dark = 2130837579;
		public static final int common_signin_btn_text_disabled_dark = 2130837580;
		public static final int common_signin_btn_text_disabled_focus_dark = 2130837581;
		public static final int common_signin_btn_text_disabled_focus_light = 2130837582;
		public static final int common_signin_btn_text_disabled_light = 2130837583;
		public static final int common_signin_btn_text_focus_dark = 2130837584;
		public static final int common_signin_btn_text_focus_light = 2130837585;
		public static final int common_signin_btn_text_light = 2130837586;
		public static final int common_signin_btn_text_normal_dark = 2130837587;
		public static final int common_signin_btn_text_normal_light = 2130837588;
		public static final int common_signin_btn_text_pressed_dark = 2130837589;
		public static final int common_signin_btn_text_pressed_light = 2130837590;
		public static final int ic_plusone_medium_off_client = 2130837627;
		public static final int ic_plusone_small_off_client = 2130837628;
		public static final int ic_plusone_standard_off_client = 2130837629;
		public static final int ic_plusone_tall_off_client = 2130837630;
	}

	public static final class color {
		public static final int common_action_bar_splitter = 2131296288;
		public static final int common_signin_btn_dark_text_default = 2131296289;
		public static final int common_signin_btn_dark_text_disabled = 2131296290;
		public static final int common_signin_btn_dark_text_focused = 2131296291;
		public static final int common_signin_btn_dark_text_pressed = 2131296292;
		public static final int common_signin_btn_default_background = 2131296293;
		public static final int common_signin_btn_light_text_default = 2131296294;
		public static final int common_signin_btn_light_text_disabled = 2131296295;
		public static final int common_signin_btn_light_text_focused = 2131296296;
		public static final int common_signin_btn_light_text_pressed = 2131296297;
		public static final int common_signin_btn_text_dark = 2131296348;
		public static final int common_signin_btn_text_light = 2131296349;
	}

	public static final class styleable {
		public static final int[] AdsAttrs;
		public static final int AdsAttrs_adSize = 0;
		public static final int[] LoadingImageView;

		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
		public static final int LoadingImageView_circleCrop = 2;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;

		static {
			AdsAttrs = new int[] { 2130771999, 2130772000, 2130772001 };
			LoadingImageView = new int[] { 2130772014, 2130772015, 2130772016 };
		}
	}

	public static final class attr {

		public static final int adSize = 2130771999;
		public static final int adSizes = 2130772000;
		public static final int adUnitId = 2130772001;
		public static final int circleCrop = 2130772016;
		public static final int imageAspectRatio = 2130772015;
		public static final int imageAspectRatioAdjust = 2130772014;
	}
}
