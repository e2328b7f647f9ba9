/*
 * Logs per-file statistics when a file leaves the editor, either by closing or by losing
 * selection. Each case flushes that file's data from the project's GoFixStatisticsService and logs
 * the result through GoFixStatisticsCollector.
 */
package com.intellij.go.fix.statistics

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class GoFixStatisticsAggregationListener : FileEditorManagerListener {
  override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
    flushStatistics(source.project, file)
  }

  override fun selectionChanged(event: FileEditorManagerEvent) {
    // oldFile is null when no file was selected before, so there is nothing to flush.
    val oldFile = event.oldFile ?: return
    flushStatistics(event.manager.project, oldFile)
  }

  /**
   * Flushes the statistics for the given [file] and logs them if they exist.
   */
  private fun flushStatistics(
    project: Project,
    file: VirtualFile,
  ) {
    val service = project.service<GoFixStatisticsService>()
    // Null means nothing was recorded for the file, so no event is logged.
    val statistics = service.flushStatistics(file) ?: return
    GoFixStatisticsCollector.log(project, statistics)
  }
}
