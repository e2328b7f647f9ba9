// Stand-in for the IDE host.
package com.intellij.psi.util

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

object PsiTreeUtil {
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean = true): T? =
    generateSequence(if (strict) element?.parent else element) { it.parent }.firstNotNullOfOrNull { if (aClass.isInstance(it)) aClass.cast(it) else null }

  fun <T : PsiElement> getNonStrictParentOfType(element: PsiElement?, aClass: Class<T>): T? = getParentOfType(element, aClass, false)

  fun findCommonParent(first: PsiElement, second: PsiElement): PsiElement? =
    generateSequence(first) { it.parent }.firstOrNull { parent -> generateSequence(second) { it.parent }.any { it == parent } }

  fun <T : PsiElement> findElementOfClassAtRange(file: PsiFile, startOffset: Int, endOffset: Int, aClass: Class<T>): T? =
    getNonStrictParentOfType(file.findElementAt(startOffset), aClass)?.takeIf { it.textRange == TextRange(startOffset, endOffset) }
}
