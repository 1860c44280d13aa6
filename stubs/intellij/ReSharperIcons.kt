// Stand-in for the IDE's .NET icons: blank placeholders.
package icons

import com.intellij.ui.PlaceholderIcon

object ReSharperIcons {
  object DotProfiler {
    val StartRecording = PlaceholderIcon("DotProfiler.StartRecording")
    val InactiveProcess = PlaceholderIcon("DotProfiler.InactiveProcess")
    val ProfileAttach = PlaceholderIcon("DotProfiler.ProfileAttach")
    val PerformanceProfiler = PlaceholderIcon("DotProfiler.PerformanceProfiler")
    val MemoryProfiler = PlaceholderIcon("DotProfiler.MemoryProfiler")
  }
}
