// Stand-in for the IDE host.
package com.goide.inspections.core

import com.goide.psi.GoFile

object GoInspectionBase {
  fun shouldProcessFile(file: GoFile): Boolean = file.virtualFile.isInLocalFileSystem
}
