/*
 * Model for configuration list popups. Each entry carries its text, an optional icon and the
 * callback for when it is chosen. Configuration entries take their configuration's name and
 * profile icon; the edit entry has a bundle text and no icon. Choosing any entry runs its callback
 * and closes the popup as a final choice.
 */
package com.jetbrains.dotProfiler.actions.attach

import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.BaseListPopupStep
import com.intellij.openapi.ui.popup.PopupStep
import com.jetbrains.dotProfiler.configurations.profileConfigIcon
import com.jetbrains.dotTrace.DotTraceBundle
import com.jetbrains.rider.model.ConfigurationView
import javax.swing.Icon

/** An entry of a configurations popup and what choosing it does. */
sealed class ConfigurationsStepEntry(val text: String, val icon: Icon?, val onChosen: () -> Unit)

class ConfigurationEntry(val project: Project, val configuration: ConfigurationView, onChosen: () -> Unit) :
  ConfigurationsStepEntry(configuration.name, configuration.profileConfigIcon, onChosen)

class EditConfigurations(onChosen: () -> Unit) : ConfigurationsStepEntry(DotTraceBundle.message("popup.edit.configurations"), null, onChosen)

class ConfigurationsStep(title: String, entries: List<ConfigurationsStepEntry>) : BaseListPopupStep<ConfigurationsStepEntry>(title, entries) {
  override fun getTextFor(value: ConfigurationsStepEntry) = value.text

  override fun getIconFor(value: ConfigurationsStepEntry) = value.icon

  /**
   * The callback runs before FINAL_CHOICE is returned, whatever finalChoice says.
   */
  override fun onChosen(selectedValue: ConfigurationsStepEntry, finalChoice: Boolean): PopupStep<*>? {
    selectedValue.onChosen()
    return PopupStep.FINAL_CHOICE
  }
}

/**
 * The shared presentation whose text labels the editor dialog's profile button.
 */
val profileButtonPresentation = Presentation(DotTraceBundle.message("dialog.profile.button"))
