package com.jetbrains.dotTrace.controller

import com.jetbrains.rider.model.RdControllerProcessStatus

/** A profiled process as the profiler's controller lists it. */
data class ProcessModel(
  val name: String,
  val pid: Int,
  val rdStatus: RdControllerProcessStatus,
  val isProfiling: Boolean,
  val isAlive: Boolean,
  val critical: Boolean = false,
  val message: String = "",
)
