// Stand-in for the IDE host.
package com.intellij.psi

import com.goide.psi.GoFile
import com.intellij.openapi.editor.Document
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

abstract class PsiElement {
  abstract val textRange: TextRange
  abstract val parent: PsiElement?
  open val containingFile: PsiFile get() = parent!!.containingFile
  open val project: Project get() = containingFile.project
  /**
   * Stays true after a reparse while the file exists; the IDE invalidates replaced elements.
   */
  open val isValid: Boolean get() = containingFile.isValid
}

open class LeafPsiElement(override val parent: PsiFile, override val textRange: TextRange) : PsiElement()

class PsiComment(parent: PsiFile, textRange: TextRange) : LeafPsiElement(parent, textRange)

class PsiWhiteSpace(parent: PsiFile, textRange: TextRange) : LeafPsiElement(parent, textRange)

class FileViewProvider(private val file: VirtualFile) {
  val document: Document? get() = FileDocumentManager.getInstance().getDocument(file)
}

abstract class PsiFile(override val project: Project, val virtualFile: VirtualFile) : PsiElement() {
  private var leaves: List<PsiElement>? = null
  val name: String get() = virtualFile.name
  val viewProvider = FileViewProvider(virtualFile)
  override val parent: PsiElement? get() = null
  override val containingFile: PsiFile get() = this
  override val isValid: Boolean get() = virtualFile.isValid
  override val textRange: TextRange get() = TextRange(0, viewProvider.document?.textLength ?: 0)

  protected abstract fun parse(text: CharSequence): List<PsiElement>

  internal fun subtreeChanged() {
    leaves = null
  }

  fun findElementAt(offset: Int): PsiElement? =
    (leaves ?: parse(viewProvider.document?.charsSequence ?: "").also { leaves = it })
      .firstOrNull { offset >= it.textRange.startOffset && offset < it.textRange.endOffset }
}

/** Finds the one Go file of each .go file; other files have no PSI here. */
class PsiManager(private val project: Project) {
  private val files = ConcurrentHashMap<VirtualFile, PsiFile>()

  /**
   * Non-.go files give null here; the IDE gives a plain file for them.
   */
  fun findFile(file: VirtualFile): PsiFile? =
    if (!file.isValid || file.isDirectory || file.extension != "go") null else files.getOrPut(file) { GoFile(project, file) }

  companion object {
    fun getInstance(project: Project): PsiManager = project.service()
  }
}

class PsiDocumentManager(private val project: Project) {
  fun getDocument(file: PsiFile): Document? = file.viewProvider.document

  fun commitDocument(document: Document) {
    // Only forgets the file's tokens; the next findElementAt reparses all of it.
    FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it)?.subtreeChanged() }
  }

  companion object {
    fun getInstance(project: Project): PsiDocumentManager = project.service()
  }
}
