// Stand-in for the IDE's .NET layer: a project's solution, protocol and run-side types.
package com.jetbrains.rider.projectView

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rider.model.DotProfilingConfigurationsHost

class Solution internal constructor() {
  val profilingHost = DotProfilingConfigurationsHost()
}

private val SOLUTION_KEY = Key.create<Solution>("solution")

val Project.solution: Solution
  get() = synchronized(this) { getUserData(SOLUTION_KEY) ?: Solution().also { putUserData(SOLUTION_KEY, it) } }
