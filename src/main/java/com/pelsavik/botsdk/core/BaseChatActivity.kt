package com.pelsavik.botsdk.core

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the library's own chat host activity.
 */
open class BaseChatActivity : AppCompatActivity()
