package com.android.databinding.library;

public final class R {

    private R() {}

    public static final class styleable {

        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamily = new int[]{2130968803, 2130968804, 2130968805, 2130968806, 2130968807, 2130968808};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int[] FontFamilyFont = new int[]{};

        private styleable() {}
    }

    public static final class style {

        public static final int TextAppearance_Compat_Notification_Line2 = 2131820861;
        public static final int TextAppearance_Compat_Notification_Time = 2131820864;
        public static final int TextAppearance_Compat_Notification_Title = 2131820866;
        public static final int TextAppearance_Compat_Notification = 2131820858;
        public static final int Widget_Compat_NotificationActionText = 2131821037;
        public static final int TextAppearance_Compat_Notification_Info = 2131820859;
        public static final int Widget_Compat_NotificationActionContainer = 2131821036;

        private style() {}
    }

    public static final class string {

        public static final int status_bar_notification_info_overflow = 2131755474;

        private string() {}
    }

    public static final class layout {

        public static final int notification_action_tombstone = 2131493065;
        public static final int notification_template_icon_group = 2131493073;
        public static final int notification_template_custom_big = 2131493072;
        public static final int notification_template_part_chronometer = 2131493077;
        public static final int notification_action = 2131493064;
        public static final int notification_template_part_time = 2131493078;

        private layout() {}
    }

    public static final class integer {

        public static final int status_bar_notification_info_maxnum = 2131361811;

        private integer() {}
    }

    public static final class id {

        public static final int icon_group = 2131296563;
        public static final int right_icon = 2131296835;
        public static final int async = 2131296311;
        public static final int title = 2131296972;
        public static final int chronometer = 2131296396;
        public static final int line3 = 2131296689;
        public static final int forever = 2131296482;
        public static final int text2 = 2131296956;
        public static final int actions = 2131296294;
        public static final int notification_background = 2131296777;
        public static final int normal = 2131296775;
        public static final int time = 2131296970;
        public static final int line1 = 2131296688;
        public static final int action_container = 2131296273;
        public static final int action_image = 2131296281;
        public static final int action_text = 2131296288;
        public static final int text = 2131296955;
        public static final int info = 2131296575;
        public static final int notification_main_column_container = 2131296779;
        public static final int italic = 2131296577;
        public static final int icon = 2131296562;
        public static final int blocking = 2131296336;
        public static final int notification_main_column = 2131296778;
        public static final int action_divider = 2131296275;
        public static final int dataBinding;
        public static final int right_side = 2131296836;

        static {
            dataBinding = 2131296420;
        }

        private id() {}
    }

    public static final class drawable {

        public static final int notification_action_background = 2131230896;
        public static final int notification_bg = 2131230897;
        public static final int notification_tile_bg = 2131230906;
        public static final int notification_bg_low_pressed = 2131230900;
        public static final int notification_bg_low = 2131230898;
        public static final int notify_panel_notification_icon_bg = 2131230907;
        public static final int notification_template_icon_bg = 2131230904;
        public static final int notification_bg_low_normal = 2131230899;
        public static final int notification_bg_normal = 2131230901;
        public static final int notification_template_icon_low_bg = 2131230905;
        public static final int notification_bg_normal_pressed = 2131230902;
        public static final int notification_icon_background = 2131230903;

        private drawable() {}
    }

    public static final class dimen {

        public static final int compat_button_padding_vertical_material = 2131165268;
        public static final int notification_big_circle_margin = 2131165398;
        public static final int notification_large_icon_width = 2131165401;
        public static final int compat_button_padding_horizontal_material = 2131165267;
        public static final int notification_top_pad = 2131165409;
        public static final int notification_right_icon_size = 2131165404;
        public static final int notification_subtext_size = 2131165408;
        public static final int compat_button_inset_vertical_material = 2131165266;
        public static final int notification_main_column_padding_top = 2131165402;
        public static final int compat_control_corner_material = 2131165269;
        public static final int notification_small_icon_size_as_large = 2131165407;
        public static final int compat_button_inset_horizontal_material = 2131165265;
        public static final int notification_content_margin_start = 2131165399;
        public static final int notification_action_text_size = 2131165397;
        public static final int notification_small_icon_background_padding = 2131165406;
        public static final int notification_media_narrow_margin = 2131165403;
        public static final int notification_action_icon_size = 2131165396;
        public static final int notification_top_pad_large_text = 2131165410;
        public static final int notification_large_icon_height = 2131165400;
        public static final int notification_right_side_padding_top = 2131165405;
        private dimen() {}
    }

    public static final class color {

        public static final int notification_action_color_filter = 2131099873;
        public static final int notification_icon_bg_color = 2131099874;
        public static final int ripple_material_light = 2131099900;
        public static final int secondary_text_default_material_light = 2131099902;

        private color() {}
    }

    public static final class bool {

        public static final int abc_action_bar_embed_tabs = 2131034112;

        private bool() {}
    }

    public static final class attr {

        public static final int fontProviderQuery = 2130968808;
        public static final int fontProviderFetchStrategy = 2130968805;
        public static final int fontProviderAuthority = 2130968803;
        public static final int font = 2130968801;
        public static final int fontProviderCerts = 2130968804;
        public static final int fontStyle = 2130968809;
        public static final int fontWeight = 2130968811;
        public static final int fontProviderPackage = 2130968807;
        public static final int fontProviderFetchTimeout = 2130968806;

        private attr() {}
    }
}
