package q2

class c_2<T : Any>(
    @JvmField val c: GeneratorSequence<T>
) : Iterator<T> {

    @JvmField
    var a: T? = null
    // -2 = nothing computed yet, -1 = next item still to compute, 0 = no more items, 1 = item ready
    @JvmField
    var b = -2

    fun a() {
        // The first call uses c.c(); later calls pass the previous item, so a must be non-null
        // whenever b is -1.
        val newValue: T? = when (b) {
            -2 -> c.c()
            else -> c.b(a!!)
        }

        a = newValue
        b = if (newValue == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (b < 0) a()
        return b == 1
    }

    @Suppress("UNCHECKED_CAST")
    override fun next(): T {
        if (b < 0) a()
        if (b == 0) throw NoSuchElementException()

        val result = a as T
        // Setting -1 delays computing the following item until hasNext or next asks for it.
        b = -1
        return result
    }
}
