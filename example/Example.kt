// The start: the stand-in IDE with the plug-in loaded from its plugin.xml, one project open, and
// the user's gestures read from the console and handed to the plug-in's own entry points.
// Type `help` for the gestures.
import com.intellij.execution.ExecutionDataKeys
import com.intellij.execution.Executor
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.process.ProcessInfo
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.ide.plugins.IdeHost
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.MapDataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.SimpleColoredComponent
import com.jetbrains.dotCommon.externalAppToolWindow.actions.BaseRemoteAction
import com.jetbrains.dotProfiler.attachProfiler
import com.jetbrains.dotProfiler.configurations.ProfilingConfigurationsManager
import com.jetbrains.dotTrace.controller.ColoredProcessCellRenderer
import com.jetbrains.dotTrace.controller.ProcessModel
import com.jetbrains.dotTrace.views.filters.FilterPopupComponent
import com.jetbrains.rd.ide.model.DotMemoryRiderModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.EnumFilterButton
import com.jetbrains.rider.model.EnumFilterValue
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.IconModel
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.run.configurations.DotNetRunConfiguration
import com.jetbrains.rider.run.configurations.ExeAndProjArgument
import com.jetbrains.rider.services.popups.RiderPopupModelHost
import java.awt.Component
import java.awt.Container
import java.awt.Rectangle
import java.awt.Robot
import java.io.File
import java.util.UUID
import java.util.concurrent.SynchronousQueue
import javax.imageio.ImageIO
import javax.swing.AbstractButton
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.SwingUtilities

/**
 * The gesture table, printed at start and on `help`. Each line's first word matches a branch of
 * gesture's when. Input is split on whitespace, so a name or value can never contain a space.
 */
private const val HELP = """Gestures (names without spaces; OS: Windows Linux MacOs Any; runtime: Core Framework Mono Any):
  run <name> <targetFramework> <program> [args...]   add a .NET run configuration (working directory: here)
  config <Performance|Memory> <os> <runtime> <id> <name>   give the backend a profiling configuration
  active <os> <runtime> <id>                the backend's saved active configuration for an OS and runtime
  attachconfig <id> <name>                  give the backend a memory attach configuration
  select <run name>                         select a run configuration in the run manager
  widget [n]                                show the run widget's profiler group, or choose its entry n
  profile <Performance|Memory|none>         the manager's runProfiling for the selected run configuration
  executor <Performance|Memory>             run the selected run configuration under a profiler's executor
  attach <pid> <Performance|Memory> <id>    attach a profiler to a process
  doubleclick <pid>                         double-click a process in the memory profiler's window
  window <Performance|Memory>               open a profiler's tool window and show what it holds
  press <n>                                 press button n of the last window shown
  processes <name:pid:status:profiling:alive[:critical:message]>...   render a process list
  filter <name> <value> <bold> <showsPopup> [tooltip]   show a filter button; then `click` or `reset`
  choose <n> | cancel                       answer the open popup
  ok | cancel | profile                     answer the open dialog (`select <n>` picks its entry)
  yes | no                                  answer the open question
  screenshot <file.png> | state | quit"""

/**
 * Carries a console answer to the Messages.answerer callback, which blocks in take() until the
 * console thread puts YES or NO. A SynchronousQueue has no capacity, so put also blocks until
 * someone takes.
 */
private val answers = SynchronousQueue<Int>()
@Volatile private var popup: ListPopup? = null
/**
 * The last dialog shown, cleared by press. While it is non-null, `select`, `profile` and `cancel`
 * act on the dialog instead of on the run manager or a popup.
 */
@Volatile private var dialog: DialogWrapper? = null
/**
 * True only while the answerer is blocked in take(). `yes`/`no` check it so that put never waits
 * for a taker that does not exist, which would freeze the console loop.
 */
