package com.selsalix.amara

/**
 * Event to trigger app restart.
 */
class RestartAppEvent {

}
