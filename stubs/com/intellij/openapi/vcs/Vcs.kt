// Stand-in for the IDE host.
package com.intellij.openapi.vcs

import com.intellij.openapi.project.Project

class CheckinProjectPanel(val project: Project)
