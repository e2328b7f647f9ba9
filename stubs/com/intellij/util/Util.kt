// Stand-in for the IDE host.
package com.intellij.util

inline fun <reified T> Any?.asSafely(): T? = this as? T
