// Stand-in for the IDE's licensing: there is no licence server here, so it always refuses.
package com.intellij.ui

class LicensingFacade private constructor() {
  /** The confirmation stamp of a product's licence: none, as nothing is licensed here. */
  fun getConfirmationStamp(productCode: String): String? = null

  /** Asks for a licence; the request is refused. */
  fun requestLicense(productCode: String, message: String?): Boolean {
    System.err.println("Licensing: no licence can be had here; the request is refused")
    return false
  }

  companion object {
    private val instance = LicensingFacade()
    fun getInstance(): LicensingFacade? = instance
  }
}
