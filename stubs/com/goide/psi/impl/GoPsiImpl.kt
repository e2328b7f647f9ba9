// Stand-in for the IDE host.
package com.goide.psi.impl

import com.goide.psi.GoCallExpr
import com.goide.psi.GoFile
import com.goide.psi.GoReferenceExpressionBase
import com.intellij.openapi.vfs.VirtualFile

class GoPackage private constructor(val directories: List<VirtualFile>) {
  companion object {
    fun of(file: GoFile): GoPackage? = file.virtualFile.parent?.let { GoPackage(listOf(it)) }
  }
}

object GoPsiUtil {
  fun getCallReference(call: GoCallExpr): GoReferenceExpressionBase? = call.expression as? GoReferenceExpressionBase
}
