// Stand-in for the IDE host.
package com.goide.analysis.cache

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.json.JSONObject
import java.io.Closeable
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class GoOverlay private constructor(val overlaidFiles: Set<VirtualFile>, val overlayJson: Path?) : Closeable {
  override fun close() {
    overlayJson?.parent?.toFile()?.deleteRecursively()
  }

  companion object {
    fun create(project: Project, packagePath: Path): GoOverlay {
      val manager = FileDocumentManager.getInstance()
      val unsaved = manager.unsavedDocuments.mapNotNull { manager.getFile(it)?.to(it) }.filter { it.first.toNioPath().parent == packagePath }
      if (unsaved.isEmpty()) return GoOverlay(emptySet(), null)
      val dir = Files.createTempDirectory("go-overlay")
      val replace = unsaved.associate { (file, document) -> file.path to Files.writeString(dir.resolve(file.name), document.text).toString() }
      return GoOverlay(unsaved.map { it.first }.toSet(), Files.writeString(dir.resolve("overlay.json"), JSONObject(mapOf("Replace" to replace)).toString()))
    }
  }
}

class GoPackageAnalysisCache<P, R>(
  private val project: Project,
  private val scope: CoroutineScope,
  private val passes: Set<P>,
  private val default: R,
  private val compute: suspend (Path, Set<P>, GoOverlay) -> Map<P, R>,
) {
  private val results = ConcurrentHashMap<Path, Deferred<Map<P, R>>>()

  fun getResult(packagePath: Path, pass: P): Deferred<R> {
    val all = results.computeIfAbsent(packagePath) { scope.async { GoOverlay.create(project, it).use { overlay -> compute(it, passes, overlay) } } }
    return scope.async { all.await()[pass] ?: default }
  }

  @OptIn(ExperimentalCoroutinesApi::class)
  fun forEachComputedResult(action: (Map<P, R>) -> Unit) {
    results.values.filter { it.isCompleted && it.getCompletionExceptionOrNull() == null }.forEach { action(it.getCompleted()) }
  }
}
