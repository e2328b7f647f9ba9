// Stand-in for the IDE host.
package com.intellij.codeInspection

import com.intellij.codeHighlighting.HighlightDisplayLevel
import com.intellij.codeInsight.daemon.HighlightDisplayKey
import com.intellij.openapi.editor.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

open class InspectionProfileEntry {
  open fun getShortName(): String = getShortName(javaClass.simpleName)

  /**
   * Never suppressed here; the IDE checks suppression comments and settings.
   */
  open fun isSuppressedFor(element: PsiElement): Boolean = false

  companion object {
    fun getShortName(className: String): String = className.removeSuffix("Inspection")
  }
}

/** Knows each registered inspection: its level, whether it is enabled, and its tool. */
class InspectionProfile {
  private class Tool(val level: HighlightDisplayLevel, val enabled: Boolean, val tool: InspectionProfileEntry)
  private val tools = HashMap<String, Tool>()

  fun addTool(tool: InspectionProfileEntry, level: String, enabled: Boolean) {
    tools[HighlightDisplayKey.register(tool.getShortName()).shortName] = Tool(HighlightDisplayLevel.find(level), enabled, tool)
  }

  /**
   * Ignores the element, so there is no per-scope tool; unknown names give null.
   */
  fun getUnwrappedTool(shortName: String, element: PsiElement): InspectionProfileEntry? = tools[shortName]?.tool

  fun getErrorLevel(key: HighlightDisplayKey, element: PsiElement): HighlightDisplayLevel = tools[key.shortName]?.level ?: HighlightDisplayLevel.DO_NOT_SHOW

  fun isToolEnabled(key: HighlightDisplayKey, element: PsiElement): Boolean = tools[key.shortName]?.enabled == true

  /**
   * Always null here, whatever the key.
   */
  fun getEditorAttributesKey(key: HighlightDisplayKey, scope: Any?, project: Project): TextAttributesKey? = null
}

enum class ProblemHighlightType { GENERIC_ERROR_OR_WARNING }

interface LocalQuickFix {
  fun getName(): String = getFamilyName()

  fun getFamilyName(): String

  fun applyFix(project: Project, descriptor: ProblemDescriptor)
}

class ProblemDescriptor(val psiElement: PsiElement, val textRangeInElement: TextRange?, val descriptionTemplate: String, val fixes: List<LocalQuickFix>)

class InspectionManager(project: Project) {
  /**
   * highlightType and onTheFly are dropped; only element, range, text and fixes are kept.
   */
  fun createProblemDescriptor(
    psiElement: PsiElement,
    rangeInElement: TextRange?,
    descriptionTemplate: String,
    highlightType: ProblemHighlightType,
    onTheFly: Boolean,
    vararg fixes: LocalQuickFix,
  ): ProblemDescriptor = ProblemDescriptor(psiElement, rangeInElement, descriptionTemplate, fixes.toList())

  companion object {
    fun getInstance(project: Project) = InspectionManager(project)
  }
}

/**
 * Only collects descriptors in results, for the host to print.
 */
class ProblemsHolder(val manager: InspectionManager, file: PsiFile, isOnTheFly: Boolean) {
  val results = ArrayList<ProblemDescriptor>()

  fun registerProblem(descriptor: ProblemDescriptor) {
    results += descriptor
  }
}

interface ProblemDescriptionsProcessor

/** A batch run over the files of its scope, with the extensions that the registered factories made. */
class GlobalInspectionContext(val project: Project, val files: List<VirtualFile>) {
  val extensions = HashMap<Key<*>, GlobalInspectionContextExtension<*>>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getExtension(key: Key<T>): T? = extensions[key] as T?
}

interface GlobalInspectionContextExtension<T> {
  fun getID(): Key<T>

  fun performPreRunActivities(context: GlobalInspectionContext)

  fun cleanup()
}

abstract class InspectionExtensionsFactory {
  abstract fun createGlobalInspectionContextExtension(): GlobalInspectionContextExtension<*>
}

abstract class GlobalSimpleInspectionTool : InspectionProfileEntry() {
  open fun isReadActionNeeded(): Boolean = false

  abstract fun checkFile(
    psiFile: PsiFile,
    manager: InspectionManager,
    problemsHolder: ProblemsHolder,
    globalContext: GlobalInspectionContext,
    problemDescriptionsProcessor: ProblemDescriptionsProcessor,
  )
}