@Volatile private var question = false
/**
 * The component that `press` walks. It is set by `window`, `processes` and `filter`, and `press`
 * falls back to the dialog's list only while this is still null.
 */
private var shown: Component? = null
/**
 * The last filter component built by `filter`; `click` and `reset` act on it and fail with a null
 * error before any `filter`.
 */
private var filter: FilterPopupComponent? = null

/**
 * All hooks are installed before the first gesture is read, so a popup, dialog or question raised
 * by any gesture is printed and can be answered. The loop ends at end of input or on `quit`, then
 * the project closes and the JVM exits.
 */
fun main() {
  // Prints each value returned by loading the plug-in.
  IdeHost.loadPlugin().forEach { println("Registered $it") }
  val project = IdeHost.openProject("Example")
  println("Opened project ${project.name} with tool windows ${ToolWindowManager.getInstance(project).toolWindowIds}")
  // The printed indices are the ones `choose <n>` passes back to the popup.
  JBPopupFactory.getInstance().onShown = { shownPopup ->
    popup = shownPopup
    println("Popup '${shownPopup.title}':")
    shownPopup.texts.forEachIndexed { i, text -> println("  $i: $text") }
  }
  // The printed button names are the keys press looks up, such as "OK" and "Cancel".
  DialogWrapper.onShown = { shownDialog ->
    dialog = shownDialog
    println("Dialog '${shownDialog.title}', buttons ${shownDialog.buttonActions.keys}:")
    describe(shownDialog.contentPanel()).forEach { println("  $it") }
  }
  // Runs on the thread that asked, which for gestures queued with later is the event thread, and
  // blocks it until the console enters yes or no. question is reset only after take() returns.
  Messages.answerer = { title, message ->
    question = true
    println("Question '$title': $message (yes | no)")
    answers.take().also { question = false }
  }
  // Prints every change of the manager's selected configuration for as long as the project lives.
  ProfilingConfigurationsManager.getInstance(project).selectedConfigurationView.advise(project.lifetime) {
    println("The manager's selected configuration: ${it?.name}")
  }
  println(HELP)
  while (true) {
    print("> ")
    // A null from readlnOrNull (end of input) ends the loop. Empty pieces are dropped, so "  run
    // App  net8.0 " becomes [run, App, net8.0] and a blank line becomes an empty list that is
    // skipped.
    val words = readlnOrNull()?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() } ?: break
    if (words.isEmpty()) continue
    try {
      // gesture returns false only for `quit`.
      if (!gesture(project, words)) break
    } catch (e: Exception) {
      // Failures from onUi arrive wrapped by invokeAndWait and are unwrapped to their cause. Any
      // exception, including an index error from too few words, is printed and the loop goes on.
      println("Failed: ${(e as? java.lang.reflect.InvocationTargetException)?.targetException ?: e}")
    }
    // Leaves time for work queued on the event thread to print before the next prompt.
    Thread.sleep(300)
  }
  project.close()
  System.exit(0)
}

/**
 * Maps one tokenized line to one action: words[0] picks the branch and later words are positional
 * arguments, read without count checks.
 */
