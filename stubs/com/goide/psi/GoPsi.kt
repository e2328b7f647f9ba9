// Stand-in for the IDE host.
package com.goide.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.LeafPsiElement
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace

private val TOKEN = Regex("""\s+|//[^\n]*|/\*[\s\S]*?\*/|"(\\.|[^"\\\n])*"?|`[^`]*`?|'(\\.|[^'\\\n])*'?|[\p{L}_][\p{L}\p{N}_]*|[\s\S]""")

/**
 * Gives flat tokens whose parent is the file, not the IDE's tree; each identifier, keywords too,
 * is a GoReferenceExpression.
 */
open class GoFile(project: Project, virtualFile: VirtualFile) : PsiFile(project, virtualFile) {
  override fun parse(text: CharSequence): List<PsiElement> = TOKEN.findAll(text).map {
    val range = TextRange(it.range.first, it.range.last + 1)
    when {
      it.value[0].isWhitespace() -> PsiWhiteSpace(this, range)
      it.value.startsWith("//") || it.value.startsWith("/*") -> PsiComment(this, range)
      it.value[0].isLetter() || it.value[0] == '_' -> GoReferenceExpression(this, range)
      else -> LeafPsiElement(this, range)
    }
  }.toList()
}

interface GoCodeFragment

interface GoNamedElement {
  val isDeprecated: Boolean
}

abstract class GoCallExpr : PsiElement() {
  abstract val argumentList: PsiElement
  abstract val expression: PsiElement
}

open class GoReferenceExpressionBase(file: PsiFile, range: TextRange) : LeafPsiElement(file, range) {
  val identifier: PsiElement get() = this

  /**
   * Always null here; the IDE resolves the reference.
   */
  fun resolve(): PsiElement? = null
}

class GoReferenceExpression(file: PsiFile, range: TextRange) : GoReferenceExpressionBase(file, range)
