// Stand-in for the IDE host.
package com.goide.highlighting

import com.intellij.openapi.editor.TextAttributesKey

object GoSeveritiesProvider {
  val SYNTAX_UPDATE_ATTRIBUTES = TextAttributesKey("GO_SYNTAX_UPDATE")
}
