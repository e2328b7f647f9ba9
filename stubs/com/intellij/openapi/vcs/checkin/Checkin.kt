// Stand-in for the IDE host.
package com.intellij.openapi.vcs.checkin

import com.intellij.openapi.vcs.CheckinProjectPanel
import com.intellij.openapi.vcs.changes.CommitContext
import com.intellij.openapi.vcs.ui.RefreshableOnComponent
import com.intellij.openapi.vfs.VirtualFile

abstract class CheckinHandler {
  open fun getBeforeCheckinConfigurationPanel(): RefreshableOnComponent? = null
}

abstract class CheckinHandlerFactory {
  abstract fun createHandler(panel: CheckinProjectPanel, commitContext: CommitContext): CheckinHandler
}

interface CommitProblem

class CommitInfo(val files: List<VirtualFile>)

val CommitInfo.committedVirtualFiles: List<VirtualFile> get() = files

interface CommitCheck {
  enum class ExecutionOrder { EARLY, MODIFICATION, LATE }

  fun getExecutionOrder(): ExecutionOrder

  fun isEnabled(): Boolean

  suspend fun runCheck(commitInfo: CommitInfo): CommitProblem?
}
