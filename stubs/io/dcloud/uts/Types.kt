// Stand-in for the uni-app x runtime SDK (io.dcloud.uts), which no registry serves: the types and
// helpers that the plug-in calls, each with only the members it uses.
package io.dcloud.uts

/** The runtime's array: a list that JS pushes to. */
class UTSArray<E> : ArrayList<E>() {
    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }

    companion object {
        fun <E> fromNative(list: List<E>): UTSArray<E> = UTSArray<E>().apply { addAll(list) }
    }
}

/** An array literal. */
fun <E> _uA(vararg items: E): UTSArray<E> = UTSArray.fromNative(items.asList())

/** The runtime's Map, built from [key, value] pairs. */
@Suppress("UNCHECKED_CAST")
class Map<K, V>(entries: List<List<Any?>>) : LinkedHashMap<K, V>() {
    init {
        entries.forEach { put(it[0] as K, it[1] as V) }
    }
}

open class UTSObject

open class UTSJSONObject

/** Marks a field that the runtime's JSON never leaves null. */
annotation class JsonNotNull

/** A callback handed in from a page's script; fnJS keeps the Kotlin function made for it. */
class UTSCallback(private val body: (Array<out Any?>) -> Unit) {
    var fnJS: Any? = null

    operator fun invoke(vararg args: Any?) = body(args)
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
}
