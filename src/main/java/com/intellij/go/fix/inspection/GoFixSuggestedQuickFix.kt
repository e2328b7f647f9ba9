/*
 * Turns one suggested fix from go into a LocalQuickFix whose replacements are already document
 * ranges. It also holds the range rules shared with the fix-all action: the conflict test, the
 * deduplication of insertions and the end-first order. create rejects a fix before any quick fix
 * exists, so applyFix only writes.
 */
package com.intellij.go.fix.inspection

import com.goide.analysis.GoAnalysisOffsetMapper
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.go.fix.GoFixBundle
import com.intellij.go.fix.execution.GoFixPass
import com.intellij.go.fix.model.GoAnalysisSuggestedFix
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

/**
 * Overlapping ranges conflict; an insertion conflicts only with a range strictly around it.
 */
fun rangesConflict(a: TextRange, b: TextRange): Boolean = a.startOffset < b.endOffset && b.startOffset < a.endOffset

/**
 * Compares every pair once: [(1,3),(2,4)] conflicts, while [(1,2),(2,3)] does not, and neither do
 * two insertions at 2.
 */
fun List<Pair<TextRange, String>>.hasConflictingRanges(): Boolean =
  indices.any { i -> (i + 1 until size).any { j -> rangesConflict(this[i].first, this[j].first) } }

/** Drops repeated identical insertions, such as one import added by several fixes. */
fun deduplicateEmptyInsertions(replacements: List<Pair<TextRange, String>>): List<Pair<TextRange, String>> {
  // Only empty ranges are tracked, keyed by range and text, so insertions of different text at one
  // offset both stay, and the first copy keeps its place.
  val insertions = HashSet<Pair<TextRange, String>>()
  return replacements.filter { !it.first.isEmpty || insertions.add(it) }
}

/** Applied in this order, earlier offsets stay valid. */
internal fun List<Pair<TextRange, String>>.sortedFromEnd(): List<Pair<TextRange, String>> =
  sortedWith(compareByDescending<Pair<TextRange, String>> { it.first.startOffset }.thenByDescending { it.first.endOffset })

/**
 * The replacement offsets were computed against the document's text at create time, so they hold
 * only while that text is unchanged.
 */
class GoFixSuggestedQuickFix private constructor(
  private val message: String,
  private val pass: GoFixPass,
  private val document: Document,
  internal val replacements: List<Pair<TextRange, String>>,
) : LocalQuickFix {
  override fun getName(): String = message.ifBlank { getFamilyName() }

  override fun getFamilyName(): String = GoFixBundle.message("go.fix.inspection.pass.name", pass.analyzerName)

  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    // All edits run as one write command, so they undo together.
    WriteCommandAction.writeCommandAction(project).run<RuntimeException> {
      for ((range, text) in replacements.sortedFromEnd()) {
        document.replaceString(range.startOffset, range.endOffset, text)
      }
      // Commits so the PSI reflects the edited text.
      PsiDocumentManager.getInstance(project).commitDocument(document)
    }
  }

  companion object {
    /** Null unless every edit lands in [psiFile], maps into [document] and none conflicts with another. */
    fun create(
      psiFile: PsiFile,
      suggestedFix: GoAnalysisSuggestedFix,
      document: Document,
      offsetMapper: GoAnalysisOffsetMapper,
      pass: GoFixPass,
    ): GoFixSuggestedQuickFix? {
      // Only base names are compared, so an edit for a/x.go matches any file named x.go.
      if (suggestedFix.edits.isEmpty() || !suggestedFix.edits.all { it.matchesFile(psiFile) }) return null
      // The return inside map makes create return null as soon as one offset lies past the text.
      val replacements = suggestedFix.edits.map { (it.toTextRange(offsetMapper) ?: return null) to it.new }
      if (replacements.hasConflictingRanges()) return null
      return GoFixSuggestedQuickFix(suggestedFix.message, pass, document, replacements)
    }
  }
}
