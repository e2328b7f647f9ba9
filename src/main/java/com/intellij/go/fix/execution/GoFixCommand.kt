/*
 * Runs the module SDK's go fix over a set of package paths and turns its JSON report into
 * diagnostics grouped by package, then by analyzer name, each with suggested byte-offset edits.
 * GoFixArgs supplies the passes and paths and builds the flags, and isSupported gates every run on
 * the SDK version. run starts the process in the module's first content root and reads both
 * streams, and parse turns standard output into a GoAnalysisPassOutput. run gives null when the
 * SDK is too old, when the process cannot be started or read, or when go fails without reporting a
 * package.
 */
package com.intellij.go.fix.execution

import com.goide.analysis.cache.GoOverlay
import com.goide.sdk.GoSdkService
import com.goide.util.GoUtil
import com.intellij.go.fix.model.GoAnalysisDiagnostic
import com.intellij.go.fix.model.GoAnalysisPackageOutput
import com.intellij.go.fix.model.GoAnalysisPassOutput
import com.intellij.go.fix.model.GoAnalysisSuggestedFix
import com.intellij.go.fix.model.GoAnalysisTextEdit
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException
import java.nio.file.Path

data class GoFixArgs(val passes: Set<GoFixPass>, val packagePaths: Set<Path>) {
  fun resolveModule(project: Project): Module? = packagePaths.firstNotNullOfOrNull { goFixModule(project, it) }

  /** The go fix flags: `-json` makes it report the diagnostics and their fixes instead of rewriting files. */
  fun toCommandLine(): List<String> = listOf("-json") + passes.map { "-${it.analyzerName}" } + packagePaths.map { it.toString() }
}

fun goFixModule(project: Project, packagePath: Path): Module? =
  LocalFileSystem.getInstance().findFileByNioFile(packagePath)?.let { GoUtil.module(project, it) }

object GoFixCommand {
  private val LOG = Logger.getInstance(GoFixCommand::class.java)

  /** go fix reports its analyzers as JSON from Go 1.26 on. */
  fun isSupported(goSdkVersion: String?): Boolean {
    // Non-numeric parts are dropped before the first two numbers are taken: "1.26.1" gives 1 and
    // 26, "1.26rc1" keeps only 1 and fails the size check, and null or "go1.26" also return false.
    val (major, minor) = goSdkVersion?.split('.')?.mapNotNull { it.toIntOrNull() }?.takeIf { it.size >= 2 } ?: return false
    // && binds tighter than ||, so "2.0" passes and "1.25" does not.
    return major > 1 || major == 1 && minor >= 26
  }

  suspend fun run(project: Project, module: Module, args: GoFixArgs, goSdkVersion: String?, overlay: GoOverlay?): GoAnalysisPassOutput? {
    if (!isSupported(goSdkVersion)) return null
    val overlayArgs = listOfNotNull(overlay?.overlayJson?.let { "-overlay=$it" })
    val command = listOf(GoSdkService.getInstance(project).getSdk(module).executable, "fix") + overlayArgs + args.toCommandLine()
    // The module must have a content root: first() throws NoSuchElementException otherwise, and
    // this happens before the try below.
    val root = ModuleRootManager.getInstance(module).contentRoots.first().toNioPath()
    return withContext(Dispatchers.IO) {
      try {
        val process = ProcessBuilder(command).directory(root.toFile()).start()
        // Standard error is drained in its own coroutine while standard output is read here, so a
        // full error pipe cannot stall the process.
        val errors = async { process.errorStream.bufferedReader().readText() }
        val output = parse(process.inputStream.bufferedReader().readText())
        val exitCode = process.waitFor()
        // go exits non-zero when a package does not build; the packages it did analyse still count.
        if (exitCode != 0) LOG.warn("go fix exited with $exitCode in $root: ${errors.await()}")
        // Exit 0 keeps the output even with no packages, exit 1 with two parsed packages keeps
        // them, and exit 1 with none gives null.
        output.takeUnless { exitCode != 0 && it.packages.isEmpty() }
      }
      catch (e: IOException) {
        LOG.warn("Cannot run go fix in $root: ${e.message}")
        null
      }
    }
  }

  /**
   * The output holds one JSON value per package, maybe beside "#" lines; an analyzer that failed
   * reports an error object instead of its diagnostics and is left out.
   */
  fun parse(text: String): GoAnalysisPassOutput {
    // Only lines whose first character is '#' are dropped; the rest are rejoined so one tokener
    // reads the consecutive JSON values.
    val tokener = JSONTokener(text.lineSequence().filterNot { it.startsWith("#") }.joinToString("\n"))
    val packages = LinkedHashMap<String, GoAnalysisPackageOutput>()
    while (tokener.nextClean() != 0.toChar()) {
      tokener.back()
      val value = tokener.nextValue() as? JSONObject ?: continue
      for (packageName in value.keySet()) {
        val analyzers = value.getJSONObject(packageName)
        // An analyzer whose value is an array yields its diagnostics; for an error object such as
        // {"error": "e"}, optJSONArray returns null, so the analyzer is dropped and the package is
        // still recorded.
        val passes = analyzers.keySet().mapNotNull { name -> analyzers.optJSONArray(name)?.let { name to it.objects().map(::diagnostic) } }
        packages[packageName] = GoAnalysisPackageOutput(passes.toMap())
      }
    }
    return GoAnalysisPassOutput(packages)
  }

  private fun diagnostic(json: JSONObject) = GoAnalysisDiagnostic(
    json.getString("posn"),
    json.optString("end").ifEmpty { null },
    json.optString("message"),
    json.optJSONArray("suggested_fixes").objects().map { fix ->
      GoAnalysisSuggestedFix(fix.optString("message"), fix.optJSONArray("edits").objects().map {
        GoAnalysisTextEdit(it.getString("filename"), it.getInt("start"), it.getInt("end"), it.getString("new"))
      })
    })

  private fun JSONArray?.objects(): List<JSONObject> = this?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }.orEmpty()
}
