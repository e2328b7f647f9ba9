// Stand-in for the IDE host.
package com.goide.analysis

class GoAnalysisOffsetMapper(private val text: CharSequence, private val lineSeparator: String = "\n") {
  /** The offset of a byte column in the line [lineStart, lineEnd), or null past its end. */
  fun toDocumentOffset(lineStartOffset: Int, lineEndOffset: Int, byteColumn: Int): Int? = walk(lineStartOffset, lineEndOffset, byteColumn)

  /** The offset of a byte offset in the file as the analysis read it, or null past its end. */
  fun toDocumentOffset(byteOffset: Int): Int? = walk(0, text.length, byteOffset)

  private fun walk(from: Int, to: Int, bytes: Int): Int? {
    var offset = from
    var counted = 0
    while (counted < bytes) {
      if (offset >= to) return null
      val c = text[offset++]
      counted += when {
        c == '\n' -> lineSeparator.length
        c.code < 0x80 -> 1
        c.code < 0x800 || c.isSurrogate() -> 2
        else -> 3
      }
    }
    return offset
  }
}
