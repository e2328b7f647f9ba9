/*
 * Holds a file, line and column location, with one-based line and column numbers, and turns it
 * into a document offset. parse reads text like "name:line:column", and toOffset maps the location
 * onto an editor Document.
 */
package com.intellij.go.fix.model

import com.goide.analysis.GoAnalysisOffsetMapper
import com.intellij.openapi.editor.Document

data class GoPosition(val fileName: String, val line: Int, val column: Int) {
  fun toOffset(document: Document): Int? {
    // The one-based line becomes a zero-based index; a line outside the document gives null.
    val lineIndex = line - 1
    if (lineIndex !in 0..<document.lineCount) {
      return null
    }
    val lineStartOffset = document.getLineStartOffset(lineIndex)
    val lineEndOffset = document.getLineEndOffset(lineIndex)
    // The column is made zero-based and mapped only within this line's start and end offsets.
    return GoAnalysisOffsetMapper(document.charsSequence).toDocumentOffset(lineStartOffset, lineEndOffset, column - 1)
  }

  companion object {
    fun parse(value: String): GoPosition? {
      if (value.isBlank()) {
        return null
      }
      val columnSeparator = value.lastIndexOf(':')
      if (columnSeparator < 0) {
        return null
      }
      val lineSeparator = value.lastIndexOf(':', columnSeparator - 1)
      if (lineSeparator < 0) {
        return null
      }
      val line = value.substring(lineSeparator + 1, columnSeparator).toIntOrNull() ?: return null
      val column = value.substring(columnSeparator + 1).toIntOrNull() ?: return null
      // Zero or negative line or column numbers are rejected.
      if (line <= 0 || column <= 0) {
        return null
      }
      return GoPosition(value.substring(0, lineSeparator), line, column)
    }
  }
}
