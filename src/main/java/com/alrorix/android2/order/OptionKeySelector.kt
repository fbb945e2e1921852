/*
 * Builds the same "groupName-optionName" key as a function object.
 */
package com.alrorix.android2.order

object OptionKeySelector : (Map<*,*>) -> CharSequence {
    override fun invoke(optionMap: Map<*,*>): CharSequence {
        return "${optionMap["groupName"]}-${optionMap["optionName"]}"
    }
}
