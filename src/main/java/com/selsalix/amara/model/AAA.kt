/*
 * Declares an interface whose implementers expose a mutable String jim.
 */
package com.selsalix.amara.model

interface AAA {

    var jim: String
}
