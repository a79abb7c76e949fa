package com.pelsavik.botsdk.ui.models

/**
 * Who wrote a chat message, shown by name.
 */
class User(var nickname: String?)
