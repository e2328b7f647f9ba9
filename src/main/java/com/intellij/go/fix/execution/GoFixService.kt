/*
 * Turns a file into its package directory and asks a shared package cache for one pass of `go fix`
 * output. On a miss, the cache computes the package's passes through runGoFix and times the run. A
 * file with no resolvable package gets an already completed empty result without touching the
 * cache. The cached outputs are also counted to report how many problems have an applicable fix.
 */
package com.intellij.go.fix.execution

import com.goide.analysis.cache.GoOverlay
import com.goide.analysis.cache.GoPackageAnalysisCache
import com.goide.sdk.GoSdkService
import com.intellij.go.fix.model.GoAnalysisPackageOutput
import com.intellij.go.fix.statistics.GoFixStatisticsService
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import java.nio.file.Path
import kotlin.time.measureTimedValue

/**
 * Runs `go fix` analysis per package, caches the results in a [GoPackageAnalysisCache] and records
 * completed runs with [GoFixStatisticsService]. Callers only ever deal in `(pass, file)`.
 */
@Service(Service.Level.PROJECT)
class GoFixService(
  private val project: Project,
  private val cs: CoroutineScope,
) {
  private val statisticsService = project.service<GoFixStatisticsService>()

  private val cache = GoPackageAnalysisCache(project, cs, GoFixPass.all, GoAnalysisPackageOutput.EMPTY) { packagePath, passes, overlay ->
    measureTimedValue {
      runGoFix(packagePath, passes, overlay)
    }.also { (results, duration) ->
      if (results.isNotEmpty()) {
        statisticsService.recordRun(packagePath, duration.inWholeMilliseconds)
      }
    }.value
  }

  fun getResult(pass: GoFixPass, file: VirtualFile): Deferred<GoAnalysisPackageOutput> {
    val packagePath = createPackagePath(file) ?: return CompletableDeferred(GoAnalysisPackageOutput.EMPTY)
    // Registration happens on every call, even when the cache already holds the package's result.
    statisticsService.registerFile(packagePath, file)
    return cache.getResult(packagePath, pass)
  }

  private suspend fun runGoFix(
    packagePath: Path,
    passes: Set<GoFixPass>,
    overlay: GoOverlay,
  ): Map<GoFixPass, GoAnalysisPackageOutput> {
    val args = GoFixArgs(passes, setOf(packagePath))
    // Returning an empty map here also suppresses the statistics record in the cache callback.
    val module = args.resolveModule(project) ?: return emptyMap()
    val sdk = GoSdkService.getInstance(project).getSdk(module)
    val goSdkVersion = sdk.majorVersion
    val output = GoFixCommand.run(project, module, args, goSdkVersion, overlay) ?: return emptyMap()
    // Splits the flattened package output by pass, keeping only the requested passes and tagging
    // them with the SDK major version.
    return GoFixPass.indexPackageOutput(output.flattenPackages(), passes, goSdkVersion)
  }

  /**
   * Package lookup needs PSI, hence the blocking read action around the read-locked helper.
   */
  private fun createPackagePath(file: VirtualFile): Path? =
    runReadActionBlocking { goFixPackageDirectory(project, file) }

  fun getCachedApplicableProblemCount(): Int {
    var count = 0
    cache.forEachComputedResult { resultsByPass ->
      // Counts every diagnostic with an applicable fix across all passes.
      for (output in resultsByPass.values) count += applicableProblemCount(output)
    }
    return count
  }

  /**
   * A diagnostic counts once if any of its fixes carries edits. For example, three diagnostics
   * where two have an edited fix contribute 2.
   */
  private fun applicableProblemCount(output: GoAnalysisPackageOutput): Int =
    output.passes.values.sumOf { diagnostics ->
      diagnostics.count { diagnostic -> diagnostic.suggestedFixes.any { it.edits.isNotEmpty() } }
    }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): GoFixService = project.service()
  }
}
