/*
 * Builds one whole-file text update for a pass: goFixDiagnostics supplies the diagnostics, each
 * becomes at most one GoFixSuggestedQuickFix, and the accepted replacements are applied to a copy
 * of the document text.
 */
package com.intellij.go.fix.inspection

import com.goide.analysis.GoAnalysisOffsetMapper
import com.goide.psi.GoFile
import com.intellij.go.fix.GoFixBundle
import com.intellij.go.fix.execution.GoFixPass
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandAction
import com.intellij.modcommand.ModUpdateFileText
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.TextRange

/**
 * Applies every fix of [pass] in [file] as one command: per diagnostic the first fix that maps into
 * the file, unless it conflicts with one taken for an earlier diagnostic.
 */
class GoFixAllSuggestedFixesAction(private val file: GoFile, private val pass: GoFixPass) : ModCommandAction {
  override fun getFamilyName(): String = GoFixBundle.message("go.fix.all.family.name", pass.analyzerName)

  override fun perform(context: ActionContext): ModCommand {
    // Without a document there are no offsets to map against, so the command does nothing.
    val document = file.viewProvider.document ?: return ModCommand.nop()
    val offsetMapper = GoAnalysisOffsetMapper(document.charsSequence)
    val accepted = ArrayList<Pair<TextRange, String>>()
    for (diagnostic in runBlockingCancellable { goFixDiagnostics(file, pass) }) {
      val fix = diagnostic.suggestedFixes.firstNotNullOfOrNull { GoFixSuggestedQuickFix.create(file, it, document, offsetMapper, pass) } ?: continue
      // A fix is taken whole or not at all, so no diagnostic is half applied; two identical
      // insertions at one offset do not conflict and reach the deduplication below.
      if (fix.replacements.any { replacement -> accepted.any { rangesConflict(replacement.first, it.first) } }) continue
      accepted += fix.replacements
    }
    val text = StringBuilder(document.text)
    // Applying from the highest offset down keeps every earlier range's offsets valid in the
    // changing text.
    for ((range, new) in deduplicateEmptyInsertions(accepted).sortedFromEnd()) {
      text.replace(range.startOffset, range.endOffset, new)
    }
    return ModUpdateFileText(file.virtualFile, document.text, text.toString())
  }
}
