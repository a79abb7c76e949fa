package com.pelsavik.botsdk.Constants

/**
 * type of alignments available.
 */
enum class LanguageAlignment {
  /**
   * There are only two choices: RTL for right-to-left, and DEFAULT.
   */
  DEFAULT, RTL
}
