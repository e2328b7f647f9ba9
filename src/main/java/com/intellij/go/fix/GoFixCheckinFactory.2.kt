package com.intellij.go.fix

import com.goide.analysis.cache.GoOverlay
import com.goide.sdk.GoSdkService
import com.intellij.go.fix.execution.GoFixArgs
import com.intellij.go.fix.execution.GoFixCommand
import com.intellij.go.fix.execution.GoFixPass
import com.intellij.go.fix.model.GoAnalysisPassOutput
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.concurrent.CancellationException

private val LOG = Logger.getInstance(GoFixCheckinFactory::class.java)

internal suspend fun computeGoFix(project: Project, module: Module, packagePath: Path): GoFixCommitResult =
    try {
        val args = GoFixArgs(GoFixPass.getAll(), setOf(packagePath))
        val sdk = GoSdkService.getInstance(project).getSdk(module)
        val overlay = GoOverlay.create(project, packagePath)
        overlay.use {
            // A null command output counts as no findings.
            val output = GoFixCommand.run(project, module, args, sdk.majorVersion, overlay) ?: GoAnalysisPassOutput.EMPTY
            // A null overlay yields no overlaid files.
            GoFixCommitResult(output, overlay?.overlaidFiles ?: emptySet())
        }
    }
    catch (e: CancellationException) {
        // Rethrown ahead of the generic handler so cancellation propagates rather than becoming an
        // empty result.
        throw e
    }
    catch (e: Exception) {
        // Other failures are logged and give an empty result, so the caller continues without
        // fixes.
        LOG.warn("Skipping go fix for $packagePath because of an exception: ${e.message}")
        GoFixCommitResult(GoAnalysisPassOutput.EMPTY, emptySet())
    }
