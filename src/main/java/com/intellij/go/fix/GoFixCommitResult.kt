/*
 * Pairs the output of an analysis pass with the set of overlaid virtual files.
 */
package com.intellij.go.fix

import com.intellij.go.fix.model.GoAnalysisPassOutput
import com.intellij.openapi.vfs.VirtualFile

internal data class GoFixCommitResult(
    val output: GoAnalysisPassOutput,
    val overlaidFiles: Set<VirtualFile>,
)
