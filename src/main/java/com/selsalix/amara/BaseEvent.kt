package com.selsalix.amara

/**
 * Base of events posted on the EventBus.
 */
open class BaseEvent
