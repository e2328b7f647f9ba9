// Stand-in for the IDE host.
package com.intellij.codeHighlighting

import com.intellij.lang.annotation.HighlightSeverity

class HighlightDisplayLevel private constructor(private val severity: HighlightSeverity) {
  fun getSeverity(): HighlightSeverity = severity

  companion object {
    val DO_NOT_SHOW = HighlightDisplayLevel(HighlightSeverity("INFORMATION"))
    private val levels = listOf("WEAK WARNING", "WARNING", "ERROR").associateWith { HighlightDisplayLevel(HighlightSeverity(it)) }

    /**
     * Unknown names give DO_NOT_SHOW, where the IDE returns null.
     */
    fun find(name: String): HighlightDisplayLevel = levels[name] ?: DO_NOT_SHOW
  }
}
