/*
 * Build checks. Every compiled class under the plug-in's four package roots must load and
 * initialize. Every executor type must be covered by a registered profiler executor that carries
 * that type's id.
 */
package com.jetbrains.dotProfiler

import com.intellij.execution.Executor
import com.jetbrains.rider.model.ExecutorType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class BuildTest {
  @Test
  fun `every class of the plug-in initializes`() {
    // Referencing TestIde initializes that object before anything else runs.
    TestIde
    // The root of the compiled classes is where the runner's class was loaded from.
    val root = File(DotProfilerRunner::class.java.protectionDomain.codeSource.location.toURI())
    // Class files under each package root become binary class names by turning path separators
    // into dots.
    val names = listOf("dotProfiler", "dotTrace", "dotMemory", "dotCommon").flatMap { File(root, "com/jetbrains/$it").walk().toList() }
      .filter { it.name.endsWith(".class") }
      .map { it.relativeTo(root).path.removeSuffix(".class").replace(File.separatorChar, '.') }
    // A floor that catches a wrong root, which would otherwise pass with no classes at all.
    assertTrue(names.size > 100)
    // Passing true runs static initializers, so one that fails makes the test fail.
    names.forEach { Class.forName(it, true, javaClass.classLoader) }
  }

  @Test
  fun `each executor type has its own id, the one its executor carries`() {
    TestIde
    assertNotEquals(ExecutorType.Memory.id, ExecutorType.Performance.id)
    val executors = Executor.EXECUTOR_EXTENSION_NAME.extensionList.filterIsInstance<DotProfilerExecutor>()
    // Set comparison: every executor type has an executor, and no executor carries any other type.
    assertEquals(ExecutorType.entries.toSet(), executors.map { it.executorType }.toSet())
    executors.forEach { assertEquals(it.executorType.id, it.id) }
  }
}
