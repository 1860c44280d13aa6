/*
 * Shows a filter button driven by an EnumFilterButton model. It mirrors the model's applied value
 * as shortened text plus a selected flag, and sends clicks and resets back as OnClick events.
 * Subscriptions bound to the lifetime keep the text, visibility and tooltip in sync.
 */
package com.jetbrains.dotTrace.views.filters

import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.ui.FilterComponent
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.asNullable
import com.jetbrains.rd.util.reactive.compose
import com.jetbrains.rider.model.EnumFilterButton
import com.jetbrains.rider.model.OnClick
import com.jetbrains.rider.services.popups.RiderPopupModelHost

class FilterPopupComponent(
    private val lifetime: Lifetime,
    private val viewModel: EnumFilterButton
) : FilterComponent({ viewModel.name }) {

  companion object {
    const val MAX_VALUE_LENGTH = 30
  }

  private var value = ""

  private var isValueSelected = false

  // An unselected value displays as empty text, the same as getEmptyFilterValue.
  public override fun getCurrentText(): String = if (isValueSelected) value else ""

  public override fun getEmptyFilterValue(): String = ""

  override fun isValueSelected(): Boolean = isValueSelected

  init {
    viewModel.appliedValue
        .advise(lifetime) {
          // Text longer than MAX_VALUE_LENGTH is shortened with an ellipsis, so the full text
          // survives only in the tooltip below.
          value = StringUtil.shortenTextWithEllipsis(it.text, MAX_VALUE_LENGTH, 0, true)
          isValueSelected = it.isBold
          // hide this component unless the popup model shows a popup or a value is selected
          isVisible = viewModel.showsPopup || isValueSelected
        }

    viewModel.appliedValue
        .asNullable()
        .compose(viewModel.tooltip) { value, tooltip ->
          if ((value?.text?.length ?: 0) > MAX_VALUE_LENGTH) value!!.text
          else tooltip
        }
        .advise(lifetime) { UIUtil.setTooltipRecursively(this, it) }

    // The counter keeps anchor ids distinct across clicks: a hash of 123 gives "1230", then
    // "1231".
    var anchorCount = 0
    setShowPopupAction {
      if (isEnabled && viewModel.showsPopup) {
        val popupHost = RiderPopupModelHost.getInstance(viewModel.projectId.toProject())
        // unique anchor id shared by the registered component and the click event
        val anchorId = "${hashCode()}" + anchorCount++
        popupHost.registerAnchorComponent(anchorId, this)
        // The component is registered under the id before the click is fired, so the host can find
        // it.
        viewModel.onClick.fire(OnClick(anchorId))
      }
    }
  }

  override fun installChangeListener(onChange: Runnable) {
    viewModel.appliedValue.advise(lifetime) { onChange.run() }
  }

  protected override fun createResetAction(): Runnable {
    // A reset is a click with no anchor id.
    return Runnable { viewModel.onClick.fire(OnClick(null)) }
  }
}
