package app.util

/** Объединённые лямбды: текст элемента коллекции, добавление строки в список, префикс строки, подстрока по диапазону */
class TextFunction(
    @JvmField val target: Any,
    @JvmField val kind: Int
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? = when (kind) {
        // The identity check keeps a collection that contains itself from rendering recursively.
        0 -> if (arg === target) "(this Collection)" else arg.toString()
        1 -> {
            (target as ArrayList<String>).add(arg as String)
            // Returns Unit, discarding the Boolean result of add.
            Unit
        }
        2 -> (target as String) + (arg as String)
        else -> (target as CharSequence).substring(arg as IntRange)
    }
}
