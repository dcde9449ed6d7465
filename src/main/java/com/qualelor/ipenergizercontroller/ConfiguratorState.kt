/*
 * Lists the stages the configurator can be in.
 */
package com.qualelor.ipenergizercontroller

enum class ConfiguratorState(private val label: String) {

  NOT_RUNNING("NOT_RUNNING"),

  RUNNING("RUNNING"),

  SENT_CONFIGURATION("SENT_CONFIGURATION"),

  GETTING_ADDITIONAL_INFO("GETTING_ADDITIONAL_INFO"),
  ;

  /**
   * Each constant's label equals its own name, so this prints the same text as the default enum
   * toString.
   */
  override fun toString(): String {
    return this.label
  }
}
