package com.jetbrains.dotProfiler.license

import com.intellij.ui.LicensingFacade

/** Asks the IDE's licensing about a product's licence. */
object CommonCheckLicense {
  /** Whether the product is licensed; null while the IDE's licensing is not available. */
  fun isLicensed(productCode: String): Boolean? {
    val facade = LicensingFacade.getInstance() ?: return null
    return facade.getConfirmationStamp(productCode) != null
  }

  fun requestLicense(productCode: String, message: String?) {
    LicensingFacade.getInstance()?.requestLicense(productCode, message)
  }
}
