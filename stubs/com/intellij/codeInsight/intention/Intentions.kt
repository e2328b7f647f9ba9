// Stand-in for the IDE host.
package com.intellij.codeInsight.intention

interface IntentionAction {
  fun getText(): String
}

class EmptyIntentionAction(private val name: String) : IntentionAction {
  override fun getText(): String = name
}
