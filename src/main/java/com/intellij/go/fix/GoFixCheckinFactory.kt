/*
 * Runs go fix on the Go files being committed and writes its fixes into them before the commit
 * goes ahead. The commit check keeps only valid local Go files that belong to Go modules. It
 * groups them by package directory, and for each directory that is inside the module content and
 * is not vendored, it calls computeGoFix and then applies the output to that directory's committed
 * files. computeGoFix runs the command for one package over an overlay, and any failure other than
 * cancellation gives an empty result. The GO_FIX setting turns the check on or off, and the commit
 * dialog shows it as a checkbox.
 */
package com.intellij.go.fix

import com.goide.GoFileType
import com.goide.actions.tool.GoVcsConfiguration
import com.goide.analysis.cache.GoOverlay
import com.goide.sdk.GoSdkService
import com.goide.util.GoUtil
import com.goide.vendor.GoVendoringUtil
import com.intellij.go.fix.execution.GoFixArgs
import com.intellij.go.fix.execution.GoFixCommand
import com.intellij.go.fix.execution.GoFixPass
import com.intellij.go.fix.execution.applyGoFixToFiles
import com.intellij.go.fix.execution.goFixPackageDirectoryVirtualFile
import com.intellij.go.fix.model.GoAnalysisPassOutput
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vcs.CheckinProjectPanel
import com.intellij.openapi.vcs.changes.CommitContext
import com.intellij.openapi.vcs.changes.ui.BooleanCommitOption
import com.intellij.openapi.vcs.checkin.CheckinHandler
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory
import com.intellij.openapi.vcs.checkin.CommitCheck
import com.intellij.openapi.vcs.checkin.CommitInfo
import com.intellij.openapi.vcs.checkin.CommitProblem
import com.intellij.openapi.vcs.checkin.committedVirtualFiles
import com.intellij.openapi.vcs.ui.RefreshableOnComponent
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.toNioPathOrNull
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val LOG = Logger.getInstance(GoFixCheckinFactory::class.java)

/**
 * Runs every fix pass on one package with the module SDK's major version. A null command result
 * becomes the empty output, and the overlay's overlaid files are returned with it for the apply
 * step.
 */
internal suspend fun computeGoFix(project: Project, module: Module, packagePath: Path): GoFixCommitResult =
    try {
        val args = GoFixArgs(GoFixPass.all, setOf(packagePath))
        val sdk = GoSdkService.getInstance(project).getSdk(module)
        val overlay = GoOverlay.create(project, packagePath)
        overlay.use {
            val output = GoFixCommand.run(project, module, args, sdk.majorVersion, overlay) ?: GoAnalysisPassOutput.EMPTY
            GoFixCommitResult(output, overlay?.overlaidFiles ?: emptySet())
        }
    }
    catch (e: CancellationException) {
        // Cancellation is rethrown so that cancelling the commit check still propagates instead of
        // being logged and swallowed by the handler below.
        throw e
    }
    catch (e: Exception) {
        // Any other failure is logged and gives an empty result, so one failing package does not
        // stop the other directories or the commit.
        LOG.warn("Skipping go fix for $packagePath because of an exception: ${e.message}")
        GoFixCommitResult(GoAnalysisPassOutput.EMPTY, emptySet())
    }

class GoFixCheckinFactory : CheckinHandlerFactory() {
  override fun createHandler(panel: CheckinProjectPanel, commitContext: CommitContext): CheckinHandler {
    return GoFixCommitCheck(panel.project)
  }

  private class GoFixCommitCheck(private val project: Project) : CheckinHandler(), CommitCheck, DumbAware {
    override fun getExecutionOrder(): CommitCheck.ExecutionOrder = CommitCheck.ExecutionOrder.MODIFICATION

    /**
     * Reads the same GO_FIX property that the commit option checkbox writes.
     */
    override fun isEnabled(): Boolean = GoVcsConfiguration.getInstance(project).GO_FIX

    override suspend fun runCheck(commitInfo: CommitInfo): CommitProblem? {
      // Checking validity, file type and module reads the project model, so the filtering runs
      // inside a read action.
      val goFiles = readAction {
        commitInfo.committedVirtualFiles.filter { isAcceptable(project, it) }
      }

      if (goFiles.isEmpty()) return null

      withContext(Dispatchers.Default) {
        // Group files by their package directory, falling back to the containing directory
        val byDirectory = readAction {
          // One run covers all files of a package; for example, a/x.go and a/y.go both map to
          // directory a, so the command runs once for a.
          goFiles.groupBy { goFixPackageDirectoryVirtualFile(project, it) ?: it.parent }
        }

        for ((directory, filesInDir) in byDirectory) {
          // A null key means neither a package directory nor a parent was found for those files.
          if (directory == null) continue

          val module = readAction { GoUtil.module(project, directory) } ?: continue

          // Skip directories outside the module content and vendored code
          if (readAction { !ModuleRootManager.getInstance(module).fileIndex.isInContent(directory) || GoVendoringUtil.isVendoredFile(directory, module) }) continue

          // Directories with no filesystem path are skipped, and the path is made absolute and
          // normalized before it is passed to the command.
          val packagePath = directory.toNioPathOrNull()
                              ?.toAbsolutePath()
                              ?.normalize() ?: continue

          val result = computeGoFix(project, module, packagePath)

          applyGoFixToFiles(project, result.output, filesInDir, result.overlaidFiles)
        }
      }

      // The result is always null, so this check edits files but never blocks the commit with a
      // problem.
      return null
    }

    override fun getBeforeCheckinConfigurationPanel(): RefreshableOnComponent {
      return BooleanCommitOption.create(
        project,
        this, false,
        GoFixBundle.message("go.fix.checkin.option"),
        GoVcsConfiguration.getInstance(project)::GO_FIX
      )
    }

    private fun isAcceptable(project: Project, file: VirtualFile): Boolean {
      // Only valid, local, non-directory files pass, because go fix works on real files on disk.
      if (!file.isValid || file.isDirectory || !file.isInLocalFileSystem) return false
      if (!FileTypeRegistry.getInstance().isFileOfType(file, GoFileType)) return false

      return GoSdkService.getInstance(project).isGoModule(GoUtil.module(project, file))
    }
  }
}
