// Stand-in for the IDE host.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

data class VirtualFile(private val nioPath: Path) {
  val path: String get() = nioPath.toString()
  val name: String get() = nioPath.fileName.toString()
  val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
  val isValid: Boolean get() = Files.exists(nioPath)
  val isDirectory: Boolean get() = Files.isDirectory(nioPath)
  /**
   * Always true; every file here is a local path.
   */
  val isInLocalFileSystem: Boolean get() = true
  val parent: VirtualFile? get() = nioPath.parent?.let(::VirtualFile)

  fun toNioPath(): Path = nioPath
}

/**
 * Never null here.
 */
fun VirtualFile.toNioPathOrNull(): Path? = toNioPath()

class LocalFileSystem private constructor() {
  fun findFileByNioFile(path: Path): VirtualFile? = VirtualFile(path.toAbsolutePath().normalize()).takeIf { it.isValid }

  fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Path.of(path))

  companion object {
    fun getInstance() = LocalFileSystem()
  }
}
