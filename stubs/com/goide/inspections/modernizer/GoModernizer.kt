// Stand-in for the IDE host.
package com.goide.inspections.modernizer

import com.goide.psi.GoFile
import com.intellij.modcommand.ModCommandAction

interface GoSyntaxUpdateInspection {
  fun createFixAllAction(file: GoFile): ModCommandAction
}
