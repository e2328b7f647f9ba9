// Stand-in for the IDE host.
package com.intellij.openapi.fileTypes

import com.intellij.openapi.vfs.VirtualFile

interface FileType {
  val defaultExtension: String
}

class FileTypeRegistry private constructor() {
  /**
   * Matches only by extension.
   */
  fun isFileOfType(file: VirtualFile, type: FileType): Boolean = file.extension == type.defaultExtension

  companion object {
    fun getInstance() = FileTypeRegistry()
  }
}
