package com.selsalix.amara.model

/**
 * text is HTML, either a whole document or a fragment that the screen wraps.
 */
class CompanyInfo(val text: String)
