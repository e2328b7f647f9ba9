// Stand-in for the IDE host.
package com.goide.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files

object GoUtil {
  /**
   * A module here is the nearest enclosing go.mod folder.
   */
  fun module(project: Project, file: VirtualFile): Module? =
    generateSequence(file.toNioPath()) { it.parent }.takeWhile { it.startsWith(project.basePath) }
      .firstOrNull { Files.exists(it.resolve("go.mod")) }?.let { Module(project, it) }
}

object GoProjectTrustUtil {
  fun isGoToolingExecutionAllowed(project: Project): Boolean = project.isTrusted
}
