/*
 * Integration tests of the profiling flow on a test project. They cover the run widget's
 * configuration chooser and how ProfilingConfigurationsManager follows the selected run
 * configuration. They also cover runner eligibility, the turning of run arguments into backend
 * requests, the selector popups, the editor dialog, and failures. Each test opens a fresh project
 * when the class is instantiated and closes it afterwards. Helpers build data contexts, widget
 * events, execution environments and run states against that project. Popups and dialogs are
 * answered through TestIde's queues while the code under test waits in a coroutine.
 */
package com.jetbrains.dotProfiler

import com.intellij.execution.CantRunException
import com.intellij.execution.ExecutionDataKeys
import com.intellij.execution.Executor
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.MapDataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.jetbrains.dotMemory.RiderDotMemoryToolWindowFactory
import com.jetbrains.dotProfiler.actions.profile.ProfilingConfigurationsEditorDialog
import com.jetbrains.dotProfiler.configurations.ProfilingConfigurationsManager
import com.jetbrains.dotProfiler.configurations.run.configurations.DotProfilerData
import com.jetbrains.dotProfiler.configurations.run.configurations.DotProfilerRunProfileState
import com.jetbrains.dotProfiler.configurations.run.configurations.runArgumentToProfileRequest
import com.jetbrains.dotProfiler.configurations.run.configurations.selectProfileConfigurationForUnitTests
import com.jetbrains.dotProfiler.configurations.run.configurations.setDotProfilerData
import com.jetbrains.dotProfiler.configurations.run.configurations.showProfileConfigurationSelectorPopupForOsAndRuntime
import com.jetbrains.dotProfiler.configurations.run.configurations.unityArgumentToProfileRequest
import com.jetbrains.dotTrace.DotTraceProfilerRunner
import com.jetbrains.dotTrace.DotTraceProfilingExecutor
import com.jetbrains.dotTrace.run.configurations.unityAttach.UnityArgument
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ExeAndProjProfileRequest
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.OperatingSystem
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.RuntimeKind
import com.jetbrains.rider.model.UwpProfileRequest
import com.jetbrains.rider.run.RiderAsyncProgramRunner
import com.jetbrains.rider.run.configurations.DotProfilerArgument
import com.jetbrains.rider.run.configurations.ExeAndProjArgument
import com.jetbrains.rider.run.configurations.UwpArgument
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File

class ProfilingTest {
  /**
   * JUnit builds a new instance for each test, so each test gets its own project.
   */
  private val project = TestIde.openProject()
  private val runManager = RunManager.getInstance(project)
  /**
   * The run widget's chooser group; its update sets visibility and enablement on the event's
   * presentation.
   */
  private val group = ActionManager.getAction("RunWidgetDotProfilerConfigurationChooser") as ActionGroup
  private val performance = Executor.EXECUTOR_EXTENSION_NAME.findExtension(DotTraceProfilingExecutor::class.java)!!
  /**
   * A second OS and runtime, Linux with Mono, for tests that need two runtimes.
   */
  private val mono = OsAndRuntime(OperatingSystem.Linux, RuntimeKind.Mono)

  @AfterEach
  fun close() = project.close()

  /**
   * The settings entry is what the widget group acts on; it may be null.
   */
  private fun context(settings: RunnerAndConfigurationSettings? = null) =
    MapDataContext(mapOf(CommonDataKeys.PROJECT to project, ExecutionDataKeys.RUN_CONFIGURATION_SETTINGS to settings))

  /**
   * A fresh event after update, so its presentation shows the current state.
   */
  private fun widget(settings: RunnerAndConfigurationSettings) = AnActionEvent(context(settings), Presentation()).also { group.update(it) }

  /**
   * Profiler data is stored only when given, so tests can build environments with and without it.
   */
  private fun environment(profile: RunProfile, data: DotProfilerData? = null) =
    ExecutionEnvironmentBuilder.create(project, performance, profile).build().also { env -> data?.let { env.setDotProfilerData(it) } }

  /**
   * The state's argument comes from a lambda that always returns the given argument.
   */
  private fun state(argument: DotProfilerArgument) = DotProfilerRunProfileState(ExecutorType.Performance) { argument }

