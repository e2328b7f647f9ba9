// Stand-in for the IDE host.
package com.goide.actions.tool

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class GoVcsConfiguration {
  var GO_FIX = false

  companion object {
    fun getInstance(project: Project): GoVcsConfiguration = project.service()
  }
}
