/*
 * Wraps the JSON "enabled" boolean as the read-only isEnabled property.
 */
package com.selsalix.amara.model

import com.google.gson.annotations.SerializedName

class Autorenew constructor(@SerializedName("enabled") val isEnabled: Boolean)
