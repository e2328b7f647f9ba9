/*
 * Converts analysis diagnostics for one Go file into inspection problem descriptors with quick
 * fixes attached. For each diagnostic, toProblemDescriptors picks a highlight range, finds the PSI
 * element covering it, makes the range relative to that element, and builds fixes from the
 * diagnostic's suggested fixes. An empty diagnostic range is widened first to the shortest
 * suggested edit covering it, then to nearby Go PSI, and finally to one character. Diagnostics
 * with no usable range or element are dropped without a descriptor.
 */
package com.intellij.go.fix.inspection

import com.goide.analysis.GoAnalysisOffsetMapper
import com.goide.psi.GoCallExpr
import com.goide.psi.GoReferenceExpression
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.go.fix.GoFixBundle
import com.intellij.go.fix.execution.GoFixPass
import com.intellij.go.fix.model.GoAnalysisDiagnostic
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil

internal object GoFixDiagnosticConverter {
  /**
   * A blank analyzer message falls back to the generic bundle text, so a descriptor never gets an
   * empty description.
   */
  fun message(diagnostic: GoAnalysisDiagnostic): String = diagnostic.message.ifBlank { GoFixBundle.message("go.fix.inspection.message") }

  /**
   * Suggested fixes for which GoFixSuggestedQuickFix.create returns null are dropped, so the
   * result can be shorter than the diagnostic's list or empty.
   */
  fun suggestedFixes(
    psiFile: PsiFile,
    diagnostic: GoAnalysisDiagnostic,
    document: Document,
    offsetMapper: GoAnalysisOffsetMapper,
    pass: GoFixPass,
  ): List<GoFixSuggestedQuickFix> =
    diagnostic.suggestedFixes.mapNotNull { suggestedFix ->
      GoFixSuggestedQuickFix.create(psiFile, suggestedFix, document, offsetMapper, pass)
    }

  fun presentationRange(
    psiFile: PsiFile,
    document: Document,
    offsetMapper: GoAnalysisOffsetMapper,
    diagnostic: GoAnalysisDiagnostic,
  ): TextRange? {
    // With no source range the diagnostic is not shown at all; a non-empty range is used
    // unchanged.
    val sourceRange = diagnostic.sourceRange(psiFile, document) ?: return null
    if (!sourceRange.isEmpty) return sourceRange

    // An empty diagnostic range is widened to something that can be highlighted
    val offset = sourceRange.startOffset
    // At the end of the document the one-character fallback is empty and becomes null: offset 10
    // in a 10-character document gives (10,10).
    return suggestedEditRange(psiFile, offsetMapper, diagnostic, offset)
           ?: goPsiRange(psiFile, offset)
           ?: TextRange.create(offset, minOf(offset + 1, document.textLength)).takeUnless { it.isEmpty }
  }

  fun toProblemDescriptors(
    psiFile: PsiFile,
    document: Document,
    offsetMapper: GoAnalysisOffsetMapper,
    diagnostics: List<GoAnalysisDiagnostic>,
    manager: InspectionManager,
    pass: GoFixPass,
  ): List<ProblemDescriptor> {
    val descriptors = ArrayList<ProblemDescriptor>(diagnostics.size)
    for (diagnostic in diagnostics) {
      val range = presentationRange(psiFile, document, offsetMapper, diagnostic) ?: continue
      val fixes = suggestedFixes(psiFile, diagnostic, document, offsetMapper, pass)
      // findElementAt works on leaves, so the range must be non-empty and resolve to an element,
      // otherwise the diagnostic is skipped.
      val element = problemElement(psiFile, range) ?: continue
      val rangeInElement = rangeInElement(element, range)
      descriptors.add(
        manager.createProblemDescriptor(
          element,
          rangeInElement,
          message(diagnostic),
          ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
          false,
          *fixes.toTypedArray<LocalQuickFix>(),
        )
      )
    }
    return descriptors
  }

  fun problemElement(psiFile: PsiFile, range: TextRange): PsiElement? {
    if (range.isEmpty) return null
    val startElement = psiFile.findElementAt(range.startOffset) ?: return null
    val endElement = psiFile.findElementAt(range.endOffset - 1) ?: return null
    // When the start and end leaves differ, the common parent can span more than the range;
    // rangeInElement then narrows the highlight back to it.
    return if (startElement == endElement) startElement else PsiTreeUtil.findCommonParent(startElement, endElement)
  }

  private fun rangeInElement(element: PsiElement, range: TextRange): TextRange? {
    val elementRange = element.textRange
    // Null here makes the descriptor highlight the whole element. Otherwise the range becomes
    // element-relative: element 100..120 with range 105..110 gives 5..10.
    if (elementRange == range) return null
    return range.shiftLeft(elementRange.startOffset)
  }

  /**
   * Considers only edits for this file and keeps the shortest non-empty one whose half-open range
   * contains the offset: edits [3,20) and [5,9) with offset 6 yield [5,9).
   */
  private fun suggestedEditRange(
    psiFile: PsiFile,
    offsetMapper: GoAnalysisOffsetMapper,
    diagnostic: GoAnalysisDiagnostic,
    diagnosticOffset: Int,
  ): TextRange? =
    diagnostic.suggestedFixes
      .asSequence()
      .flatMap { it.edits.asSequence() }
      .filter { it.matchesFile(psiFile) }
      .mapNotNull { it.toTextRange(offsetMapper) }
      .filter { !it.isEmpty && it.startOffset <= diagnosticOffset && diagnosticOffset < it.endOffset }
      .minByOrNull { it.length }

  // Picks a callee reference, an enclosing reference or comment, or else the nearest non-whitespace leaf
  private fun goPsiRange(psiFile: PsiFile, offset: Int): TextRange? {
    val atOffset = psiFile.findElementAt(offset)
    val beforeOffset = if (offset > 0) psiFile.findElementAt(offset - 1) else null
    val call = PsiTreeUtil.getParentOfType(atOffset, GoCallExpr::class.java, false)
    // An offset exactly at the start of the argument list, just before "(" in foo(x), highlights
    // the callee foo when the callee is a reference expression.
    if (call != null && call.argumentList.textRange.startOffset == offset) {
      (call.expression as? GoReferenceExpression)?.let { return it.textRange }
    }

    // The leaf before the offset lets an offset at the end of a token still match it, which is why
    // the end bounds below are inclusive.
    val candidates = listOfNotNull(atOffset, beforeOffset)
    for (element in candidates) {
      PsiTreeUtil.getNonStrictParentOfType(element, GoReferenceExpression::class.java)?.let { reference ->
        if (reference.textRange.startOffset <= offset && offset <= reference.textRange.endOffset) return reference.textRange
      }
    }

    for (element in candidates) {
      PsiTreeUtil.getNonStrictParentOfType(element, PsiComment::class.java)?.let { comment ->
        if (comment.textRange.startOffset <= offset && offset <= comment.textRange.endOffset) return comment.textRange
      }
    }

    return candidates.firstOrNull { it !is PsiWhiteSpace && !it.textRange.isEmpty }?.textRange
  }
}
