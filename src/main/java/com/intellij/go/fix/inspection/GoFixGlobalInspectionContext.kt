/*
 * Before a batch inspection runs, collects the package directories of its files and groups them by
 * module. It then runs go fix once per module with every pass and files each diagnostic under its
 * pass and the virtual file its position names. Callers read that map through getResults, and
 * cleanup empties it.
 */
package com.intellij.go.fix.inspection

import com.goide.sdk.GoSdkService
import com.intellij.codeInspection.GlobalInspectionContext
import com.intellij.codeInspection.GlobalInspectionContextExtension
import com.intellij.codeInspection.InspectionExtensionsFactory
import com.intellij.go.fix.execution.GoFixArgs
import com.intellij.go.fix.execution.GoFixCommand
import com.intellij.go.fix.execution.GoFixPass
import com.intellij.go.fix.execution.goFixModule
import com.intellij.go.fix.execution.goFixPackageDirectory
import com.intellij.go.fix.execution.groupPackagePathsByModule
import com.intellij.go.fix.model.GoAnalysisDiagnostic
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/**
 * Runs go fix once per module over the packages of a batch run's Go files, before the
 * [GoFixInspection]s report the results.
 */
class GoFixGlobalInspectionContext : GlobalInspectionContextExtension<GoFixGlobalInspectionContext> {
  /**
   * Assigned only after every module has run, so a cancelled pre-run leaves the previous map in
   * place.
   */
  private var results: Map<GoFixPass, Map<VirtualFile, List<GoAnalysisDiagnostic>>> = emptyMap()

  override fun getID(): Key<GoFixGlobalInspectionContext> = ID

  fun getResults(pass: GoFixPass): Map<VirtualFile, List<GoAnalysisDiagnostic>> = results[pass].orEmpty()

  override fun performPreRunActivities(context: GlobalInspectionContext) {
    val project = context.project
    // Files without a package directory are dropped; the lookup runs inside a read action.
    val packagePaths = runReadActionBlocking { context.files.mapNotNull { goFixPackageDirectory(project, it) } }
    val sorted = HashMap<GoFixPass, HashMap<VirtualFile, MutableList<GoAnalysisDiagnostic>>>()
    runBlockingCancellable {
      // Paths that lie in no module are left out, as GoFixRulesTest shows for d.
      for ((module, paths) in groupPackagePathsByModule(packagePaths) { goFixModule(project, it) }) {
        // An SDK older than 1.26 makes run return null, and that module is skipped.
        val goSdkVersion = GoSdkService.getInstance(project).getSdk(module).majorVersion
        // A null overlay means go reads the files as saved, without unsaved editor text.
        val output = GoFixCommand.run(project, module, GoFixArgs(GoFixPass.all, paths), goSdkVersion, null) ?: continue
        for ((pass, passOutput) in GoFixPass.indexPackageOutput(output.flattenPackages(), GoFixPass.all, goSdkVersion)) {
          for (diagnostic in passOutput.passes.values.flatten()) {
            // A diagnostic whose position does not parse, or whose path has no file, is dropped.
            val file = diagnostic.position?.let { LocalFileSystem.getInstance().findFileByPath(it.fileName) } ?: continue
            sorted.getOrPut(pass) { HashMap() }.getOrPut(file) { ArrayList() } += diagnostic
          }
        }
      }
    }
    results = sorted
  }

  override fun cleanup() {
    results = emptyMap()
  }

  class Factory : InspectionExtensionsFactory() {
    override fun createGlobalInspectionContextExtension() = GoFixGlobalInspectionContext()
  }

  companion object {
    val ID: Key<GoFixGlobalInspectionContext> = Key.create("GoFixGlobalInspectionContext")
  }
}
