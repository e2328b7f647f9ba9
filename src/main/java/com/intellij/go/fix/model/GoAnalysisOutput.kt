/*
 * Holds go fix's report as plain data and maps its positions and byte offsets onto an IntelliJ
 * document.
 */
package com.intellij.go.fix.model

import com.goide.analysis.GoAnalysisOffsetMapper
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/**
 * One `go fix` run's output by package import path.
 */
data class GoAnalysisPassOutput(val packages: Map<String, GoAnalysisPackageOutput>) {
  /**
   * Drops the package level and concatenates diagnostics per analyzer: {a: {any: [d1]}, b: {any:
   * [d2], inline: [d3]}} gives {any: [d1, d2], inline: [d3]}.
   */
  fun flattenPackages(): GoAnalysisPackageOutput =
    GoAnalysisPackageOutput(packages.values.flatMap { it.passes.entries }.groupBy({ it.key }, { it.value }).mapValues { it.value.flatten() })

  companion object {
    val EMPTY = GoAnalysisPassOutput(emptyMap())
  }
}

/**
 * Diagnostics by analyzer name.
 */
data class GoAnalysisPackageOutput(val passes: Map<String, List<GoAnalysisDiagnostic>>) {
  companion object {
    val EMPTY = GoAnalysisPackageOutput(emptyMap())
  }
}

/**
 * [posn] and [end] are "file:line:column" as go prints them.
 */
data class GoAnalysisDiagnostic(
  val posn: String,
  val end: String?,
  val message: String,
  val suggestedFixes: List<GoAnalysisSuggestedFix>,
) {
  /**
   * Parsed again on each read, and null when posn does not parse.
   */
  val position: GoPosition? get() = GoPosition.parse(posn)

  fun sourceRange(psiFile: PsiFile, document: Document): TextRange? {
    val position = position ?: return null
    // Only the base name is compared, so a file of the same name in another directory is accepted.
    if (position.fileName.fileBaseName() != psiFile.name) return null
    val start = position.toOffset(document) ?: return null
    // Without an end, the range is empty at the start.
    val endPosition = end?.let { GoPosition.parse(it) } ?: return TextRange(start, start)
    // An end before the start is clamped, so start 40 and end 35 give (40, 40); an end that cannot
    // be mapped gives null.
    return TextRange(start, endPosition.toOffset(document)?.coerceAtLeast(start) ?: return null)
  }
}

data class GoAnalysisSuggestedFix(val message: String, val edits: List<GoAnalysisTextEdit>)

/**
 * [start] and [end] are byte offsets in [filename] as the analysis read it.
 */
data class GoAnalysisTextEdit(val filename: String, val start: Int, val end: Int, val new: String) {
  fun toTextRange(offsetMapper: GoAnalysisOffsetMapper): TextRange? {
    val startOffset = offsetMapper.toDocumentOffset(start) ?: return null
    return TextRange(startOffset, offsetMapper.toDocumentOffset(end) ?: return null)
  }

  fun matchesFile(psiFile: PsiFile): Boolean = filename.fileBaseName() == psiFile.name
}

/**
 * Both separators count: "C:\\m\\a.go" and "m/a/a.go" both give "a.go".
 */
fun String.fileBaseName(): String = substringAfterLast('/').substringAfterLast('\\')
