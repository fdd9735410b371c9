/*
 * A shared per-item content-type function that returns null for any item.
 */
package com.galverex.mobile.partner

object NullContentType: (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
