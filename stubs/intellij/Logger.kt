// Stand-in for the IDE: a logger that writes to the standard error stream.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  fun trace(message: String) { if (System.getProperty("idea.log.trace") != null) write("TRACE", message) }
  fun info(message: String) = write("INFO", message)
  fun warn(error: Throwable) = write("WARN", error.toString())
  private fun write(level: String, message: String) = System.err.println("$level [$category] $message")

  companion object {
    fun getInstance(cls: Class<*>) = Logger(cls.name)
  }
}
