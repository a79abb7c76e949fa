package com.pelsavik.botsdk.models;

import com.pelsavik.botsdk.ui.ChatBotConfig;

/**
 * The answer to the server's ask_userid: which bot and which user this client is.
 */
public class AskUserIdResponse {

    private String bot_key;
    private String user_id;

    /**
     * A snapshot of the config at the time of asking; chatBotConfig must not be null.
     */
    public AskUserIdResponse(ChatBotConfig chatBotConfig) {
        this.bot_key = chatBotConfig.getBotKey();
        this.user_id = chatBotConfig.getUserId();
    }
}
