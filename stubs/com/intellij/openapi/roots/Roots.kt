// Stand-in for the IDE host.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

class ModuleFileIndex(private val module: Module) {
  /**
   * Every path under the root counts; nothing is excluded.
   */
  fun isInContent(file: VirtualFile): Boolean = file.toNioPath().startsWith(module.root)
}

class ModuleRootManager private constructor(module: Module) {
  val fileIndex = ModuleFileIndex(module)
  val contentRoots = listOf(VirtualFile(module.root))

  companion object {
    fun getInstance(module: Module) = ModuleRootManager(module)
  }
}
