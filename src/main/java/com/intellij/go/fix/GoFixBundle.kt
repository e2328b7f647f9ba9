/*
 * Formats messages from the messages.GoFixBundle resource bundle, filling their placeholders with
 * MessageFormat.
 */
package com.intellij.go.fix

import java.text.MessageFormat
import java.util.ResourceBundle

object GoFixBundle {
  private val bundle = ResourceBundle.getBundle("messages.GoFixBundle")

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
