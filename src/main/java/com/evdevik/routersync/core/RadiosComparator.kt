/*
 * Orders map entries by their string key in natural order, ignoring values.
 */
package com.evdevik.routersync.core

class RadiosComparator : Comparator<Map.Entry<String, *>> {
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int =
        compareValues(a.key, b.key)
}