  @Test
  fun `the run widget's group profiles the run configuration with the chosen configuration`() {
    // Two configurations for the core runtime: timeline, and snapshot for the memory executor.
    project.configure(TestIde.core, view("timeline"), view("snapshot", ExecutorType.Memory))
    val program = program()
    val app = project.runConfiguration("App", program, "a b")
    // Visible but disabled while the run configuration's runtime is still unknown.
    widget(app).presentation.let { assertTrue(it.isVisible); assertFalse(it.isEnabled) }
    runManager.selectedConfiguration = app
    // Selecting the run configuration lets its runtime resolve; the group turns enabled once it
    // does.
    eventually("the run configuration's runtime") { widget(app).presentation.isEnabledAndVisible }
    val event = widget(app)
    val children = group.getChildren(event)
    // Child 1 must be a separator, and the configurations follow from index 2.
    assertTrue(children[1] is Separator)
    assertEquals(listOf("timeline", "snapshot"), children.drop(2).map { it.templatePresentation.text })

    // children[3] is snapshot, a memory configuration, so the run goes to the memory executor.
    onEdt { children[3].actionPerformed(event) }
    // Choosing it also makes snapshot the active configuration of the core runtime.
    assertEquals(ConfigurationId("snapshot"), project.host.activeConfigurations[TestIde.core])
    eventually("the program") { File(program.parent, "out").exists() }
    // The test program writes its working directory and arguments to out, which shows the run used
    // the configured ones.
    assertEquals("${program.parent}|a b", File(program.parent, "out").readText().trim())
    eventually("the session's descriptor") { RiderDotMemoryToolWindowFactory.getMainTab(project)?.getUserData(RunContentDescriptor.DESCRIPTOR_KEY) != null }
    assertEquals(ExecutorType.Memory, project.host.currentExecutorType.valueOrNull)
    // The widget stays disabled while the session runs.
    assertFalse(widget(app).presentation.isEnabled)
    project.awaitIdle()
    // After idle, the session's descriptor is gone from the memory main tab.
    eventually("the descriptor to go") { RiderDotMemoryToolWindowFactory.getMainTab(project)!!.getUserData(RunContentDescriptor.DESCRIPTOR_KEY) == null }
  }

  @Test
  fun `the run widget's group hides for an unsupported runtime and a runtime without configurations`() {
    project.configure(TestIde.core, view("timeline"))
    // One library and one old-framework run configuration; the group is expected to hide for each.
    for (settings in listOf(project.runConfiguration("Lib", program(), framework = "netstandard2.0"), project.runConfiguration("Old", program(), framework = "net48"))) {
      // The first update starts the runtime resolve; the hiding is checked after it arrives.
      widget(settings)
      eventually("the group to hide for ${settings.configuration.name}") { !widget(settings).presentation.isVisible }
    }
  }

  @Test
  fun `the manager follows the selected run configuration and profiles it with its configuration`() {
    // active names the configuration the manager is expected to pick.
    project.configure(TestIde.core, view("timeline"), active = "timeline")
    val program = program()
    val app = project.runConfiguration("App", program, "x")
    val manager = ProfilingConfigurationsManager.getInstance(project)
    runManager.selectedConfiguration = app
    eventually("the manager's configuration") { manager.selectedConfigurationView.value?.id?.id == "timeline" }
    // Reconfiguring with a different active configuration must move the manager to it.
    onEdt { project.configure(TestIde.core, view("timeline"), view("sampling"), active = "sampling") }
    eventually("the new active configuration") { manager.selectedConfigurationView.value?.id?.id == "sampling" }
    // From here on, every request the backend receives is recorded.
    val requests = project.recordRequests()
    // A null executor type starts nothing; 300 ms later no request has arrived.
    onEdt { manager.runProfiling(context(), null) }
    Thread.sleep(300)
    assertTrue(requests.isEmpty())

    // With the performance executor, one exe request carries the active configuration, the program
    // path, the program's folder as working directory, the arguments and the core runtime.
    onEdt { manager.runProfiling(context(), ExecutorType.Performance) }
    eventually("the request") { requests.isNotEmpty() }
    val request = requests.single() as ExeAndProjProfileRequest
    assertEquals("sampling", request.configurationView.id.id)
    assertEquals(listOf(program.path, program.parent, "x"), listOf(request.path, request.workDir, request.arguments))
    assertEquals(TestIde.core, request.osAndRuntime)
  }

