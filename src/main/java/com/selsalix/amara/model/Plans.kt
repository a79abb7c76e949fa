/*
 * Holds plan groups, each a Group of Plan items.
 */
package com.selsalix.amara.model

class Plans(val groups: List<Group<Plan>>)
