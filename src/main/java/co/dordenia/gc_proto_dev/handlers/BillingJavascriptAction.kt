package co.dordenia.gc_proto_dev.handlers

/**
 * Billing Javascript actions.
 */
enum class BillingJavascriptAction {
  /**
   * The sole constant, so every value of this type is unknown.
   */
  unknown,
}
