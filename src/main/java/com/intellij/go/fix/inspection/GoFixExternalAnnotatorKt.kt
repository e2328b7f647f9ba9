package com.intellij.go.fix.inspection

import com.goide.inspections.GoDeprecationInspection
import com.intellij.codeInspection.InspectionProfileEntry
import com.intellij.go.fix.execution.GoFixPass
import com.intellij.go.fix.execution.GoFixService
import com.intellij.go.fix.model.GoAnalysisDiagnostic
import com.intellij.go.fix.model.fileBaseName
import com.intellij.lang.annotation.ProblemGroup
import com.intellij.openapi.application.readAction
import com.intellij.openapi.util.NlsSafe
import com.intellij.psi.PsiFile

/**
 * Derived from the class simple name, so it matches that inspection's profile key.
 */
internal val GO_DEPRECATION_INSPECTION_SHORT_NAME: @NlsSafe String = InspectionProfileEntry.getShortName(GoDeprecationInspection::class.java.simpleName)

class GoFixExternalSourceProblemGroup(private val pass: GoFixPass) : ProblemGroup {
  override fun getProblemName(): String = pass.shortName()
}

/** The file when go fix can process it, else null. */
internal suspend fun collectInformationFor(psiFile: PsiFile): PsiFile? =
  readAction { psiFile.takeIf { GoFixInspection.isGoFixProcessableFile(it) } }

internal suspend fun doAnnotateFor(file: PsiFile?, annotator: GoFixExternalAnnotator): List<GoAnalysisDiagnostic>? =
  file?.let { goFixDiagnostics(it, annotator.pass) }

/** The [pass]'s diagnostics for [file], from the package results that [GoFixService] caches. */
internal suspend fun goFixDiagnostics(file: PsiFile, pass: GoFixPass): List<GoAnalysisDiagnostic> =
  GoFixService.getInstance(file.project).getResult(pass, file.virtualFile).await()
    .passes.values.flatten().filter { it.position?.fileName?.fileBaseName() == file.name }
