// Stand-in for the IDE host.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val name: String) {
  /**
   * Prints to standard error.
   */
  fun warn(message: String) = System.err.println("WARN $name: $message")

  companion object {
    fun getInstance(aClass: Class<*>) = Logger(aClass.simpleName)
  }
}
