// Stand-in for the IDE: the help system; it names the topic it would open.
package com.intellij.openapi.help

class HelpManager private constructor() {
  /** The topics asked for so far, newest last. */
  val shownTopics = java.util.concurrent.CopyOnWriteArrayList<String>()

  fun invokeHelp(topic: String) {
    shownTopics += topic
    println("Help: opening topic ${topic.length} characters long")
  }

  companion object {
    private val instance = HelpManager()
    fun getInstance() = instance
  }
}
