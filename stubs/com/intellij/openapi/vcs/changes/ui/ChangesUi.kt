// Stand-in for the IDE host.
package com.intellij.openapi.vcs.changes.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.checkin.CheckinHandler
import com.intellij.openapi.vcs.ui.RefreshableOnComponent
import kotlin.reflect.KMutableProperty0

class BooleanCommitOption private constructor(text: String, property: KMutableProperty0<Boolean>) : RefreshableOnComponent {
  var isSelected: Boolean by property

  companion object {
    /**
     * Ignores everything but the property; no checkbox is shown.
     */
    fun create(project: Project, handler: CheckinHandler, disableWhenDumb: Boolean, text: String, property: KMutableProperty0<Boolean>) =
      BooleanCommitOption(text, property)
  }
}
