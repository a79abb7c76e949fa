/*
 * Counts of new notifications, split into ordinary and promotional ones.
 */
package com.selsalix.amara.model

class NewNotificationCounts(val notifications: Int, val promoNotifications: Int)
