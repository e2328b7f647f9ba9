package com.intellij.go.fix.statistics

import com.intellij.openapi.components.Service
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

@Service(Service.Level.PROJECT)
class GoFixStatisticsService {
  /**
   * Guards all three maps. Each file in filesByPackage[p] must also have p in
   * packagesByFile[file].
   */
  private val lock = ReentrantLock()

  private val statistics: MutableMap<VirtualFile, GoFixRunTimeAggregator> = hashMapOf()
  private val filesByPackage: MutableMap<Path, MutableSet<VirtualFile>> = hashMapOf()
  private val packagesByFile: MutableMap<VirtualFile, MutableSet<Path>> = hashMapOf()

  /**
   * Associates the given [file] with the package path it belongs to, so that runs on that package are recorded for it.
   */
  fun registerFile(packagePath: Path, file: VirtualFile) {
    lock.withLock {
      filesByPackage.getOrPut(packagePath) { hashSetOf() }.add(file)
      packagesByFile.getOrPut(file) { hashSetOf() }.add(packagePath)
    }
  }

  fun recordRun(packagePath: Path, durationMs: Long) {
    lock.withLock {
      // Runs on a package with no registered file are dropped. Every registered file gets the same
      // duration.
      val files = filesByPackage[packagePath].orEmpty()

      for (file in files) {
        statistics.getOrPut(file) { GoFixRunTimeAggregator() }.record(durationMs)
      }
    }
  }

  /**
   * Unregisters the given [file] and returns its aggregated statistics, if any were recorded.
   */
  fun flushStatistics(file: VirtualFile): GoFixRunAggregationStatistics? {
    lock.withLock {
      val packages = packagesByFile.remove(file).orEmpty()

      for (packagePath in packages) {
        filesByPackage[packagePath]?.let {
          it -= file

          if (it.isEmpty()) {
            // Drops the empty set so the package keeps no stale entry.
            filesByPackage.remove(packagePath)
          }
        }
      }

      // Null if the file had no run recorded since it was registered.
      return statistics.remove(file)?.getStatistics()
    }
  }
}
