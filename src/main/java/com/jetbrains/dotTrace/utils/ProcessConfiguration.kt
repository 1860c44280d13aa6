package com.jetbrains.dotTrace.utils

import com.intellij.execution.process.ProcessInfo
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.DotProcessInfo

/** A process to attach to and the attach configurations that apply to it. */
class ProcessConfiguration(val processInfo: ProcessInfo, val configurations: List<ConfigurationId>)

fun DotProcessInfo.toProcessConfiguration() =
  ProcessConfiguration(ProcessInfo(pid, commandLine, name, commandLine.substringAfter(' ', "")), configurations)
