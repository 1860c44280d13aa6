/*
 * A selection dialog for profiling configurations. Its list comes from the backend host according
 * to the profiling action: the OS-and-runtime list for Profile, the unit-test list, or the memory
 * attach list. A given executor type narrows the list to that type, and entries show their names.
 * OK passes the selection to onOk and Cancel calls onCancel. An optional left-side button passes
 * the selection to its own callback, and each of these closes the dialog before calling back.
 */
package com.jetbrains.dotProfiler.actions.profile

import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.dotProfiler.configurations.LastUsedAttachConfiguration
import com.jetbrains.dotProfiler.getActiveConfiguration
import com.jetbrains.dotProfiler.getAllConfigurations
import com.jetbrains.dotTrace.DotTraceBundle
import com.jetbrains.rd.ui.bedsl.extensions.valueOrEmpty
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.ProfilingAction
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.JScrollPane

/** The dialog's button that profiles with the selected configuration. */
class ProfileButton(val presentation: Presentation, val onProfile: (ConfigurationView) -> Unit)

/** Lists the configurations of [profilingAction] for [osAndRuntime]: OK selects one, the profile button profiles with it. */
fun showProfilingConfigurationsEditorDialog(
  project: Project,
  profilingAction: ProfilingAction,
  osAndRuntime: OsAndRuntime,
  selectedId: ConfigurationId?,
  onOk: (ConfigurationView) -> Unit,
  onCancel: () -> Unit,
  profileButton: ProfileButton?,
  executorFilter: ExecutorType?,
) = ProfilingConfigurationsEditorDialog(project, profilingAction, osAndRuntime, selectedId, onOk, onCancel, profileButton, executorFilter).show()

/**
 * The constructor builds the list and calls init, so show can be called right after construction.
 */
class ProfilingConfigurationsEditorDialog(
  project: Project,
  profilingAction: ProfilingAction,
  osAndRuntime: OsAndRuntime,
  selectedId: ConfigurationId?,
  private val onOk: (ConfigurationView) -> Unit,
  private val onCancel: () -> Unit,
  private val profileButton: ProfileButton?,
  executorFilter: ExecutorType?,
) : DialogWrapper(project) {
  private val host = project.solution.dotProfilingConfigurationsHost

  /**
   * A null filter keeps everything; filter Memory over [Perf A, Mem B] leaves [Mem B]. A missing
   * list for the pair or an unset property gives an empty list.
   */
  val configurations: List<ConfigurationView> = when (profilingAction) {
    ProfilingAction.Profile -> host.getAllConfigurations(osAndRuntime).orEmpty()
    ProfilingAction.UnitTests -> host.allProfileTestsConfigurations.valueOrEmpty()
    ProfilingAction.Attach -> host.allMemoryAttachConfigurations.valueOrEmpty()
  }.filter { executorFilter == null || it.executorType == executorFilter }

  val list = JList(configurations.toTypedArray()).apply {
    cellRenderer = object : DefaultListCellRenderer() {
      // Renders the configuration's name as the cell text; every element is a ConfigurationView,
      // so the cast holds.
      override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean) =
        super.getListCellRendererComponent(list, (value as ConfigurationView).name, index, isSelected, cellHasFocus)
    }
    // An explicit selectedId wins. Otherwise the action's own active choice is used: the pair's
    // active id, the active unit-test configuration, or the last used attach configuration.
    val active = selectedId ?: when (profilingAction) {
      ProfilingAction.Profile -> host.getActiveConfiguration(osAndRuntime)
      ProfilingAction.UnitTests -> host.activeProfileTestsConfiguration.value
      ProfilingAction.Attach -> LastUsedAttachConfiguration.getInstance(project).selectedConfiguration?.id
    }
    // The index of the first configuration with that id; when none matches, -1 is raised to 0, so
    // the first entry is preselected.
    selectedIndex = configurations.indexOfFirst { it.id == active }.coerceAtLeast(0)
  }

  init {
    title = DotTraceBundle.message("dialog.configurations.title")
    // This init block comes after list is declared, and DialogWrapper.init builds the center panel
    // from list. Moving the block above the list's declaration would hand createCenterPanel a list
    // that is not yet set.
    init()
  }

  override fun createCenterPanel() = JScrollPane(list)

  override fun createLeftSideActions(): Array<Action> {
    // Without a profile button the dialog has no left-side actions.
    val button = profileButton ?: return emptyArray()
    return arrayOf(object : AbstractAction(button.presentation.text) {
      override fun actionPerformed(e: ActionEvent?) {
        // With nothing selected, the click is ignored and the dialog stays open.
        val selected = list.selectedValue ?: return
        close()
        button.onProfile(selected)
      }
    })
  }

  override fun doOKAction() {
    // With nothing selected, OK behaves as Cancel, so onCancel runs instead of onOk.
    val selected = list.selectedValue ?: return doCancelAction()
    close()
    onOk(selected)
  }

  /**
   * Reached from the Cancel button and from OK with an empty selection; closes first, then calls
   * onCancel.
   */
  override fun doCancelAction() {
    close()
    onCancel()
  }
}