  @Test
  fun `the manager's configuration falls back to the first available one, then to the first`() {
    val manager = ProfilingConfigurationsManager.getInstance(project)
    // Both runtimes name an active configuration that does not exist. Core has one available
    // configuration; mono has none.
    project.configure(TestIde.core, view("a", available = false), view("b"), active = "gone")
    project.configure(mono, view("c", available = false), view("d", available = false), active = "gone")
    runManager.selectedConfiguration = project.runConfiguration("App", program())
    // Core falls back to its first available configuration, b.
    eventually("the first available") { manager.selectedConfigurationView.value?.id?.id == "b" }
    runManager.selectedConfiguration = project.runConfiguration("Old", program(), framework = "net48")
    // For the net48 run configuration the expected pick is c, the first configuration of the
    // runtime where none is available.
    eventually("the first") { manager.selectedConfigurationView.value?.id?.id == "c" }
  }

  @Test
  fun `a runner runs only under its executor, on an idle backend, for a run configuration that supports profiling`() {
    // Picked among the registered runners by its type.
    val runner = ProgramRunner.PROGRAM_RUNNER_EP.extensionList.first { it is DotTraceProfilerRunner }
    val app = project.runConfiguration("App", program()).configuration
    assertTrue(runner.canRun(ExecutorType.Performance.id, app))
    assertFalse(runner.canRun(ExecutorType.Memory.id, app))
    // profiling = false gives a run configuration without profiling support, which must be
    // refused.
    assertFalse(runner.canRun(ExecutorType.Performance.id, project.runConfiguration("Plain", program(), profiling = false).configuration))
    // A busy backend makes the runner refuse, even with the right executor and run configuration.
    project.host.canStartProfiling.value = false
    assertFalse(runner.canRun(ExecutorType.Performance.id, app))
  }

  @Test
  fun `a state that is not a profiler's fails the run`() {
    // A run configuration whose state is a plain RunProfileState, not a profiler state.
    val foreign = object : RunConfiguration {
      override val project = this@ProfilingTest.project
      override val name = "Foreign"
      override val icon = null
      override fun getState(executor: Executor, environment: ExecutionEnvironment) = object : RunProfileState {}
    }
    val env = environment(foreign)
    // Runs through the platform; the outcome is read from the deferred stored in the environment's
    // RUN user data.
    onEdt { ProgramRunnerUtil.executeConfiguration(env, false, true) }
    // That deferred must fail with CantRunException.
    assertThrows<CantRunException> { runBlocking { env.getUserData(RiderAsyncProgramRunner.RUN)!!.await() } }
  }

  @Test
  fun `each argument kind gives its request, any other fails`() {
    val view = view("a")
    // Every field of the exe argument reaches the request unchanged.
    val exe = runArgumentToProfileRequest(ExeAndProjArgument("app", "dir", "x", mapOf("p" to "1"), mapOf("E" to "2")), view, TestIde.core) as ExeAndProjProfileRequest
    assertEquals(listOf("app", "dir", "x", mapOf("p" to "1"), mapOf("E" to "2")), listOf(exe.path, exe.workDir, exe.arguments, exe.projectProperties, exe.environmentVariables))
    val uwp = runArgumentToProfileRequest(UwpArgument("model", "package"), view, TestIde.core) as UwpProfileRequest
    assertEquals(listOf("model", "package"), listOf(uwp.appUserModelId, uwp.packageFullName))
    // An argument of any other kind makes the conversion throw IllegalStateException.
    assertThrows<IllegalStateException> { runArgumentToProfileRequest(object : DotProfilerArgument {}, view, TestIde.core) }
    // A Unity request takes its pid from the argument.
    assertEquals(42, unityArgumentToProfileRequest(UnityArgument(42, "path", "", "2022"), view, TestIde.core).pid)
  }

  @Test
  fun `without profiler data the request asks the user, a dismissed popup or no run configuration cancels`() {
    project.configure(TestIde.core, view("timeline"), view("sampling"))
    val app = project.runConfiguration("App", program())
    val state = state(ExeAndProjArgument("app", "dir", ""))
    runBlocking(Dispatchers.Default) {
      // The environment has no profiler data, so the state must ask through a popup; async lets
      // the test answer it.
      val chosen = async { state.prepareProfileRequest(environment(app.configuration)) }
      // Index 1 is sampling.
      TestIde.nextPopup().choose(1)
      assertEquals("sampling", chosen.await().configurationView.id.id)

      val dismissed = async { state.prepareProfileRequest(environment(app.configuration)) }
      // Dismissing the popup cancels the request.
      TestIde.nextPopup().cancel()
      assertThrows<CancellationException> { dismissed.await() }
    }
    // An attach profile has no run configuration, so the state cannot ask and cancels.
    val attach = DotAttachRunProfile(project, state, "1 app", performance.icon)
    assertThrows<CancellationException> { runBlocking { state.prepareProfileRequest(environment(attach)) } }
  }

