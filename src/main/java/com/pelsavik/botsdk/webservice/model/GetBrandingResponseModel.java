/*
 * Holds the bot's webchat branding as parsed from a response and exposes it only through read-only
 * getters. There are no setters and no constructor arguments, so the values come only from
 * deserialization, which writes the private fields directly. Callers then read each value with the
 * matching get or is method. Nothing is checked or defaulted here: whatever the response carries,
 * or leaves out, is what the getters return.
 */
package com.pelsavik.botsdk.webservice.model;

/**
 * The bot's webchat parameters: look of the chat (colours, fonts, header, background), its
 * switches (voice, refresh, branding label, blocking input while options show) and the web menu
 * as a JSON string. Gson fills the fields from keys of the same names.
 */
public class GetBrandingResponseModel {

    /**
     * Each String field stays null when its key is missing from the response, and its getter
     * returns that null as is, so callers must handle absent colours, URLs and texts.
     */
    private String background_option;
    private String background_transparency;
    private String bot_avatar_image_url;
    private String bot_name;
    private String top_stop_color;
    private String mid_stop_color;
    private String bottom_stop_color;
    private String button_selector_color;
    private String chat_bubble_color;
    private String chat_bubble_text_color;
    private String chat_header_icon_url;
    private String font_weight;
    private String header_alignment;
    private String header_color;
    private String header_description;
    private String header_text_color;
    private String icon_url;
    private String input_area_suggestion_text;
    private String text_area_color;
    private String theme_color;
    private String theme_font;
    private String wallpaper_image_url;
    /**
     * Kept as unparsed text; a malformed menu is not caught here and fails only where a caller
     * parses it.
     */
    private String web_menu;
    private String website_url;
    /**
     * The booleans are primitives, so a missing key reads as false and cannot be told apart from
     * an explicit false.
     */
    private boolean block_send_message_with_options;
    private boolean refresh_chat;
    private boolean remove_branding;
    /**
     * Unlike every other field, this key is camelCase; since the field name is the key, renaming
     * it to the snake_case style of the rest would stop it from being filled.
     */
    private boolean voiceEnabled;
    private boolean web_avatar_enabled;

    /**
     * The getters keep the underscores of their fields, so each getter name follows the JSON key
     * rather than Java naming.
     */
    public String getBackground_option() {
        return background_option;
    }

    public String getBackground_transparency() {
        return background_transparency;
    }

    public String getBot_avatar_image_url() {
        return bot_avatar_image_url;
    }

    public String getBot_name() {
        return bot_name;
    }

    public String getTop_stop_color() {
        return top_stop_color;
    }

    public String getMid_stop_color() {
        return mid_stop_color;
    }

    public String getBottom_stop_color() {
        return bottom_stop_color;
    }

    public String getButton_selector_color() {
        return button_selector_color;
    }

    public String getChat_bubble_color() {
        return chat_bubble_color;
    }

    public String getChat_bubble_text_color() {
        return chat_bubble_text_color;
    }

    public String getChat_header_icon_url() {
        return chat_header_icon_url;
    }

    public String getFont_weight() {
        return font_weight;
    }

    public String getHeader_alignment() {
        return header_alignment;
    }

    public String getHeader_color() {
        return header_color;
    }

    public String getHeader_description() {
        return header_description;
    }

    public String getHeader_text_color() {
        return header_text_color;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public String getInput_area_suggestion_text() {
        return input_area_suggestion_text;
    }

    public String getText_area_color() {
        return text_area_color;
    }

    public String getTheme_color() {
        return theme_color;
    }

    public String getTheme_font() {
        return theme_font;
    }

    public String getWallpaper_image_url() {
        return wallpaper_image_url;
    }

    public String getWeb_menu() {
        return web_menu;
    }

    public String getWebsite_url() {
        return website_url;
    }

    public boolean isBlock_send_message_with_options() {
        return block_send_message_with_options;
    }

    public boolean isRefresh_chat() {
        return refresh_chat;
    }

    public boolean isRemove_branding() {
        return remove_branding;
    }

    public boolean isVoiceEnabled() {
        return voiceEnabled;
    }

    public boolean isWeb_avatar_enabled() {
        return web_avatar_enabled;
    }
}
