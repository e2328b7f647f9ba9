/*
 * Finds the directory of the Go package that a source file belongs to, and returns it as an
 * absolute, normalized path. It also buckets such paths by module. Paths the resolver can't place
 * are dropped, and both the map and its sets keep input order.
 */
package com.intellij.go.fix.execution

import com.goide.psi.GoFile
import com.goide.psi.impl.GoPackage
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.toNioPathOrNull
import com.intellij.psi.PsiManager
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.nio.file.Path

@RequiresReadLock
fun goFixPackageDirectoryVirtualFile(project: Project, file: VirtualFile): VirtualFile? {
  if (!file.isValid || file.isDirectory) return null
  val psiFile = PsiManager.getInstance(project).findFile(file) as? GoFile ?: return null
  val goPackage = GoPackage.of(psiFile) ?: return null
  // The first still-valid package directory wins; if there is none, the file's own parent is used.
  return goPackage.directories.firstOrNull { it.isValid } ?: file.parent
}

@RequiresReadLock
fun goFixPackageDirectory(project: Project, file: VirtualFile): Path? {
  return goFixPackageDirectoryVirtualFile(project, file)
    ?.toNioPathOrNull()
    ?.toAbsolutePath()
    ?.normalize()
}

fun <M : Any> groupPackagePathsByModule(
  packagePaths: Collection<Path>,
  moduleResolver: (Path) -> M?,
): Map<M, Set<Path>> {
  val grouped = LinkedHashMap<M, MutableSet<Path>>()
  for (path in packagePaths) {
    // A null module skips the path rather than failing the whole grouping.
    val module = moduleResolver(path) ?: continue
    grouped.getOrPut(module) { LinkedHashSet() }.add(path)
  }
  return grouped
}
