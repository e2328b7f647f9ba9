// Stand-in for the IDE host.
package com.intellij.openapi.editor

class TextAttributesKey(externalName: String)

object HighlighterColors {
  val NO_HIGHLIGHTING = TextAttributesKey("NO_HIGHLIGHTING")
}

/** [lineSeparator] is the file's own, which saving restores; [unsaved] is set by any change. */
class Document internal constructor(text: String, internal val lineSeparator: String) {
  var text = text
    private set
  internal var unsaved = false
  val charsSequence: CharSequence get() = text
  val textLength: Int get() = text.length
  private val lineStarts get() = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
  val lineCount: Int get() = lineStarts.size

  fun getLineStartOffset(line: Int): Int = lineStarts[line]

  fun getLineEndOffset(line: Int): Int = lineStarts.getOrNull(line + 1)?.minus(1) ?: text.length

  /**
   * Out-of-range offsets give the last line or -1; the IDE throws.
   */
  fun getLineNumber(offset: Int): Int = lineStarts.count { it <= offset } - 1

  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    text = text.replaceRange(startOffset, endOffset, s)
    unsaved = true
  }
}