private fun gesture(project: Project, words: List<String>): Boolean {
  val host = project.solution.dotProfilingConfigurationsHost
  val runManager = RunManager.getInstance(project)
  // A data context that always holds the project plus the given pairs. In mapOf a later pair with
  // the same key wins, so a PROJECT pair passed in would replace it.
  fun context(vararg values: Pair<DataKey<*>, Any?>) = MapDataContext(mapOf(CommonDataKeys.PROJECT to project, *values))
  // An event whose run configuration settings are the run manager's current selection, or null
  // when nothing is selected.
  fun widgetEvent() = AnActionEvent(context(ExecutionDataKeys.RUN_CONFIGURATION_SETTINGS to runManager.selectedConfiguration), Presentation())
  // Runs the block on the event thread and waits for it. A thrown exception comes back wrapped in
  // InvocationTargetException.
  fun onUi(block: () -> Unit) = SwingUtilities.invokeAndWait(block)
  // A gesture that may ask a question runs on the event thread while the console stays free for the answer.
  fun later(block: () -> Unit) = SwingUtilities.invokeLater { runCatching(block).onFailure { println("Failed: $it") } }
  when (words[0]) {
    "help" -> println(HELP)
    "quit" -> return false
    "run" -> {
      // The working directory is the current directory, and the arguments are words from index 4
      // joined with single spaces. For example, "run App net8.0 App.dll a b" gives name App,
      // framework net8.0, program App.dll and arguments "a b".
      val argument = ExeAndProjArgument(words[3], File("").absolutePath, words.drop(4).joinToString(" "))
      runManager.addConfiguration(RunnerAndConfigurationSettings(DotNetRunConfiguration(project, words[1], argument, words[2])))
      println("Run configurations: ${runManager.allSettings.map { it.configuration.name }}")
    }
    "config" -> {
      // enumValueOf needs exact constant names, such as Windows and Core; any other name throws
      // IllegalArgumentException.
      val key = OsAndRuntime(enumValueOf(words[2]), enumValueOf(words[3]))
      // words[1] serves as both the icon model's text and the executor type, so it must be
      // Performance or Memory.
      val view = ConfigurationView(ConfigurationId(words[4]), words[5], IconModel(words[1]), enumValueOf(words[1]), true)
      // Appends to the key's list, starting from empty on first use; a repeated id is kept twice.
      host.configurations[key] = host.configurations[key].orEmpty() + view
      println("Backend configurations for $key: ${host.configurations[key]!!.map { it.name }}")
    }
    "active" -> host.activeConfigurations[OsAndRuntime(enumValueOf(words[1]), enumValueOf(words[2]))] = ConfigurationId(words[3])
    "executor" -> {
      // Picks the executor whose tool window id is "<type> Profiler", e.g. "Memory Profiler";
      // first throws when none matches.
      val executor = Executor.EXECUTOR_EXTENSION_NAME.extensionList.first { it.toolWindowId == "${words[1]} Profiler" }
      // Queued on the event thread because execution may raise a question the console must answer.
      // It needs a selected run configuration; otherwise the null failure is printed by later.
      later { ProgramRunnerUtil.executeConfiguration(ExecutionEnvironmentBuilder.create(project, executor, runManager.selectedConfiguration!!.configuration).build(), false, true) }
    }
    "attachconfig" -> {
      // A memory attach configuration has no icon model and always the Memory executor type.
      val view = ConfigurationView(ConfigurationId(words[1]), words[2], null, ExecutorType.Memory, true)
      // Reads the current list (empty when unset), appends, and sets the whole list back.
      host.allMemoryAttachConfigurations.set(host.allMemoryAttachConfigurations.valueOrNull.orEmpty() + view)
      println("Memory attach configurations: ${host.allMemoryAttachConfigurations.valueOrNull!!.map { it.name }}")
    }
    "select" -> if (dialog != null) {
      // With a dialog open, this moves the editor dialog's list selection to index n, which OK and
      // profile then use.
      onUi { (dialog as com.jetbrains.dotProfiler.actions.profile.ProfilingConfigurationsEditorDialog).list.selectedIndex = words[1].toInt() }
    } else {
      // Otherwise selects the first run configuration with that name; first throws when there is
      // none.
      runManager.selectedConfiguration = runManager.allSettings.first { it.configuration.name == words[1] }
      println("Selected ${words[1]}")
    }
    "widget" -> {
      // update runs before the children are read so the group's presentation reflects the
      // currently selected run configuration.
      val group = ActionManager.getAction("RunWidgetDotProfilerConfigurationChooser") as ActionGroup
      val event = widgetEvent()
      group.update(event)
      val children = group.getChildren(event)
      if (words.size > 1) {
        // Child n is performed later on the event thread, because it may open a popup or dialog.
        later { children[words[1].toInt()].actionPerformed(event) }
      } else {
        println("Run widget group: visible=${event.presentation.isVisible} enabled=${event.presentation.isEnabled}")
        // Children without text print as "----".
        children.forEachIndexed { i, child -> println("  $i: ${child.templatePresentation.text ?: "----"}") }
      }
    }
    "profile" -> if (dialog != null) dialog!!.press(dialog!!.buttonActions.keys.first()) else later {
      ProfilingConfigurationsManager.getInstance(project).runProfiling(context(), words[1].takeIf { it != "none" }?.let { enumValueOf<ExecutorType>(it) })
    }
    "attach" -> {
      // of() is empty for an unknown pid, so orElseThrow fails. The executable name keeps only
      // what follows the last '/'.
      val process = ProcessHandle.of(words[1].toLong()).orElseThrow()
      val info = ProcessInfo(process.pid().toInt(), process.info().commandLine().orElse(""), process.info().command().orElse("").substringAfterLast('/'), "")
      val type = enumValueOf<ExecutorType>(words[2])
      // Searches the memory attach list first, then every OS and runtime list; the first
      // configuration with the given id wins.
      val view = (host.allMemoryAttachConfigurations.valueOrNull.orEmpty() + host.configurations.keys.flatMap { host.configurations[it]!! }).first { it.id.id == words[3] }
      later { info.attachProfiler(project, view, type) }
    }
    "doubleclick" -> {
      // BaseRemoteAction returns without acting unless the project and all three of its keys are
      // present. A fresh window id and an eternal lifetime fill the two that the gesture does not
      // supply.
      val model = DotMemoryRiderModel().apply { selectedProcessId.value = words[1].toInt() }
      val event = AnActionEvent(context(BaseRemoteAction.WINDOW_ID to UUID.randomUUID(), BaseRemoteAction.REMOTE_MODEL to model,
        BaseRemoteAction.PROCESS_LIFETIME to Lifetime.Eternal), Presentation())
      // Performed later because the action may show an attach popup.
      later { ActionManager.getAction("DotMemory.DoubleClickAttachAction")!!.actionPerformed(event) }
    }
    "window" -> {
      // The id is "<type> Profiler"; the !! throws when no such window is registered.
      val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("${words[1]} Profiler")!!
      // Records the first tab's component as `shown`, then describes it.
      toolWindow.show {
        shown = toolWindow.contentManager.contents.first().component
        println("Tool window '${toolWindow.id}' with tabs ${toolWindow.contentManager.contents.map { it.displayName }} shows:")
        describe(shown!!).forEach { println("  $it") }
      }
      // Waits 1.5 s and describes the same component again on the event thread, so content filled
      // in after opening is also printed.
      Thread.sleep(1500)
      onUi { println("and a moment later:"); describe(shown!!).forEach { println("  $it") } }
    }
    "press" -> onUi { buttons(shown ?: dialog!!.contentPanel())[words[1].toInt()].doClick() }
    "processes" -> {
      // Each argument is split on ':'. A missing sixth field becomes false and a missing seventh
      // becomes empty. For example, "app:42:Running:true:true" gives pid 42, status Running,
      // profiling true, alive true, critical false and message "".
      val models = words.drop(1).map { it.split(':') }.map {
        ProcessModel(it[0], it[1].toInt(), enumValueOf(it[2]), it[3].toBoolean(), it[4].toBoolean(), it.getOrNull(5).toBoolean(), it.getOrNull(6).orEmpty())
      }
      val list = JList<Any?>(models.toTypedArray())
      // The renderer is called directly for each row, unselected and unfocused, and what it set is
      // printed.
      val renderer = ColoredProcessCellRenderer()
      list.cellRenderer = renderer
      onUi {
        models.indices.forEach { i ->
          renderer.getListCellRendererComponent(list, models[i], i, false, false)
          println("  $i: icon=${renderer.icon} text=${renderer.text} tooltip=${renderer.toolTipText}")
        }
      }
      // Later `press` gestures walk this list.
      shown = list
    }
    "filter" -> {
      val model = EnumFilterButton(words[1], project.name, words[4].toBoolean())
      // Each click prints its anchor id and the anchors the popup host knows at that moment.
      model.onClick.advise(Lifetime.Eternal) { click -> println("Filter clicked with anchor ${click.anchorId} (the popup host has ${RiderPopupModelHost.getInstance(project).anchors.keys})") }
      model.tooltip.value = words.getOrNull(5)
      val component = FilterPopupComponent(Lifetime.Eternal, model).also { it.initUi() }
      // The applied value is set after initUi; the shown text, visibility and tooltip are then
      // read back from the component.
      model.appliedValue.set(EnumFilterValue(words[2], words[3].toBoolean()))
      println("Filter shows '${component.shownText}', visible=${component.isVisible}, tooltip=${component.toolTipText}")
      filter = component
      shown = component
    }
    "click" -> filter!!.click()
    "reset" -> onUi { filter!!.reset() }
    "choose" -> popup!!.choose(words[1].toInt()).also { popup = null }
    "cancel" -> if (popup != null) popup!!.cancel().also { popup = null } else dialog!!.press("Cancel")
    "ok" -> dialog!!.press("OK")
    "yes", "no" -> if (question) answers.put(if (words[0] == "yes") Messages.YES else Messages.NO) else println("No question is open")
    "state" -> {
      println("Backend: canStartProfiling=${host.canStartProfiling.value} executor=${host.currentExecutorType.valueOrNull}")
      ToolWindowManager.getInstance(project).toolWindowIds.forEach { println("  tool window $it: icon ${ToolWindowManager.getInstance(project).getToolWindow(it)!!.icon}") }
    }
    "screenshot" -> {
      val screen = java.awt.Toolkit.getDefaultToolkit().screenSize
      // Captures the whole default screen with Robot and writes it as a PNG file.
      ImageIO.write(Robot().createScreenCapture(Rectangle(screen)), "png", File(words[1]))
      println("Saved ${words[1]}")
    }
    else -> println("Unknown gesture; type help")
  }
  return true
}

