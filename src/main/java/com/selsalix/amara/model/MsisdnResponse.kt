/*
 * Extends Msisdn with a flag saying whether the user is new.
 */
package com.selsalix.amara.model

class MsisdnResponse(msisdn: String?, val isNewUser: Boolean) : Msisdn(msisdn)
