/*
 * Empty marker class with no state or members.
 */
package com.selsalix.amara.utilities

class UnauthorizedEvent
