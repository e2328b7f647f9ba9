// Stand-in for the IDE host.
package com.intellij.profile.codeInspection

import com.intellij.codeInspection.InspectionProfile
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class InspectionProjectProfileManager {
  private val profile = InspectionProfile()

  /**
   * Always this one profile.
   */
  fun getCurrentProfile(): InspectionProfile = profile

  companion object {
    fun getInstance(project: Project): InspectionProjectProfileManager = project.service()
  }
}