/**
 * On the event thread, looks up the named button's action and performs it with a null event, then
 * forgets the dialog. getValue throws when no button has that name.
 */
private fun DialogWrapper.press(button: String) = SwingUtilities.invokeAndWait {
  buttonActions.getValue(button).actionPerformed(null)
  dialog = null
}

/**
 * Works only for the profiling configurations editor dialog; any other dialog throws
 * ClassCastException.
 */
private fun DialogWrapper.contentPanel(): Component =
  (this as com.jetbrains.dotProfiler.actions.profile.ProfilingConfigurationsEditorDialog).list

/**
 * Depth-first, pre-order list of root and all its descendants, root first.
 */
private fun components(root: Component): List<Component> =
  listOf(root) + ((root as? Container)?.components?.flatMap { components(it) } ?: emptyList())

/**
 * Buttons in the same depth-first order, which is the numbering `press` uses.
 */
private fun buttons(root: Component) = components(root).filterIsInstance<AbstractButton>()

/** What a window shows: its texts, buttons and list entries. */
private fun describe(root: Component): List<String> = components(root).mapNotNull { component ->
  when (component) {
    is AbstractButton -> "button ${buttons(root).indexOf(component)}: ${component.text}"
    is SimpleColoredComponent, is JLabel -> (component as JLabel).text?.takeIf { it.isNotEmpty() }?.let { "text: $it" }
    is JList<*> -> (0 until component.model.size).joinToString(" | ", "list: ") { "$it ${(component.model.getElementAt(it) as? ConfigurationView)?.name}" }
    else -> null
  }
}
