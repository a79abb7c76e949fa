/*
 * Keeps one process-wide chat configuration and resolves each branding value by a fixed
 * precedence: first the fetched branding response, then a put-branding response whose status code
 * is 1000 and whose value is non-empty, then values saved in the "BRANDING_ELEMENT_PREF"
 * preferences, and last a hard-coded default. The long init fills the bot key, the server URL from
 * the environment code, the user id and the display options. It is the only path that sets the
 * context, so it must run before launchBot or getInputAreaSuggestionText. saveBrandingPreferences
 * stores the resolved values, and loadBrandingPreferences reads them back as fallbacks on a later
 * run.
 */
package com.pelsavik.botsdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.pelsavik.botsdk.Constants.LanguageAlignment;
import com.pelsavik.botsdk.R;
import com.pelsavik.botsdk.util.FontUtils;
import com.pelsavik.botsdk.models.GetBackgroundOption;
import com.pelsavik.botsdk.ui.models.CallToAction;
import com.pelsavik.botsdk.webservice.model.GetBrandingResponseModel;
import com.pelsavik.botsdk.webservice.model.PutBrandingResponseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatBotConfig {
    /**
     * Settings (JVM system properties): the environment whose chat server is used, the local
     * environment's server and the HTTP endpoints' base. By default, this machine.
     */
    public static String environment = System.getProperty("pelsavik.environment", "l");
    /**
     * Returned as the server URL when the environment code is "l", which is also the default code.
     */
    public static String localServerUrl = System.getProperty("pelsavik.serverUrl", "http://localhost:5010");
    /**
     * Prefix for both the webchat-parameters URL and the branding URL.
     */
    public static String httpUrl = System.getProperty("pelsavik.httpUrl", "http://localhost:5011");
    /**
     * Created lazily by getInstance; init and setDataAttributes write some fields through this
     * reference.
     */
    private static ChatBotConfig instance;
    private String botKey;
    /**
     * Assigned to the "user_id" preferences file by the long init; setUserId writes to it and
     * getUserId reads from it.
     */
    private SharedPreferences preferences;
    private String currentUserId;
    private String serverUrl;
    /**
     * Set to 50 by the short init, otherwise to the caller's historyCount.
     */
    private int historyLimit;
    private GetBrandingResponseModel brandingResponse;
    private PutBrandingResponseModel putBrandingResponse;
    /**
     * Stays true until the long init finds an already stored user id.
     */
    private boolean first_time = true;
    private boolean welcome_msg_flag = true;
    private boolean launch_flow=true;
    private String chatKey = "";
    private Object attributes;
    private String savedBotName;
    /**
     * A non-empty override takes priority over every other bot-name source in getBotName.
     */
    private String botNameOverride;
    private String brandingKey;

    /**
     * These three defaults come from saved preferences and are used only while no branding
     * response is set.
     */
    private boolean webAvatarEnabledDefault;
    private boolean refreshChatDefault;
    private boolean blockInputDefault;
    private String brandedPlatformName = null;
    private String brandedThemeColor = null;
    private String brandedIconUrl = null;
    private String brandingWebsiteUrl = null;
    private String chatSelectorColor = null;
    private Typeface primaryTypeface;
    private Typeface secondaryTypeface;
    private LanguageAlignment alignment;
    private boolean inputEnabled;
    private int sessionMode;
    private Activity activity;
    private Context context;

    /**
     * Creates the single instance on the first call; every later call returns that same object.
     */
    public static ChatBotConfig getInstance() {
        if (instance == null) {
            instance = new ChatBotConfig();
        }
        return instance;
    }

    public String getBotAvatarImageUrl() {
        if (brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getBot_avatar_image_url())) {
            return brandingResponse.getBot_avatar_image_url();
        }
        return null;
    }

    /**
     * Without a branding color this falls back to the saved theme color, which can be null.
     */
    public String getChatBubbleColor() {
        if (brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getChat_bubble_color())) {
            return brandingResponse.getChat_bubble_color();
        }
        return brandedThemeColor;
    }

    public String getChatBubbleTextColor() {
        if (brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getChat_bubble_text_color())) {
            return brandingResponse.getChat_bubble_text_color();
        }
        return "#ffffff";
    }

    public String getTextAreaColor() {
        if (brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getText_area_color())) {
            return brandingResponse.getText_area_color();
        }
        return null;
    }

    public String getDefaultBackgroundColor() {
        return "#F6F6F6";
    }

    /**
     * Precedence example: with no branding response, a put response with status 1000 but an empty
     * website URL, and no saved URL, the hard-coded site is returned.
     */
    public String getWebsiteUrl2() {
        if (brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getWebsite_url())) {
            return brandingResponse.getWebsite_url();
        } else if (hasWebsiteUrl()) {
            return putBrandingResponse.getResponseObject().getWebsiteUrl().getValue();
        } else if (!TextUtils.isEmpty(brandingWebsiteUrl)) {
            return brandingWebsiteUrl;
        } else {
            return "http://parlay.example";
        }
    }

    /**
     * The put-response icon is used only when hasWebsiteUrl is true, so a put response with an
     * icon but an empty website URL skips straight to the saved icon.
     */
    public String getIconUrl2() {
        if (brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getIcon_url())) {
            return brandingResponse.getIcon_url();
        } else if (hasWebsiteUrl() && putBrandingResponse.getResponseObject().getIconUrl() != null
                && !TextUtils.isEmpty(putBrandingResponse.getResponseObject().getIconUrl().getValue())) {
            return putBrandingResponse.getResponseObject().getIconUrl().getValue();
        } else if (!TextUtils.isEmpty(brandedIconUrl)) {
            return brandedIconUrl;
        } else {
            return null;
        }
    }

    public String getChatHeaderIconUrl() {
        if (brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getChat_header_icon_url())) {
            return brandingResponse.getChat_header_icon_url();
        }
        return null;
    }

    public int getSessionMode() {
        return this.sessionMode;
    }

    /**
     * Needs a non-null context for the fallback string, and only the long init sets it.
     */
    public String getInputAreaSuggestionText() {
        if (brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getInput_area_suggestion_text())) {
            return brandingResponse.getInput_area_suggestion_text();
        } else {
            return context.getResources().getString(R.string.enter_message);
        }
    }

    boolean isVoiceEnabled() {
        if (brandingResponse != null) {
            return brandingResponse.isVoiceEnabled();
        } else {
            return false;
        }
    }

    public boolean isWebAvatarEnabled() {
        if (brandingResponse != null) {
            return brandingResponse.isWeb_avatar_enabled();
        } else {
            return webAvatarEnabledDefault;
        }

    }

    /**
     * Defaults to true when no branding response has been set.
     */
    public boolean isRemoveBranding() {
        if (brandingResponse != null) {
            return brandingResponse.isRemove_branding();
        } else {
            return true;
        }
    }

    public boolean isRefreshChat() {
        if (brandingResponse != null) {
            return brandingResponse.isRefresh_chat();
        } else {
            return refreshChatDefault;
        }
    }

    /**
     * True only for a non-null status with code exactly 1000 and a non-empty website value, so
     * callers can read that value without repeating the checks.
     */
    private boolean hasWebsiteUrl() {
        if (putBrandingResponse != null && putBrandingResponse.getStatus() != null && putBrandingResponse.getStatus().getCode() == 1000) {
            if (!TextUtils.isEmpty(putBrandingResponse.getResponseObject().getWebsiteUrl().getValue())) {
                return true;
            }
        }
        return false;
    }

    private boolean hasThemeColor() {
        if (putBrandingResponse != null && putBrandingResponse.getStatus() != null && putBrandingResponse.getStatus().getCode() == 1000) {
            if (!TextUtils.isEmpty(putBrandingResponse.getResponseObject().getThemeColor().getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The saved name is consulted only when there is no put response at all; a put response with
     * any other status code goes straight to "Parlay", and a 1000 response returns its value even
     * if it is empty.
     */
    public String getPlatformName2() {
        if (putBrandingResponse != null) {
            if (putBrandingResponse.getStatus() != null && putBrandingResponse.getStatus().getCode() == 1000) {
                // Branding value from putbranding request
                return putBrandingResponse.getResponseObject().getPlatformName().getValue();
            }
        } else {
            // Branding value from saved sharedpref values
            if (!TextUtils.isEmpty(brandedPlatformName)) {
                return brandedPlatformName;
            }
        }
        return "Parlay";
    }

    public boolean isLaunchFlow() {

        return launch_flow;
    }

    public String getChatKey() {
        return this.chatKey;
    }

    public Object getDataAttributes() {
        return this.attributes;
    }

    /**
     * Keys that are absent read as null or false, which makes the getters fall through to their
     * defaults.
     */
    public void loadBrandingPreferences(Context context) {
        SharedPreferences brandingPref = context.getSharedPreferences("BRANDING_ELEMENT_PREF", Context.MODE_PRIVATE);
        if (brandingPref != null) {
            savedBotName = brandingPref.getString("BOT_NAME", null);
            brandedPlatformName = brandingPref.getString("BRANDED_PLATFORM_NAME", null);
            brandedThemeColor = brandingPref.getString("BRANDED_THEME_COLOR", null);
            webAvatarEnabledDefault = brandingPref.getBoolean("BRANDED_AVATAR_ENABLED", false);
            brandedIconUrl = brandingPref.getString("BRANDED_ICON_URL", null);
            brandingWebsiteUrl = brandingPref.getString("BRANDING_WEBSITE_URL", null);
            refreshChatDefault = brandingPref.getBoolean("REFRESH_CHAT", false);
            blockInputDefault = brandingPref.getBoolean("BLOCK_INPUT_WITH_OPTIONS", false);
            chatSelectorColor = brandingPref.getString("CHAT_SELECTOR_COLOR", null);
        }
    }

    public void setBrandingResponse(GetBrandingResponseModel brandingResponse) {
        this.brandingResponse = brandingResponse;
    }

    public void setPutBrandingResponse(PutBrandingResponseModel putBrandingResponse) {
        this.putBrandingResponse = putBrandingResponse;
    }

    /**
     * A null or empty id changes only the in-memory value; a non-empty id is also persisted, which
     * requires preferences to be assigned already.
     */
    public void setUserId(String userId) {
        currentUserId = userId;
        if (userId != null && !userId.equals("")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("userId", userId);
            // apply() writes asynchronously, but the in-memory currentUserId already holds the new
            // value for getUserId.
            editor.apply();
        }
    }

    public void setWelcomeMsgEnabled(boolean welcome_msg_flag) {
        this.welcome_msg_flag = welcome_msg_flag;
    }

    /**
     * Lowercased for comparison, so "Helvetica" from the branding response comes back as
     * "helvetica".
     */
    public String getThemeFont() {
        if (brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getTheme_font())) {
            return brandingResponse.getTheme_font().toLowerCase();
        } else {
            return "helvetica";
        }
    }

    /**
     * Stores the resolved getter results, so a value that came from the branding response becomes
     * the saved fallback for the next loadBrandingPreferences.
     */
    public void saveBrandingPreferences(Context context) {
        SharedPreferences brandingPref = context.getSharedPreferences("BRANDING_ELEMENT_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = brandingPref.edit();
        editor.putString("BRANDED_PLATFORM_NAME", getPlatformName2());
        editor.putString("BRANDED_THEME_COLOR", getThemeColor2());
        editor.putBoolean("BRANDED_AVATAR_ENABLED", isWebAvatarEnabled());
        editor.putString("BRANDED_ICON_URL", getIconUrl2());
        editor.putBoolean("REMOVE_BRNADING_LABEL", isRemoveBranding());
        editor.putString("BRANDING_WEBSITE_URL", getWebsiteUrl2());
        editor.putBoolean("BLOCK_INPUT_WITH_OPTIONS", isBlockInputWithOptions());
        editor.apply();
    }

    public void setChatKey(String chatKey) {
        this.chatKey = chatKey;
    }

    public void setLaunchFlow(boolean launch_flow) {
        this.launch_flow = launch_flow;
    }

    public String getFontWeight() {
        if (brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getFont_weight())) {
            return brandingResponse.getFont_weight();
        } else {
            return "regular";
        }
    }

    /**
     * A null context does nothing, and in-memory fields are left as they are, so getUserId still
     * returns currentUserId after the files are cleared.
     */
    public void clearCache(Context context) {
        if (context != null) {
            preferences = context.getSharedPreferences("user_id", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.apply();
            preferences = context.getSharedPreferences("ChatHistory", Context.MODE_PRIVATE);
            editor = preferences.edit();
            editor.clear();
            editor.apply();
            preferences = context.getSharedPreferences("BRANDING_ELEMENT_PREF", Context.MODE_PRIVATE);
            editor = preferences.edit();
            editor.clear();
            editor.apply();
        }
    }

    /**
     * Falls back to the selector color loaded from preferences, then to null.
     */
    public String getButtonSelectorColor() {
        if (brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getButton_selector_color())) {
            return brandingResponse.getButton_selector_color();
        } else if (!TextUtils.isEmpty(chatSelectorColor)) {
            return chatSelectorColor;
        }
        return null;
    }

    /**
     * Example: a web_menu of {"call_to_actions":[{"title":"A","type":"t","payload":"p"}]} yields
     * one CallToAction. An empty array, or no menu at all, returns null.
     */
    public List<CallToAction> getCallToActions() {
        try {
            if (brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getWeb_menu())) {
                List<CallToAction> callToActions = new ArrayList<>();
                JSONObject jsonObject = new JSONObject(brandingResponse.getWeb_menu());
                JSONArray jsonArray = jsonObject.getJSONArray("call_to_actions");
                int n = jsonArray.length();
                for (int i = 0; i < n; ++i) {
                    JSONObject actionObject = jsonArray.getJSONObject(i);
                    // A missing title, type or payload key makes getString throw a JSONException,
                    // which sneakyThrow rethrows without a throws clause.
                    CallToAction callToAction = new CallToAction(actionObject.getString("title"), actionObject.getString("type"), actionObject.getString("payload"));
                    callToActions.add(callToAction);
                }
                if (callToActions.size() > 0) {
                    return callToActions;
                }
            }
            return null;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public String getHeaderColor() {
        if (brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getHeader_color())) {
            return brandingResponse.getHeader_color();
        }
        return null;
    }

    public LanguageAlignment getAlignment() {
        return alignment;
    }

    /**
     * Always returns a non-null option; an unrecognized or lowercase option name, or missing
     * pieces, leaves it empty.
     */
    public GetBackgroundOption getBackgroundOption() {
        GetBackgroundOption backgroundOption = new GetBackgroundOption();
        if (brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getBackground_option())) {
            String str;
            // The isEmpty check above guarantees a non-null string here, which a String switch
            // requires.
            switch (str = brandingResponse.getBackground_option()) {
                case "IMAGE":
                    if (brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getWallpaper_image_url())) {
                        backgroundOption.setUrl(brandingResponse.getWallpaper_image_url());
                    }
                    break;
                case "GRADIENT":
                    // A gradient is built only when all three stop colors are present.
                    if (!TextUtils.isEmpty(brandingResponse.getTop_stop_color()) && !TextUtils.isEmpty(brandingResponse.getMid_stop_color()) && !TextUtils.isEmpty(brandingResponse.getBottom_stop_color())) {
                        backgroundOption.setGradient(FontUtils.createGradient(brandingResponse.getTop_stop_color(), brandingResponse.getMid_stop_color(), brandingResponse.getBottom_stop_color()));
                    }
                    break;
            }
        }
        return backgroundOption;
    }

    public float getBackgroundTransparency() {
        if (brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getBackground_transparency())) {
            // A value that is not numeric makes Float.valueOf throw NumberFormatException; with no
            // value the default is 0.5.
            return Float.valueOf(brandingResponse.getBackground_transparency());
        }
        return 0.5f;
    }

    public String getHeaderTextColor() {
        if (brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getHeader_text_color())) {
            return brandingResponse.getHeader_text_color();
        }
        return null;
    }

    public String getHeaderDescription() {
        if (brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getHeader_description())) {
            return brandingResponse.getHeader_description();
        }
        return null;
    }

    public String getHeaderAlignment() {
        if (brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getHeader_alignment())) {
            return brandingResponse.getHeader_alignment().toLowerCase();
        }
        return null;
    }

    // maps an environment code to its server url
    private String getEnvironmentUrl(String environment) {
        // A null environment throws NullPointerException in a String switch. applyConfig passes the
        // environment setting.
        switch (environment) {
            // Codes are case-sensitive, and any code not listed, including an empty one, falls to
            // the default host; for example "qa" selects the qa host and "x" selects the default.
            case "d":
                return "https://dev.parlay.example";
            case "l":
                return localServerUrl;
            case "fd":
                return "https://devbot.legacybot.example";
            case "fp":
                return "https://bot.legacybot.example";
            case "qa":
                return "https://qa.parlay.example";
            default:
                return "https://app.parlay.example";
        }
    }

    /**
     * Writes into the config passed in rather than into this, and uses the activity as the context
     * too, so both are non-null together afterwards.
     */
    private void applyConfig(ChatBotConfig chatBotConfig, String botNameOverride, String botKey, boolean welcomeMsgEnabled, String brandingKey, int sessionMode, Activity activity) {
        chatBotConfig.botKey = botKey;
        chatBotConfig.botNameOverride = botNameOverride;
        chatBotConfig.activity = activity;
        chatBotConfig.context = activity;
        // Reads the static environment setting at call time, so changing it affects only later
        // init calls.
        chatBotConfig.serverUrl = getEnvironmentUrl(environment);
        chatBotConfig.welcome_msg_flag = welcomeMsgEnabled;
        chatBotConfig.brandingKey = brandingKey;
        chatBotConfig.sessionMode = sessionMode;
    }

    /**
     * Does nothing unless both activity and context are set, which only the long init guarantees.
     */
    public void launchBot() {
        if (activity != null && context != null) {
            Intent intent = new Intent(context, NgPelsavikChatActivity.class);
            activity.startActivity(intent);
        }
    }

    public void launchBot(int type) {
        if (activity != null && context != null) {
            Intent intent = new Intent(context, NgPelsavikChatActivity.class);
            // The type argument is used as the request code, so the result comes back to the
            // launching activity's onActivityResult with that code.
            activity.startActivityForResult(intent, type);
        }
    }

    public Typeface getSecondaryTypeface() {
        return this.secondaryTypeface;
    }

    public Typeface getPrimaryTypeface() {
        return this.primaryTypeface;
    }

    /**
     * Without a branding response this uses the saved BLOCK_INPUT_WITH_OPTIONS value.
     */
    public boolean isBlockInputWithOptions() {
        if (brandingResponse != null) {
            return brandingResponse.isBlock_send_message_with_options();
        } else {
            return blockInputDefault;
        }
    }

    public boolean isInputEnabled() {
        return inputEnabled;
    }

    private void setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
    }

    public String getBotKey() {
        return this.botKey;
    }

    public boolean isFirstTime() {
        return this.first_time;
    }

    public boolean isWelcomeMsgEnabled() {
        return this.welcome_msg_flag;
    }

    public void setDataAttributes(Object dataAttributes) {
        // Writes through the singleton reference, which is the same object when called on
        // getInstance().
        instance.attributes = dataAttributes;
    }

    /**
     * Prefers the in-memory id, then the persisted "userId" key, and returns null if neither is
     * available.
     */
    public String getUserId() {
        if (currentUserId != null) {
            return currentUserId;
        } else if (preferences != null) {
            return preferences.getString("userId", null);
        } else {
            return null;
        }
    }

    private void setHistoryLimit(int historyCount) {
        historyLimit = historyCount;
    }

    private void setAlignment(LanguageAlignment alignment) {
        this.alignment = alignment;
    }

    public int getHistoryLimit() {
        return historyLimit;
    }

    /**
     * Override first, then the branding bot name, then the saved name, then "Parlay Bot".
     */
    public String getBotName() {
        if (!TextUtils.isEmpty(botNameOverride)) {
            return botNameOverride;
        } else if (brandingResponse != null && !TextUtils.isEmpty(brandingResponse.getBot_name())) {
            return brandingResponse.getBot_name();
        } else {
            if (!TextUtils.isEmpty(savedBotName)) {
                return savedBotName;
            } else {
                return "Parlay Bot";
            }
        }
    }

    public String getServerUrl() {
        // Before the long init sets serverUrl, the default host is returned instead of null.
        if (TextUtils.isEmpty(serverUrl)) {
            return "https://app.parlay.example";
        }
        return serverUrl;
    }

    public String getWebchatParametersUrl() {
        // With botKey "abc" the path ends in "/web/webchat_parameters/abc"; a null botKey is
        // appended as the text "null".
        return httpUrl + "/web/webchat_parameters/" + botKey;
    }

    private String getBrandingKey() {
        return brandingKey;
    }

    public String getBrandingUrl() {
        // Without a branding key no URL is built; with key "k1" the path ends in
        // "/branding/key/k1/element".
        if (TextUtils.isEmpty(getBrandingKey())) return null;

        return String.format(httpUrl + "/api/natasha/v1.0/branding/key/%s/element", getBrandingKey());
    }

    /**
     * Uses the same precedence as the other branding getters, with null as the final default.
     */
    public String getThemeColor2() {
        if (this.brandingResponse != null && !TextUtils.isEmpty(this.brandingResponse.getTheme_color())) {
            return this.brandingResponse.getTheme_color();
        } else if (this.hasThemeColor()) {
            return this.putBrandingResponse.getResponseObject().getThemeColor().getValue();
        } else {
            return !TextUtils.isEmpty(this.brandedThemeColor) ? this.brandedThemeColor : null;
        }
    }

    /**
     * Sets neither context, preferences nor serverUrl, so a non-empty userId can be persisted only
     * if preferences was assigned by an earlier long init.
     */
    public void init(String botKey, String botName, boolean showWelcomeMessage, String brandingKey, Activity activity, String userId) {
        this.botKey = botKey;
        this.botNameOverride = botName;
        this.activity = activity;

        instance.welcome_msg_flag = showWelcomeMessage;
        instance.brandingKey = brandingKey;
        instance.setUserId(userId);
        instance.setHistoryLimit(50);
    }

    public void init(String botKey, String conversationName, boolean showWelcomeMessage, String brandingKey, Activity activity, String conversationId, int historyCount, boolean inputEnabled,
                     LanguageAlignment alignment, Typeface primaryFontTypeface, Typeface secondaryFontTypeface, int sessionMode) {
        // Must run first, because the preferences lookup on the next line needs the context that
        // applyConfig assigns.
        applyConfig(this, conversationName, botKey, showWelcomeMessage, brandingKey, sessionMode, activity);


        preferences = context.getSharedPreferences("user_id", Context.MODE_PRIVATE);
        // User is meant to be identified with userId
        String userId = this.getUserId();
        // Example: with botKey "b", conversationId "42" and no stored id, the id becomes "b_42"
        // and first_time stays true; with no conversationId a generated suffix is used instead.
        if (userId == null) {
            if (conversationId != null)
                this.setUserId(botKey + "_" + conversationId);
            else
                this.setUserId(botKey + "_" + FontUtils.generateUniqueId());
        } else {
            // Example: a stored "b_42" with conversationId "7" is replaced by "b_7", while a
            // stored id starting with "user_" is kept.
            if (!userId.startsWith("user_") && conversationId != null)
                this.setUserId(botKey + "_" + conversationId);
            // Any stored id, whether replaced or kept, marks the session as not the first one.
            this.first_time = false;
        }

        this.setAlignment(alignment);
        this.setInputEnabled(inputEnabled);
        this.setHistoryLimit(historyCount);
        this.primaryTypeface = primaryFontTypeface;
        this.secondaryTypeface = secondaryFontTypeface;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased at runtime, so the compiler does not demand a throws clause; the
        // declared return type lets callers write "throw sneakyThrow(...)".
        throw (T) throwable;
    }

}
