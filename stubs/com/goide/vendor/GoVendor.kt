// Stand-in for the IDE host.
package com.goide.vendor

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

object GoVendoringUtil {
  fun isVendoredFile(file: VirtualFile, module: Module): Boolean = file.toNioPath().startsWith(module.root.resolve("vendor"))
}
