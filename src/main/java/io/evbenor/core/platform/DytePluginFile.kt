/*
 * Pairs an activity result code with the intent it returned, if any.
 */
package io.evbenor.core.platform

import android.content.Intent

public data class DytePluginFile(
  val resultCode: Int,
  public val data: Intent? = null
);
