/*
 * Builds the "toppingId-quantity" key as a function object; absent entries print as "null".
 */
package com.alrorix.android2.order

object ToppingKeySelector : (Map<*,*>) -> CharSequence {
    override fun invoke(toppingMap: Map<*,*>): CharSequence {
        return "${toppingMap["toppingId"]}-${toppingMap["quantity"]}"
    }
}
