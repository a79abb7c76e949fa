/*
 * Carries the profile's notifications on/off setting.
 */
package com.selsalix.amara.model

class ProfileNotifications (val notifications: Boolean)
