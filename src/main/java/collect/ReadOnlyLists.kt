package collect

import com.google.common.collect.ImmutableList

typealias ReadOnlyList = ImmutableList<*>

object ReadOnlyLists {
    fun builder(): ImmutableList.Builder<Any> = ImmutableList.builder()
}
