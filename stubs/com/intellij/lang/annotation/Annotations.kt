// Stand-in for the IDE host.
package com.intellij.lang.annotation

import com.intellij.codeInsight.daemon.HighlightDisplayKey
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.editor.TextAttributesKey
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

data class HighlightSeverity(val name: String)

interface ProblemGroup {
  fun getProblemName(): String?
}

abstract class ExternalAnnotator<I, R> {
  open fun collectInformation(psiFile: PsiFile): I? = null

  open fun doAnnotate(collectedInfo: I?): R? = null

  open fun apply(psiFile: PsiFile, annotationResult: R?, holder: AnnotationHolder) {}
}

/** An annotation as created; each fix is an [IntentionAction] or a [LocalQuickFix] with its descriptor. */
class Annotation(val severity: HighlightSeverity, val message: String?) {
  var range: TextRange? = null
  val fixes = ArrayList<Pair<Any, ProblemDescriptor?>>()
}

class AnnotationHolder {
  val annotations = ArrayList<Annotation>()

  fun newAnnotation(severity: HighlightSeverity, message: String) = AnnotationBuilder(Annotation(severity, message))

  fun newSilentAnnotation(severity: HighlightSeverity) = AnnotationBuilder(Annotation(severity, null))

  /** Also builds the fixes: the fix calls return this builder. */
  inner class AnnotationBuilder(private val annotation: Annotation) {
    fun range(range: TextRange) = apply { annotation.range = range }

    // Text attributes, problem group and key are dropped here.
    fun textAttributes(key: TextAttributesKey) = this

    fun problemGroup(group: ProblemGroup) = this

    // Adds the fix at once, unlike the IDE, where it counts only after registerFix.
    fun newFix(fix: IntentionAction) = apply { annotation.fixes += fix to null }

    fun newLocalQuickFix(fix: LocalQuickFix, descriptor: ProblemDescriptor) = apply { annotation.fixes += fix to descriptor }

    fun key(key: HighlightDisplayKey) = this

    fun registerFix() = this

    fun create() {
      annotations += annotation
    }
  }
}
