/*
 * Bundles a PSI file, its document and the line separator used for analysis.
 */
package com.intellij.go.fix.execution

import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiFile

internal data class GoFixTargetFile(
  val psiFile: PsiFile,
  val document: Document,
  val analysisLineSeparator: String,
)
