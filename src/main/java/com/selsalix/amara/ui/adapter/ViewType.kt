/*
 * Maps each kind of list row to the layout resource it inflates. An ItemDisplayer reports one of
 * these through viewType, as UsageHistoryDisplayer does with USAGE_HISTORY, and layoutId gives the
 * layout for that row. The constants are grouped loosely by screen: login, home offers, top-up,
 * shop, device info, support, history and data gifting.
 */
package com.selsalix.amara.ui.adapter

import com.selsalix.amara.R

/**
 * layoutId is an Android layout resource id. It is not unique across constants, so it cannot tell
 * two types apart on its own, as with FAQ_CLOSSED_ITEM_CARD and TNC_CLOSSED_ITEM_CARD.
 */
enum class ViewType(val layoutId: Int) {

    REGISTRATION(R.layout.item_registration),
    REGISTRATION_ALERT(R.layout.item_registration_alert),
    CONTACT(R.layout.item_contact),
    LOGIN(R.layout.item_login),
    BIOLOGIN(R.layout.item_bio_login),
    BALANCE_AND_OFFER(R.layout.item_balance_and_offer),
    SUBAPP(R.layout.item_subapp),
    PACK_SLIDER(R.layout.item_pack_slider),
    SPECIAL_OFFER(R.layout.item_special_offer),
    /**
     * The general offer, only-you offer and advertisement sections each come as a wrapper type and
     * a card type, and each of those has its own layout.
     */
    GENERAL_OFFER_WRAPPER(R.layout.general_offer_wrapper),
    GENERAL_OFFER_CARD(R.layout.item_general_offer_card),
    ONLY_YOU_OFFER_OFFER(R.layout.item_only_you_offer),
    ONLY_YOU_OFFER_WRAPPER(R.layout.only_you_offer_wrapper),
    ONLY_YOU_OFFER_CARD(R.layout.item_only_you_offer_card),
    ADVERTISEMENT_CARD(R.layout.item_advertisement_card),
    ADVERTISEMENT_WRAPPER(R.layout.advertisement_wrapper),
    HOME_HEADER(R.layout.item_header_home),
    HOME_GENERALOFFER_HEADER(R.layout.item_generaloffer_header_home),
    PROGRESS(R.layout.item_progress),
    LOGO(R.layout.item_logo),
    LOGOUT(R.layout.item_logout),
    RESET_PASSWORD(R.layout.item_reset_password),
    CHANGE_PASSWORD(R.layout.item_change_password),
    REMIND_PASSWORD(R.layout.item_remind_password),
    FLAG(R.layout.item_flag),
    BIG_HEADER(R.layout.item_big_header),
    NO_DATA(R.layout.item_no_data),
    SHOP(R.layout.item_shop),
    SMALL_TITLE(R.layout.item_small_title),
    /**
     * There is one top-up amount entry row per payment option named in the constant, each with its
     * own layout, alongside the generic ENTER_TOPUP_AMOUNT.
     */
    ENTER_TOPUP_AMOUNT(R.layout.item_enter_topup_amount),
    ENTER_TOPUP_AMOUNT_WAVE_MONEY(R.layout.item_enter_topup_amount_wave_money),
    ENTER_TOPUP_AMOUNT_ONE_PAY(R.layout.item_enter_topup_amount_one_pay),
    ENTER_TOPUP_AMOUNT_GET_OTC(R.layout.item_enter_topup_amount_get_otc),
    ENTER_TOPUP_AMOUNT_SAI_SAI_PAY(R.layout.item_enter_topup_amount_sai_sai_pay),
    TOPUP_AMOUNT(R.layout.item_topup_amount),
    PAYMENT_SERVICE_OPTION(R.layout.item_payment_service_option),
    LIST_END_DIVIDER(R.layout.list_end_divider),
    SHOP_CAROUSEL(R.layout.item_shop_carousel),

    /**
     * Shop plan cards and device cards each have a list variant and a grid variant with distinct
     * layouts. The list wrapper and the grid wrapper are likewise separate types, as are the plain
     * and list/grid tab rows.
     */
    SHOP_GROUP_LIST_TITLE(R.layout.item_shop_group_list_title),
    SHOP_PLAN_CARD(R.layout.item_shop_group_list_plan_card),
    SHOP_PLAN_CARD_GRID(R.layout.item_shop_group_grid_plan_card),
    SHOP_DEVICE_CARD(R.layout.item_shop_group_list_device_card),
    SHOP_DEVICE_CARD_GRID(R.layout.item_shop_group_grid_device_card),
    SHOP_CARD_LIST_WRAPPER(R.layout.shop_card_list_wrapper),
    SHOP_CARD_GRID_WRAPPER(R.layout.shop_card_grid_wrapper),
    SHOP_TABS(R.layout.item_shop_tabs),
    SHOP_TABS_LISTGRID(R.layout.item_shop_tabs_list_grid),

    DEVICE_BRAND_CARD(R.layout.device_brand_card),
    DEVICE_COMPATIBILITY_CARD(R.layout.device_compatibility_card),

    FAQ_CLOSSED_ITEM_CARD(R.layout.faq_closed_item_card),
    FAQ_OPEN_ITEM_CARD(R.layout.faq_open_item_card),
    /**
     * This reuses the closed FAQ card layout, while the open T&C card has a layout of its own.
     */
    TNC_CLOSSED_ITEM_CARD(R.layout.faq_closed_item_card),
    TNC_OPEN_ITEM_CARD(R.layout.tnc_open_item_card),
    SUPPORT_LIST_HEADER(R.layout.support_list_header_card),
    SUPPORT_LIST_CARD(R.layout.support_tab_list_item),
    SUPPORT_TICKET_CARD(R.layout.support_ticket_item),

    //DEVICE_INFO
    DEVICE_DESCRIPTION(R.layout.device_info_description_item),
    DEVICE_INFO_PICTURES_CAROUSEL(R.layout.device_pictures_carousel),
    DEVICE_INFO_SPECIFICATION_CARD(R.layout.item_device_details_specification_card),

    NOTIFICATION(R.layout.item_notification),
    MORE_ITEM(R.layout.item_more),

    //Purchase history
    PURCHASE_HISTORY_HEADER(R.layout.item_purchase_history_header),
    PURCHASE_HISTORY(R.layout.item_purchase_history),

    //Usage History
    USAGE_HISTORY(R.layout.item_usage_history),

    /**
     * This shares item_data_gifting_friend with DATA_GIFTING_FRIEND, so both constants inflate the
     * same row layout and differ only as type values.
     */
    DATA_GIFTING_ADD_NEW(R.layout.item_data_gifting_friend),
    DATA_GIFTING_BALANCE(R.layout.item_data_gifting_balance),
    DATA_GIFTING_EDIT_LABEL(R.layout.item_data_gifting_edit_label),
    DATA_GIFTING_FRIEND(R.layout.item_data_gifting_friend),

    // Support
    SUPPORT_LIVE_CHAT_AND_FAQ_CARD(R.layout.support_live_chat_and_faq_displayer),
    SUPPORT_OTHER_OPTIONS_CARD(R.layout.support_other_options_displayer),

    TOPUP_CREDIT_CARD(R.layout.topup_credit_card_displayer),

    //Referral
    REFERRAL(R.layout.item_referral_program),

}
