// Stand-in for the IDE host.
package com.intellij.codeInsight.daemon

import java.util.concurrent.ConcurrentHashMap

data class HighlightDisplayKey(val shortName: String) {
  companion object {
    private val registered = ConcurrentHashMap.newKeySet<String>()

    fun register(shortName: String): HighlightDisplayKey = HighlightDisplayKey(shortName).also { registered += shortName }

    fun find(shortName: String): HighlightDisplayKey? = HighlightDisplayKey(shortName).takeIf { shortName in registered }
  }
}