  @Test
  fun `a backend fault fails the session with its reason`() {
    // A program that does not exist makes the backend fail.
    val state = state(ExeAndProjArgument("/no/such/program", "/", ""))
    val env = environment(project.runConfiguration("App", program()).configuration, DotProfilerData(TestIde.core, view("a")))
    // Profiler data is present, so no popup is shown; the failure reaches the caller with the path
    // in its message.
    val failure = assertThrows<Exception> { runBlocking(Dispatchers.Default) { state.executeAsync(env) } }
    assertTrue(failure.message!!.contains("/no/such/program"))
    // The backend must be free again after the failure.
    assertTrue(project.host.canStartProfiling.value)
  }

  @Test
  fun `the selector popups list the active configuration first, then the executor's others, then edit configurations`() {
    // Three core configurations, m for memory, with b active.
    project.configure(TestIde.core, view("a"), view("m", ExecutorType.Memory), view("b"), active = "b")
    project.host.allProfileTestsConfigurations.set(listOf(view("t1"), view("t2", ExecutorType.Memory)))
    project.host.activeProfileTestsConfiguration.value = ConfigurationId("t2")
    runBlocking(Dispatchers.Default) {
      val chosen = async { showProfileConfigurationSelectorPopupForOsAndRuntime(project, TestIde.core, ExecutorType.Performance) }
      val popup = TestIde.nextPopup()
      // Active b first, then a; memory m is left out, and the last entry, edit configurations, is
      // dropped before comparing.
      assertEquals(listOf("b", "a"), popup.texts.dropLast(1))
      popup.choose(1)
      // Choosing a returns it and makes it active for core.
      assertEquals("a", chosen.await()!!.id.id)
      assertEquals(ConfigurationId("a"), project.host.activeConfigurations[TestIde.core])

      // The unit-test popup uses its own list and active id, so t2 leads; here the memory t2 is
      // listed too.
      val test = async { selectProfileConfigurationForUnitTests(project) }
      val testPopup = TestIde.nextPopup()
      assertEquals(listOf("t2", "t1"), testPopup.texts.dropLast(1))
      testPopup.choose(1)
      assertEquals("t1", test.await()!!.id.id)
      // The chosen test configuration becomes the active one.
      assertEquals(ConfigurationId("t1"), project.host.activeProfileTestsConfiguration.value)
    }
  }

  @Test
  fun `edit configurations opens the editor dialog, whose OK stores its selection and whose profile button profiles`() {
    project.configure(TestIde.core, view("a"), view("m", ExecutorType.Memory), view("b"))
    runBlocking(Dispatchers.Default) {
      val stored = async { showProfileConfigurationSelectorPopupForOsAndRuntime(project, TestIde.core, ExecutorType.Performance) }
      // The last entry is edit configurations, which opens the editor dialog instead of returning
      // a configuration.
      TestIde.nextPopup().let { it.choose(it.texts.lastIndex) }
      val dialog = TestIde.nextDialog() as ProfilingConfigurationsEditorDialog
      // The dialog lists only the performance configurations a and b, in order.
      assertEquals(listOf("a", "b"), dialog.configurations.map { it.id.id })
      // OK stores the selected b, but the popup's caller gets no configuration and is cancelled.
      onEdt { dialog.list.selectedIndex = 1; dialog.buttonActions.getValue("OK").actionPerformed(null) }
      assertThrows<CancellationException> { stored.await() }
      assertEquals(ConfigurationId("b"), project.host.activeConfigurations[TestIde.core])

      // Second round: the dialog's first button, the profile one, returns b, the active
      // configuration stored by the first round.
      val profiled = async { showProfileConfigurationSelectorPopupForOsAndRuntime(project, TestIde.core, ExecutorType.Performance) }
      TestIde.nextPopup().let { it.choose(it.texts.lastIndex) }
      val profileDialog = TestIde.nextDialog()
      onEdt { profileDialog.buttonActions.values.first().actionPerformed(null) }
      assertEquals("b", profiled.await()!!.id.id)
    }
    // No popup may be left unanswered.
    assertNull(TestIde.popups.poll())
    assertNotNull(project.host.activeConfigurations[TestIde.core])
  }
}
