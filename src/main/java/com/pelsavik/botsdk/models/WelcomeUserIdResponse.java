/*
 * Copies a snapshot of the shared chat configuration at construction, so later changes to
 * ChatBotConfig do not reach an existing instance.
 */
package com.pelsavik.botsdk.models;

import com.pelsavik.botsdk.ui.ChatBotConfig;

public class WelcomeUserIdResponse {

    /**
     * These initial values never survive, because the constructor overwrites all seven fields from
     * the config.
     */
    private boolean welcome_msg_flag = true;
    private boolean first_time = true;
    private Object attributes = null;
    private boolean launch_flow;
    private String bot_key;
    private String user_id;
    private String key;

    public WelcomeUserIdResponse(ChatBotConfig chatBotConfig) {
        this.launch_flow = chatBotConfig.isLaunchFlow();
        this.bot_key = chatBotConfig.getBotKey();
        this.first_time = chatBotConfig.isFirstTime();
        this.user_id = chatBotConfig.getUserId();
        this.welcome_msg_flag = chatBotConfig.isWelcomeMsgEnabled();
        this.key = chatBotConfig.getChatKey();
        // Holds the same attributes object the config holds, not a copy of it.
        this.attributes = chatBotConfig.getDataAttributes();
    }
}
