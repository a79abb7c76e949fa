/*
 * Holds one chat row as a plain bean of getters and setters. Each constructor fills only the
 * sender, date, text and type, and every content field starts null until its setter is called.
 * Gson writes and reads the same fields for the chat history, except the transient span.
 */
package com.pelsavik.botsdk.ui.models;

import android.text.SpannableString;

import com.pelsavik.botsdk.models.BotResponseMessageModel;
import com.pelsavik.botsdk.models.BotResponseOptionsModel;
import com.pelsavik.botsdk.models.CarouselData;

/**
 * One row of the chat: a message the user sent or one the bot sent. messageType picks how it is
 * shown ("SENDER_TEXT", "SENDER_SPANNABLE_TEXT", or the bot's type such as "text", "options",
 * "CAROUSEL"); the bot's parsed content sits in the matching field. The chat history is this
 * class in Gson, so the spannable (an uploaded file's name) is transient and stored as message.
 */
public class UserMessage {

    /**
     * Plain text of the row; the spannable constructor puts the span's toString here, so the
     * history keeps a file name even though the span itself is not stored.
     */
    private String message;
    private String messageType;
    private User sender;
    /**
     * Milliseconds, as getCreatedAt returns it unchanged; FontUtils.formatTimestamp turns such a
     * value into a time of day like "03:07 PM".
     */
    private long date;
    /**
     * The content fields below start null. Nothing in this class ties them to messageType, so a
     * reader must check the type before relying on one being set.
     */
    private ImageMessage imageMessage;
    private OptionsMessage optionsMsg;
    private CarouselMessage carouselMessage;
    private CarouselData carouselData;
    private BotResponseMessageModel botResponseMessageModel;
    private BotResponseOptionsModel botResponseOptionsModel;
    private BotResponseAutoComplete botResponseAutoComplete;
    private IdentityServerMessage identityServerMessage;
    private BotResponseWebView botResponseWebView;
    /**
     * Gson skips transient fields, so a message read back from the history has this null until
     * setmSpannableString is called; SDKUtils.getSpannable can rebuild it from message.
     */
    private transient SpannableString mSpannableString;

    /**
     * Leaves every field null and date at 0, so a setter must supply anything that is later shown.
     */
    public UserMessage() {
    }

    public UserMessage(User sender, long date, String message, String messageType) {
        this.sender = sender;
        this.date = date;
        this.message = message;
        this.messageType = messageType;
    }

    /**
     * message must not be null, since toString is called on it. The span and the plain text agree
     * here, but neither setter updates the other afterwards.
     */
    public UserMessage(User sender, long date, SpannableString message, String messageType) {
        this.sender = sender;
        this.date = date;
        this.mSpannableString = message;
        this.message = message.toString();
        this.messageType = messageType;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Changes only the plain text; an existing span keeps the old content.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * When the message was made, in milliseconds: its date.
     */
    public long getCreatedAt() {
        return date;
    }

    public ImageMessage getImageMessage() {
        return imageMessage;
    }

    public void setImageMessage(ImageMessage imageMessage) {
        this.imageMessage = imageMessage;
    }

    public OptionsMessage getOptionsMsg() {
        return optionsMsg;
    }

    public void setOptionsMsg(OptionsMessage optionsMsg) {
        this.optionsMsg = optionsMsg;
    }

    public CarouselMessage getCarouselMessage() {
        return carouselMessage;
    }

    public void setCarouselMessage(CarouselMessage carouselMessage) {
        this.carouselMessage = carouselMessage;
    }

    public CarouselData getCarouselData() {
        return carouselData;
    }

    public void setCarouselData(CarouselData carouselData) {
        this.carouselData = carouselData;
    }

    public BotResponseMessageModel getBotResponseMessageModel() {
        return botResponseMessageModel;
    }

    public void setBotResponseMessageModel(BotResponseMessageModel botResponseMessageModel) {
        this.botResponseMessageModel = botResponseMessageModel;
    }

    public BotResponseOptionsModel getBotResponseOptionsModel() {
        return botResponseOptionsModel;
    }

    public void setBotResponseOptionsModel(BotResponseOptionsModel botResponseOptionsModel) {
        this.botResponseOptionsModel = botResponseOptionsModel;
    }

    public BotResponseAutoComplete getBotResponseAutoComplete() {
        return botResponseAutoComplete;
    }

    public void setBotResponseAutoComplete(BotResponseAutoComplete botResponseAutoComplete) {
        this.botResponseAutoComplete = botResponseAutoComplete;
    }

    public IdentityServerMessage getIdentityServerMessage() {
        return identityServerMessage;
    }

    public void setIdentityServerMessage(IdentityServerMessage identityServerMessage) {
        this.identityServerMessage = identityServerMessage;
    }

    public BotResponseWebView getBotResponseWebView() {
        return botResponseWebView;
    }

    public void setBotResponseWebView(BotResponseWebView botResponseWebView) {
        this.botResponseWebView = botResponseWebView;
    }

    /**
     * Null for text messages and for any message restored from the history until it is rebuilt.
     */
    public SpannableString getmSpannableString() {
        return mSpannableString;
    }

    public void setmSpannableString(SpannableString mSpannableString) {
        this.mSpannableString = mSpannableString;
    }
}
