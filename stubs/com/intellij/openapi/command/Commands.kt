// Stand-in for the IDE host.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

class WriteCommandAction private constructor() {
  /**
   * No lock or undo here.
   */
  fun <E : Throwable> run(action: () -> Unit) = action()

  companion object {
    fun writeCommandAction(project: Project) = WriteCommandAction()
  }
}
