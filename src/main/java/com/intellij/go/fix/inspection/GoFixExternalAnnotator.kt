/*
 * Turns the go fix diagnostics that GoFixService caches for a pass into editor annotations.
 * collectInformation goes on only when Go tooling may run in the project and the file can be
 * processed. doAnnotate then awaits the package result and keeps only the diagnostics whose
 * position names this file. apply maps each diagnostic to a range, skips suppressed ones, and
 * creates an annotation at the profile's severity for the pass, with its quick fixes. For the
 * INLINE pass, a diagnostic on a use that the deprecation inspection already highlights is made
 * silent, so only its fixes remain.
 */
package com.intellij.go.fix.inspection

import com.goide.analysis.GoAnalysisOffsetMapper
import com.goide.highlighting.GoSeveritiesProvider
import com.goide.inspections.GoDeprecationInspection
import com.goide.psi.GoCallExpr
import com.goide.psi.GoNamedElement
import com.goide.psi.GoReferenceExpressionBase
import com.goide.psi.impl.GoPsiUtil
import com.goide.util.GoProjectTrustUtil
import com.intellij.codeHighlighting.HighlightDisplayLevel
import com.intellij.codeInsight.daemon.HighlightDisplayKey
import com.intellij.codeInsight.intention.EmptyIntentionAction
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.InspectionProfile
import com.intellij.codeInspection.InspectionProfileEntry
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.go.fix.GoFixBundle
import com.intellij.go.fix.execution.GoFixPass
import com.intellij.go.fix.execution.GoFixService
import com.intellij.go.fix.model.GoAnalysisDiagnostic
import com.intellij.go.fix.model.fileBaseName
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.ProblemGroup
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.HighlighterColors
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.TextRange
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.annotations.ApiStatus
import java.util.Locale

@ApiStatus.Internal
abstract class GoFixExternalAnnotator(val pass: GoFixPass) : ExternalAnnotator<PsiFile, List<GoAnalysisDiagnostic>>() {

  /**
   * One problem group, named by the pass's short name, is attached to every annotation this
   * annotator creates.
   */
  internal val externalSourceProblemGroup = GoFixExternalSourceProblemGroup(pass)

  /**
   * Defaults to the pass's short name; subclasses may return the name of a different batch
   * inspection.
   */
  open fun getPairedBatchInspectionShortName(): String = pass.shortName()

  /**
   * Returning null here, when Go tooling may not run for the project, means doAnnotate and apply
   * get nothing to work on.
   */
  override fun collectInformation(psiFile: PsiFile): PsiFile? =
    if (!GoProjectTrustUtil.isGoToolingExecutionAllowed(psiFile.project)) null
    else runBlockingCancellable { collectInformationFor(psiFile) }

  /**
   * A null file yields a null result, which makes apply return at once.
   */
  override fun doAnnotate(file: PsiFile?): List<GoAnalysisDiagnostic>? =
    runBlockingCancellable { doAnnotateFor(file, this@GoFixExternalAnnotator) }

  override fun apply(psiFile: PsiFile, annotationResult: List<GoAnalysisDiagnostic>?, holder: AnnotationHolder) {
    annotationResult ?: return

    val document = PsiDocumentManager.getInstance(psiFile.project).getDocument(psiFile) ?: return
    // Without a highlight key registered under the pass's short name, nothing is annotated,
    // because the fixes are keyed to it.
    val key = HighlightDisplayKey.find(pass.shortName()) ?: return
    val profile = InspectionProjectProfileManager.getInstance(psiFile.project).getCurrentProfile()

    // May be null, and then the suppression check below never skips a diagnostic.
    val inspection = profile.getUnwrappedTool(pass.shortName(), psiFile)
    val severity = profile.getErrorLevel(key, psiFile).getSeverity()
    // Falls back to the syntax update attributes when the profile gives no attributes key.
    val editorAttributes = profile.getEditorAttributesKey(key, null, psiFile.project)
                           ?: GoSeveritiesProvider.SYNTAX_UPDATE_ATTRIBUTES

    // One mapper over the current document text serves both range conversion and fix conversion
    // for every diagnostic.
    val offsetMapper = GoAnalysisOffsetMapper(document.charsSequence)
    // Non-null only for the INLINE pass when the deprecation inspection is enabled and its level
    // is not DO_NOT_SHOW.
    val deprecationInspection = findActiveGoDeprecationInspection(profile, psiFile)
    for (analysisProblem in annotationResult) {
      // Diagnostics whose position cannot be mapped to a range in this document are dropped.
      val range = GoFixDiagnosticConverter.presentationRange(psiFile, document, offsetMapper, analysisProblem) ?: continue
      val problematicElement = GoFixDiagnosticConverter.problemElement(psiFile, range)
      // Suppression is checked only when an element is found at the range.
      if (problematicElement != null && inspection?.isSuppressedFor(problematicElement) == true) continue
      val problemMessage = GoFixDiagnosticConverter.message(analysisProblem)
      val annotationBuilder = if (isDeprecatedInlineDiagnostic(psiFile, range, deprecationInspection)) {
        // The deprecation inspection already highlights this use; keep the annotation silent
        // so that its fix actions are still available.
        holder.newSilentAnnotation(severity).range(range).textAttributes(HighlighterColors.NO_HIGHLIGHTING)
      }
      else {
        holder.newAnnotation(severity, problemMessage).range(range).textAttributes(editorAttributes)
      }

      var annotationBuilderWithFixes = annotationBuilder.problemGroup(externalSourceProblemGroup)

      val problemFixes = GoFixDiagnosticConverter.suggestedFixes(psiFile, analysisProblem, document, offsetMapper, pass)
      // With no suggested fixes, a placeholder intention is still registered under the key, so the
      // annotation keeps an entry tied to the inspection.
      if (problemFixes.isEmpty()) {
        // Lowercases the enum name and drops underscores, for example INLINE becomes "inline" and
        // A_B becomes "ab".
        val passNameLower = pass.name.lowercase(Locale.ROOT).replace("_", "")
        val messageText = GoFixBundle.message("go.fix.inspection.pass.name", passNameLower)
        annotationBuilderWithFixes = annotationBuilderWithFixes.newFix(EmptyIntentionAction(messageText))
          .key(key).registerFix()
      }
      else {
        for (fix in problemFixes) {
          // Each fix gets its own descriptor over the same range and message.
          val problemDescriptor = InspectionManager.getInstance(psiFile.project).createProblemDescriptor(
            psiFile,
            range,
            problemMessage,
            ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
            true)

          annotationBuilderWithFixes = annotationBuilderWithFixes.newLocalQuickFix(fix, problemDescriptor).key(key).registerFix()
        }
      }
      // Created only after all fixes are registered on the builder.
      annotationBuilderWithFixes.create()
    }
  }

