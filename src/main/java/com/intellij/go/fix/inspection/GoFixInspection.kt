/*
 * Reports, in batch inspection runs, the diagnostics that the GoFixGlobalInspectionContext
 * extension gathered for a pass. checkFile looks up the results for the file's virtual file,
 * converts them to problem descriptors against the current document text, drops those suppressed
 * at their element and registers the rest. The companion's file check is shared with the external
 * annotator, so both skip the same files.
 */
package com.intellij.go.fix.inspection

import com.goide.analysis.GoAnalysisOffsetMapper
import com.goide.inspections.core.GoInspectionBase
import com.goide.inspections.modernizer.GoSyntaxUpdateInspection
import com.goide.psi.GoCodeFragment
import com.goide.psi.GoFile
import com.intellij.codeInspection.GlobalInspectionContext
import com.intellij.codeInspection.GlobalSimpleInspectionTool
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptionsProcessor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.go.fix.execution.GoFixPass
import com.intellij.modcommand.ModCommandAction
import com.intellij.psi.PsiFile
import com.intellij.util.asSafely
import org.jetbrains.annotations.ApiStatus

/**
 * A global inspection that reports the diagnostics collected for a go fix pass
 * by [GoFixGlobalInspectionContext].
 */
@ApiStatus.Internal
abstract class GoFixInspection(val pass: GoFixPass) : GlobalSimpleInspectionTool(), GoSyntaxUpdateInspection {

  /**
   * Uses the same short name as the annotator's highlight key, so both read the same profile
   * settings.
   */
  override fun getShortName(): String = pass.shortName()

  /**
   * checkFile reads PSI and document text, so it needs a read action.
   */
  override fun isReadActionNeeded(): Boolean = true

  /**
   * The fix-all action is built for the whole file and this pass.
   */
  override fun createFixAllAction(file: GoFile): ModCommandAction = GoFixAllSuggestedFixesAction(file, pass)

  override fun checkFile(
    psiFile: PsiFile,
    manager: InspectionManager,
    problemsHolder: ProblemsHolder,
    globalContext: GlobalInspectionContext,
    problemDescriptionsProcessor: ProblemDescriptionsProcessor
  ) {
    // Each missing piece below, whether extension, virtual file, file results or document, ends
    // the check without reporting anything.
    if (!isGoFixProcessableFile(psiFile)) return
    val extension = globalContext.getExtension(GoFixGlobalInspectionContext.ID) ?: return
    val virtualFile = psiFile.virtualFile ?: return
    // A file absent from the pass's results map has nothing to report.
    val fileProblems = extension.getResults(pass)[virtualFile] ?: return
    val document = psiFile.viewProvider.document ?: return
    val offsetMapper = GoAnalysisOffsetMapper(document.charsSequence)
    // Suppression is checked separately for the element of each descriptor.
    GoFixDiagnosticConverter.toProblemDescriptors(psiFile, document, offsetMapper, fileProblems, manager, pass)
      .filterNot { isSuppressedFor(it.psiElement) }
      .forEach { problemsHolder.registerProblem(it) }
  }

  companion object {
    /** Valid Go files with a virtual file that Go inspections should process; code fragments are skipped. */
    fun isGoFixProcessableFile(psiFile: PsiFile): Boolean {
      // Anything that is not a GoFile is rejected here.
      val goFile = psiFile.asSafely<GoFile>() ?: return false
      return goFile !is GoCodeFragment && goFile.isValid &&
             goFile.virtualFile != null && GoInspectionBase.shouldProcessFile(goFile)
    }
  }
}
