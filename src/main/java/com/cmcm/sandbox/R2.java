/*
 * Resource id constants grouped by resource type into nested classes of static final ints, so code
 * can name resources without a Context lookup. Because each value is a compile-time constant, Java
 * inlines it into the classes that use it, and changing a value here only takes effect in those
 * classes after they are recompiled.
 */
package com.cmcm.sandbox;

public final class R2 {
    /**
     * Style ids for themes, dialog window titles and title text appearances. Related styles share
     * a prefix such as DialogWindowTitle or Theme_Holo, with variants after an underscore.
     */
    public static final class style {
        public static final int CMXBOXTheme = 0x7f090011;
        public static final int CMXBOXThemeDialog = 0x7f090012;
        public static final int DialogWindowTitle = 0x7f0900ac;
        public static final int DialogWindowTitleHoloLight = 0x7f0900b1;
        public static final int DialogWindowTitle_DeviceDefault = 0x7f0900ad;
        public static final int DialogWindowTitle_DeviceDefault_Light = 0x7f0900ae;
        public static final int DialogWindowTitle_Holo = 0x7f0900af;
        public static final int DialogWindowTitle_Holo_Light = 0x7f0900b0;
        public static final int TextAppearance_Holo_Light = 0x7f0900e1;
        public static final int TextAppearance_Holo_Light_DialogWindowTitle = 0x7f0900e2;
        public static final int Theme_DeviceDefault_Light_Dialog_Alert = 0x7f0900f4;
        public static final int Theme_Holo_Dialog = 0x7f0900f5;
        public static final int Theme_Holo_Dialog_Alert = 0x7f0900f6;
        public static final int Theme_Holo_Light_Dialog = 0x7f0900f7;
        public static final int Theme_Holo_Light_Dialog_Alert = 0x7f0900f8;
        public static final int WindowTitle = 0x7f090147;
        public static final int WindowTitleBackground = 0x7f090149;
        public static final int WindowTitleBackground_Holo = 0x7f09014a;
        public static final int WindowTitle_Holo = 0x7f090148;
    }

    /**
     * String ids for resolver and chooser texts, the clone postfix, and the names used for stub
     * components and the plugin manager service. Names such as stub_name_povider are spelled
     * exactly as they must be referenced.
     */
    public static final class string {
        public static final int activity_resolver_use_always = 0x7f0700f4;
        public static final int activity_resolver_use_once = 0x7f0700f5;
        public static final int chooseActivity = 0x7f0700f8;
        public static final int clone_app_postfix = 0x7f0700ce;
        public static final int commonResolverActivity = 0x7f0700f9;
        public static final int noApplications = 0x7f0700fd;
        public static final int preview_activity_name = 0x7f0700ff;
        public static final int service_name_plugin_manager_service = 0x7f0700e2;
        public static final int stub_authenticator_name = 0x7f0700e3;
        public static final int stub_name_activity = 0x7f0700e4;
        public static final int stub_name_povider = 0x7f0700e5;
        public static final int stub_name_service = 0x7f0700e6;
        public static final int whichApplication = 0x7f070103;
    }

    /**
     * Layout ids for alert and selection dialogs, including single- and multi-choice variants,
     * plus the resolver grid and its list item.
     */
    public static final class layout {
        public static final int alert_dialog_holo = 0x7f040033;
        public static final int resolve_list_item = 0x7f040067;
        public static final int resolver_grid = 0x7f040068;
        public static final int select_dialog_holo = 0x7f040069;
        public static final int select_dialog_item_holo = 0x7f04006a;
        public static final int select_dialog_multichoice_holo = 0x7f04006c;
        public static final int select_dialog_singlechoice_holo = 0x7f04006e;
    }

    /**
     * Integer resource id holding a column setting for the resolver.
     */
    public static final class integer {
        public static final int config_maxResolverActivityColumns = 0x7f0b0005;
    }

    /**
     * View ids for parts of dialog and resolver layouts: panels, title pieces, the three numbered
     * buttons, and the always/once button bar. The numbered buttons' values are not in name order,
     * so code must refer to them by name rather than by position.
     */
    public static final class id {
        public static final int alertTitle = 0x7f0e0049;
        public static final int button1 = 0x7f0e0112;
        public static final int button2 = 0x7f0e0110;
        public static final int button3 = 0x7f0e0111;
        public static final int buttonPanel = 0x7f0e004f;
        public static final int button_always = 0x7f0e0189;
        public static final int button_bar = 0x7f0e0188;
        public static final int button_once = 0x7f0e018a;
        public static final int contentPanel = 0x7f0e004a;
        public static final int custom = 0x7f0e004e;
        public static final int customPanel = 0x7f0e004d;
        public static final int icon = 0x7f0e0044;
        public static final int message = 0x7f0e010f;
        public static final int parentPanel = 0x7f0e0046;
        public static final int resolver_grid = 0x7f0e0187;
        public static final int scrollView = 0x7f0e004b;
        public static final int select_dialog_listview = 0x7f0e0067;
        public static final int titleDivider = 0x7f0e010e;
        public static final int titleDividerTop = 0x7f0e010d;
        public static final int title_template = 0x7f0e0048;
        public static final int topPanel = 0x7f0e0047;
    }

    /**
     * Drawable ids, written in decimal while the other classes use hex. Both notations give
     * ordinary int constants.
     */
    public static final class drawable {
        public static final int account_icon = 2130837567;
        public static final int activity_picker_bg = 2130837568;
        public static final int activity_picker_bg_activated = 2130837569;
        public static final int activity_picker_bg_focused = 2130837570;
        public static final int dialog_bottom_holo_light = 2130837640;
        public static final int dialog_full_holo_light = 2130837644;
        public static final int dialog_middle_holo_light = 2130837646;
        public static final int dialog_top_holo_dark = 2130837650;
        public static final int dialog_top_holo_light = 2130837651;
        public static final int ic_dialog_info = 2130837677;
        public static final int launcher = 2130837697;
        public static final int list_longpressed_holo = 2130837702;
        public static final int list_pressed_holo_light = 2130837703;
        public static final int list_selector_background_transition_holo_light = 2130837704;
        public static final int list_selector_disabled_holo_light = 2130837705;
        public static final int notify_icon = 2130837719;
        public static final int plugin_activity_loading = 2130837736;
        public static final int plugin_activity_loading_bitmap = 2130837737;
    }
}
