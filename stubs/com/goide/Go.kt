// Stand-in for the IDE host.
package com.goide

import com.intellij.openapi.fileTypes.FileType

object GoFileType : FileType {
  override val defaultExtension = "go"
}
