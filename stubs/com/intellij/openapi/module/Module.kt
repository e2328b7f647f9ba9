// Stand-in for the IDE host.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import java.nio.file.Path

data class Module(val project: Project, val root: Path)
