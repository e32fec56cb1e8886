/*
 * Maps each dimension name to a fixed int through public static final fields that other code reads
 * statically, in a final class that cannot be subclassed. Names are sorted alphabetically and the
 * values rise with them, so a new entry keeps this pattern only if its number falls between its
 * neighbours and stays distinct. Most fields are set inline; two are set in a static block, which
 * changes how the compiler treats them.
 */
package com.fenlerel.photoimageview;

/**
 * Identifiers of dimension resources.
 */
public final class DimenRes {
	/**
	 * The abc_ entries run without gaps from 2131165186 to 2131165260, one value per line in
	 * declaration order. Each inline value is a constant expression, so javac copies it into every
	 * class that reads it; after a number here changes, those classes must be recompiled or they
	 * keep the old value.
	 */
	public final static int abc_action_bar_content_inset_material = 2131165186;
	public final static int abc_action_bar_content_inset_with_nav = 2131165187;
	public final static int abc_action_bar_default_height_material = 2131165188;
	public final static int abc_action_bar_default_padding_end_material = 2131165189;
	public final static int abc_action_bar_default_padding_start_material = 2131165190;
	public final static int abc_action_bar_elevation_material = 2131165191;
	public final static int abc_action_bar_icon_vertical_padding_material = 2131165192;
	public final static int abc_action_bar_overflow_padding_end_material = 2131165193;
	public final static int abc_action_bar_overflow_padding_start_material = 2131165194;
	public final static int abc_action_bar_stacked_max_height = 2131165195;
	public final static int abc_action_bar_stacked_tab_max_width = 2131165196;
	public final static int abc_action_bar_subtitle_bottom_margin_material = 2131165197;
	public final static int abc_action_bar_subtitle_top_margin_material = 2131165198;
	public final static int abc_action_button_min_height_material = 2131165199;
	public final static int abc_action_button_min_width_material = 2131165200;
	public final static int abc_action_button_min_width_overflow_material = 2131165201;
	public final static int abc_alert_dialog_button_bar_height = 2131165202;
	public final static int abc_alert_dialog_button_dimen = 2131165203;
	public final static int abc_button_inset_horizontal_material = 2131165204;
	public final static int abc_button_inset_vertical_material = 2131165205;
	public final static int abc_button_padding_horizontal_material = 2131165206;
	public final static int abc_button_padding_vertical_material = 2131165207;
	public final static int abc_cascading_menus_min_smallest_width = 2131165208;
	public final static int abc_config_prefDialogWidth = 2131165209;
	public final static int abc_control_corner_material = 2131165210;
	public final static int abc_control_inset_material = 2131165211;
	public final static int abc_control_padding_material = 2131165212;
	public final static int abc_dialog_corner_radius_material = 2131165213;
	public final static int abc_dialog_fixed_height_major = 2131165214;
	public final static int abc_dialog_fixed_height_minor = 2131165215;
	public final static int abc_dialog_fixed_width_major = 2131165216;
	public final static int abc_dialog_fixed_width_minor = 2131165217;
	public final static int abc_dialog_list_padding_bottom_no_buttons = 2131165218;
	public final static int abc_dialog_list_padding_top_no_title = 2131165219;
	public final static int abc_dialog_min_width_major = 2131165220;
	public final static int abc_dialog_min_width_minor = 2131165221;
	public final static int abc_dialog_padding_material = 2131165222;
	public final static int abc_dialog_padding_top_material = 2131165223;
	public final static int abc_dialog_title_divider_material = 2131165224;
	public final static int abc_disabled_alpha_material_dark = 2131165225;
	public final static int abc_disabled_alpha_material_light = 2131165226;
	public final static int abc_dropdownitem_icon_width = 2131165227;
	public final static int abc_dropdownitem_text_padding_left = 2131165228;
	public final static int abc_dropdownitem_text_padding_right = 2131165229;
	public final static int abc_edit_text_inset_bottom_material = 2131165230;
	public final static int abc_edit_text_inset_horizontal_material = 2131165231;
	public final static int abc_edit_text_inset_top_material = 2131165232;
	public final static int abc_floating_window_z = 2131165233;
	public final static int abc_list_item_padding_horizontal_material = 2131165234;
	public final static int abc_panel_menu_list_width = 2131165235;
	public final static int abc_progress_bar_height_material = 2131165236;
	public final static int abc_search_view_preferred_height = 2131165237;
	public final static int abc_search_view_preferred_width = 2131165238;
	public final static int abc_seekbar_track_background_height_material = 2131165239;
	public final static int abc_seekbar_track_progress_height_material = 2131165240;
	public final static int abc_select_dialog_padding_start_material = 2131165241;
	public final static int abc_switch_padding = 2131165242;
	public final static int abc_text_size_body_1_material = 2131165243;
	public final static int abc_text_size_body_2_material = 2131165244;
	public final static int abc_text_size_button_material = 2131165245;
	public final static int abc_text_size_caption_material = 2131165246;
	public final static int abc_text_size_display_1_material = 2131165247;
	public final static int abc_text_size_display_2_material = 2131165248;
	public final static int abc_text_size_display_3_material = 2131165249;
	public final static int abc_text_size_display_4_material = 2131165250;
	public final static int abc_text_size_headline_material = 2131165251;
	public final static int abc_text_size_large_material = 2131165252;
	public final static int abc_text_size_medium_material = 2131165253;
	public final static int abc_text_size_menu_header_material = 2131165254;
	public final static int abc_text_size_menu_material = 2131165255;
	public final static int abc_text_size_small_material = 2131165256;
	public final static int abc_text_size_subhead_material = 2131165257;
	public final static int abc_text_size_subtitle_material_toolbar = 2131165258;
	public final static int abc_text_size_title_material = 2131165259;
	public final static int abc_text_size_title_material_toolbar = 2131165260;
	/**
	 * The compat_ group resumes at 2131165296 after a gap and runs on without gaps into the two
	 * config_ values set in the static block, 2131165303 and 2131165304.
	 */
	public final static int compat_button_inset_horizontal_material = 2131165296;
	public final static int compat_button_inset_vertical_material = 2131165297;
	public final static int compat_button_padding_horizontal_material = 2131165298;
	public final static int compat_button_padding_vertical_material = 2131165299;
	public final static int compat_control_corner_material = 2131165300;
	public final static int compat_notification_large_icon_max_height = 2131165301;
	public final static int compat_notification_large_icon_max_width = 2131165302;
	/**
	 * Declared blank and assigned in the static block below, so unlike the inline fields it is not
	 * a constant variable: readers fetch it at run time instead of inlining it, and it cannot be
	 * used as a switch case label.
	 */
	public final static int config_minScalingSpan;
	/**
	 * Gets the same blank-final treatment as config_minScalingSpan; any outside read first
	 * triggers class initialization, so the static block has always run by then.
	 */
	public final static int config_minScalingTouchMajor;
	/**
	 * The disabled_, highlight_ and hint_ entries form short consecutive runs, 2131165368 to
	 * 2131165369 and 2131165403 to 2131165409.
	 */
	public final static int disabled_alpha_material_dark = 2131165368;
	public final static int disabled_alpha_material_light = 2131165369;
	public final static int highlight_alpha_material_colored = 2131165403;
	public final static int highlight_alpha_material_dark = 2131165404;
	public final static int highlight_alpha_material_light = 2131165405;
	public final static int hint_alpha_material_dark = 2131165406;
	public final static int hint_alpha_material_light = 2131165407;
	public final static int hint_pressed_alpha_material_dark = 2131165408;
	public final static int hint_pressed_alpha_material_light = 2131165409;
	/**
	 * The notification_ entries are consecutive from 2131165511 to 2131165525.
	 */
	public final static int notification_action_icon_size = 2131165511;
	public final static int notification_action_text_size = 2131165512;
	public final static int notification_big_circle_margin = 2131165513;
	public final static int notification_content_margin_start = 2131165514;
	public final static int notification_large_icon_height = 2131165515;
	public final static int notification_large_icon_width = 2131165516;
	public final static int notification_main_column_padding_top = 2131165517;
	public final static int notification_media_narrow_margin = 2131165518;
	public final static int notification_right_icon_size = 2131165519;
	public final static int notification_right_side_padding_top = 2131165520;
	public final static int notification_small_icon_background_padding = 2131165521;
	public final static int notification_small_icon_size_as_large = 2131165522;
	public final static int notification_subtext_size = 2131165523;
	public final static int notification_top_pad = 2131165524;
	public final static int notification_top_pad_large_text = 2131165525;
	/**
	 * The tooltip_ entries are consecutive from 2131165559 to 2131165566 and hold the largest
	 * values in the class.
	 */
	public final static int tooltip_corner_radius = 2131165559;
	public final static int tooltip_horizontal_padding = 2131165560;
	public final static int tooltip_margin = 2131165561;
	public final static int tooltip_precise_anchor_extra_offset = 2131165562;
	public final static int tooltip_precise_anchor_threshold = 2131165563;
	public final static int tooltip_vertical_padding = 2131165564;
	public final static int tooltip_y_offset_non_touch = 2131165565;
	public final static int tooltip_y_offset_touch = 2131165566;

	static {
		// Each blank final must be assigned exactly once here, or the class does not compile;
		// these assignments run when the class is first initialized.
		config_minScalingSpan = 2131165303;
		config_minScalingTouchMajor = 2131165304;
	}
}
