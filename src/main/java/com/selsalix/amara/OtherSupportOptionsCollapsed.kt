package com.selsalix.amara

/**
 * Event posted when the other support options list is collapsed.
 */
class OtherSupportOptionsCollapsed
