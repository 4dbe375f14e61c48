package androidx.viewpager;

public final class R {

    private R() {}

    // Drawable resources
    public static final class drawable {
        private drawable() {}

        public static int notification_action_background = 2131230898;
        public static int notification_bg = 2131230899;
        public static int notification_bg_low = 2131230900;
        public static int notification_bg_low_normal = 2131230901;
        public static int notification_bg_low_pressed = 2131230902;
        public static int notification_bg_normal = 2131230903;
        public static int notification_bg_normal_pressed = 2131230904;
        public static int notification_icon_background = 2131230905;
        public static int notification_template_icon_bg = 2131230907;
        public static int notification_template_icon_low_bg = 2131230908;
        public static int notification_tile_bg = 2131230909;
        public static int notify_panel_notification_icon_bg = 2131230911;
    }

    // String resources
    public static final class string {
        private string() {}

        public static int status_bar_notification_info_overflow = 2131689673;
    }

    // Color resources
    public static final class color {
        private color() {}

        public static int notification_action_color_filter = 2131099751;
        public static int notification_icon_bg_color = 2131099752;
        public static int ripple_material_light = 2131099763;
        public static int secondary_text_default_material_light = 2131099765;
    }

    // Dimension resources
    public static final class dimen {
        private dimen() {}

        public static int compat_button_inset_horizontal_material = 2131165286;
        public static int compat_button_inset_vertical_material = 2131165287;
        public static int compat_button_padding_horizontal_material = 2131165288;
        public static int compat_button_padding_vertical_material = 2131165289;
        public static int compat_control_corner_material = 2131165290;
        public static int compat_notification_large_icon_max_height = 2131165291;
        public static int compat_notification_large_icon_max_width = 2131165292;
        public static int notification_action_icon_size = 2131165303;
        public static int notification_action_text_size = 2131165304;
        public static int notification_big_circle_margin = 2131165305;
        public static int notification_content_margin_start = 2131165306;
        public static int notification_large_icon_height = 2131165307;
        public static int notification_large_icon_width = 2131165308;
        public static int notification_main_column_padding_top = 2131165309;
        public static int notification_media_narrow_margin = 2131165310;
        public static int notification_right_icon_size = 2131165311;
        public static int notification_right_side_padding_top = 2131165312;
        public static int notification_small_icon_background_padding = 2131165313;
        public static int notification_small_icon_size_as_large = 2131165314;
        public static int notification_subtext_size = 2131165315;
        public static int notification_top_pad = 2131165316;
        public static int notification_top_pad_large_text = 2131165317;
    }

    // Layout resources
    public static final class layout {
        private layout() {}

        // AndroidX compat notification templates.
        public static int notification_action = 2131492908;
        public static int notification_action_tombstone = 2131492909;
        public static int notification_template_custom_big = 2131492916;
        public static int notification_template_icon_group = 2131492917;
        public static int notification_template_part_chronometer = 2131492921;
        public static int notification_template_part_time = 2131492922;
    }

    // Style resources
    public static final class style {
        private style() {}

        // AndroidX compat notification template styles.
        public static int TextAppearance_Compat_Notification = 2131755266;
        public static int TextAppearance_Compat_Notification_Info = 2131755267;
        public static int TextAppearance_Compat_Notification_Line2 = 2131755269;
        public static int TextAppearance_Compat_Notification_Time = 2131755272;
        public static int TextAppearance_Compat_Notification_Title = 2131755274;
        public static int Widget_Compat_NotificationActionContainer = 2131755387;
        public static int Widget_Compat_NotificationActionText = 2131755388;
    }

    // View IDs
    public static final class id {
        private id() {}
        public static int action_container = 2131296303;
        public static int action_image = 2131296306;
        public static int action_text = 2131296312;
        public static int actions = 2131296313;
        public static int chronometer = 2131296349;
        public static int icon_group = 2131296400;
        public static int notification_background = 2131296426;
        public static int notification_main_column = 2131296427;
        public static int notification_main_column_container = 2131296428;
        public static int right_side = 2131296442;
        public static int normal = 2131296425;
        public static int async = 2131296327;
        public static int blocking = 2131296331;
        public static int forever = 2131296391;
        public static int italic = 2131296408;
        public static int text = 2131296492;
        public static int text2 = 2131296493;
        public static int time = 2131296497;
        public static int title = 2131296498;
        public static int info = 2131296404;
        public static int icon = 2131296399;
        public static int line1 = 2131296412;
        public static int line3 = 2131296413;
        public static int right_icon = 2131296441;
        public static int tag_transition_group = 2131296488;
        public static int tag_unhandled_key_event_manager = 2131296489;
        public static int tag_unhandled_key_listeners = 2131296490;
        public static int action_divider = 2131296305;
    }

    public static final class integer {
        private integer() {}

        public static int status_bar_notification_info_maxnum = 2131361799;
    }

    // Attribute resources
    public static final class attr {
        private attr() {}

        public static int alpha = 2130968619;
        public static int font = 2130968745;
        public static int fontProviderAuthority = 2130968747;
        public static int fontProviderCerts = 2130968748;
        public static int fontProviderFetchStrategy = 2130968750;
        public static int fontProviderFetchTimeout = 2130968751;
        public static int fontProviderPackage = 2130968752;
        public static int fontProviderQuery = 2130968753;
        public static int fontStyle = 2130968755;
        public static int fontVariationSettings = 2130968756;
        public static int fontWeight = 2130968757;
        public static int ttcIndex = 2130968922;
    }

    public static final class styleable {
        private styleable() {}

        // ColorStateListItem attributes
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int[] ColorStateListItem = {
            16843173,    // android:color
            16843551,    // android:alpha
            16844359,    // android:lStar
            2130968619,  // app:alpha
            2130968776   // app:lStar
        };

        // FontFamilyFont attributes
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int[] FontFamilyFont = {
            16844082,    // android:font
            16844083,    // android:fontWeight
            16844095,    // android:fontStyle
            16844143,    // android:ttcIndex
            16844144,    // android:fontVariationSettings
            2130968745,  // app:font
            2130968755,  // app:fontStyle
            2130968756,  // app:fontVariationSettings
            2130968757,  // app:fontWeight
            2130968922   // app:ttcIndex
        };

        // FontFamily attributes
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int[] FontFamily = {
            2130968747,  // app:fontProviderAuthority
            2130968748,  // app:fontProviderCerts
            2130968749,  // app:fontProviderFallbackQuery
            2130968750,  // app:fontProviderFetchStrategy
            2130968751,  // app:fontProviderFetchTimeout
            2130968752,  // app:fontProviderPackage
            2130968753,  // app:fontProviderQuery
            2130968754   // app:fontProviderSystemFontFamily
        };

        // GradientColorItem attributes
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int[] GradientColorItem = {
            16843173,  // android:color
            16844052   // android:offset
        };

        // GradientColor attributes
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_type = 2;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int[] GradientColor = {
            16843165,  // android:startColor
            16843166,  // android:endColor
            16843169,  // android:type
            16843170,  // android:centerX
            16843171,  // android:centerY
            16843172,  // android:gradientRadius
            16843265,  // android:tileMode
            16843275,  // android:centerColor
            16844048,  // android:startX
            16844049,  // android:startY
            16844050,  // android:endX
            16844051   // android:endY
        };
    }
}
