// Stand-in for the IDE host.
package com.intellij.modcommand

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

class ActionContext(val project: Project, val file: PsiFile)

interface ModCommand {
  companion object {
    fun nop(): ModCommand = object : ModCommand {}
  }
}

/** Replaces the whole text of [file], which was [oldText] when the command was made. */
class ModUpdateFileText(val file: VirtualFile, val oldText: String, val newText: String) : ModCommand

interface ModCommandAction {
  fun getFamilyName(): String

  fun perform(context: ActionContext): ModCommand
}
