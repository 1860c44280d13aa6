// Stand-in for the IDE's protocol model of the memory profiler's external window.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Property

class DotMemoryRiderModel {
  val selectedProcessId = Property<Int?>(null)
}