  /**
   * Returns null for every pass except INLINE, which keeps isDeprecatedInlineDiagnostic false for
   * those passes.
   */
  private fun findActiveGoDeprecationInspection(profile: InspectionProfile, psiFile: PsiFile): InspectionProfileEntry? {
    if (pass != GoFixPass.INLINE) return null
    val key = HighlightDisplayKey.find(GO_DEPRECATION_INSPECTION_SHORT_NAME) ?: return null
    return if (profile.isToolEnabled(key, psiFile) &&
               profile.getErrorLevel(key, psiFile) != HighlightDisplayLevel.DO_NOT_SHOW) {
      profile.getUnwrappedTool(GO_DEPRECATION_INSPECTION_SHORT_NAME, psiFile)
    } else {
      null
    }
  }

  /**
   * Uses the call's reference when a call expression spans exactly the range, else the reference
   * expression around the range's last character. The result is true only when that reference
   * resolves to a deprecated named element and the deprecation inspection is not suppressed at its
   * identifier.
   */
  internal fun isDeprecatedInlineDiagnostic(psiFile: PsiFile, range: TextRange, deprecationInspection: InspectionProfileEntry?): Boolean {
    // An empty range would make endOffset - 1 point before the range, so it is rejected first.
    if (deprecationInspection == null || range.isEmpty) return false

    val callExpr = PsiTreeUtil.findElementOfClassAtRange(psiFile, range.startOffset, range.endOffset, GoCallExpr::class.java)
    val reference = if (callExpr != null) {
      GoPsiUtil.getCallReference(callExpr)
    }
    else {
      PsiTreeUtil.getParentOfType(psiFile.findElementAt(range.endOffset - 1), GoReferenceExpressionBase::class.java)
    } ?: return false

    val resolved = reference.resolve()
    return resolved is GoNamedElement &&
           resolved.isDeprecated &&
           !deprecationInspection.isSuppressedFor(reference.identifier)
  }

}

/**
 * Derived from the class's simple name by the platform's short-name rule, so it matches the key
 * looked up for the deprecation inspection.
 */
internal val GO_DEPRECATION_INSPECTION_SHORT_NAME: @NlsSafe String = InspectionProfileEntry.getShortName(GoDeprecationInspection::class.java.simpleName)

class GoFixExternalSourceProblemGroup(private val pass: GoFixPass) : ProblemGroup {
  override fun getProblemName(): String = pass.shortName()
}

/** The file when go fix can process it, else null. */
internal suspend fun collectInformationFor(psiFile: PsiFile): PsiFile? =
  readAction { psiFile.takeIf { GoFixInspection.isGoFixProcessableFile(it) } }

/**
 * A null file gives a null result instead of querying the service.
 */
internal suspend fun doAnnotateFor(file: PsiFile?, annotator: GoFixExternalAnnotator): List<GoAnalysisDiagnostic>? =
  file?.let { goFixDiagnostics(it, annotator.pass) }

/** The [pass]'s diagnostics for [file], from the package results that [GoFixService] caches. */
internal suspend fun goFixDiagnostics(file: PsiFile, pass: GoFixPass): List<GoAnalysisDiagnostic> =
  GoFixService.getInstance(file.project).getResult(pass, file.virtualFile).await()
    .passes.values.flatten().filter { it.position?.fileName?.fileBaseName() == file.name }
