// Stand-in for the IDE host.
package com.intellij.openapi.util

@Target(AnnotationTarget.TYPE)
annotation class NlsSafe

/**
 * Unlike the platform's TextRange, start may exceed end unchecked.
 */
data class TextRange(val startOffset: Int, val endOffset: Int) {
  val isEmpty: Boolean get() = startOffset == endOffset
  val length: Int get() = endOffset - startOffset

  fun shiftLeft(delta: Int) = TextRange(startOffset - delta, endOffset - delta)

  companion object {
    fun create(startOffset: Int, endOffset: Int) = TextRange(startOffset, endOffset)
  }
}

class Key<T> private constructor(name: String) {
  companion object {
    fun <T> create(name: String) = Key<T>(name)
  }
}
