// Stand-in for the IDE: annotations that mark user-visible strings.
package com.intellij.openapi.util

object NlsContexts {
  annotation class DialogTitle
  annotation class DialogMessage
}
