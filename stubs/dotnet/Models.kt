// Stand-in for the IDE's protocol models of the profilers (their .NET side is not here).
package com.jetbrains.rider.model

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

data class ConfigurationId(val id: String)

data class IconModel(val name: String)

enum class ExecutorType { Memory, Performance }

enum class ProfilingAction { Profile, UnitTests, Attach }

enum class OperatingSystem { Windows, Linux, MacOs, Any, NotSupported }

enum class RuntimeKind { Core, Framework, Mono, Any, NotSupported }

data class OsAndRuntime(val os: OperatingSystem, val runtime: RuntimeKind) {
  companion object
}

data class ConfigurationView(
  val id: ConfigurationId,
  val name: String,
  val icon: IconModel?,
  val executorType: ExecutorType,
  val isAvailable: Boolean,
)

/** What the profilers' .NET side is asked to start. */
abstract class DotRequest(val configurationView: ConfigurationView)

abstract class DotProfileRequest(configurationView: ConfigurationView) : DotRequest(configurationView)

class ExeAndProjProfileRequest(
  val path: String,
  val workDir: String,
  val arguments: String,
  val projectProperties: Map<String, String>,
  val environmentVariables: Map<String, String>,
  val useExternalConsole: Boolean,
  configurationView: ConfigurationView,
  val osAndRuntime: OsAndRuntime,
) : DotProfileRequest(configurationView)

class UwpProfileRequest(
  val appUserModelId: String,
  val packageFullName: String,
  configurationView: ConfigurationView,
  val osAndRuntime: OsAndRuntime,
) : DotProfileRequest(configurationView)

class UnityProfileRequest(
  val pid: Int,
  val heuristicPath: String,
  val arguments: String,
  val version: String,
  configurationView: ConfigurationView,
) : DotProfileRequest(configurationView)

class DotAttachRequest(val pid: Int, val name: String, configurationView: ConfigurationView) : DotRequest(configurationView)

/** A live process as the .NET side sees it, with the attach configurations that apply to it. */
class DotProcessInfo(val pid: Int, val name: String, val commandLine: String, val configurations: List<ConfigurationId>)

/** Asks for a run configuration's OS and runtime from the target framework that it declares. */
class RunConfigurationRuntimeRequest(val targetFramework: String?)

enum class RdControllerProcessStatus { Active, Errorneous, IsFlushing, IsTerminating }

class OnClick(val anchorId: String?)

class EnumFilterValue(val text: String, val isBold: Boolean)

class EnumFilterButton(val name: String, val projectId: String, val showsPopup: Boolean) {
  val appliedValue = OptProperty<EnumFilterValue>()
  val tooltip = Property<String?>(null)
  val onClick = Signal<OnClick>()
}
