package com.callerix.gravitywell.feature.settings

import android.net.Uri
import com.callerix.gravitywell.core.settings.EndpointConfig
import com.callerix.gravitywell.core.settings.EndpointSlot

/** The settings screen's callbacks. */
internal data class SettingsActions(
  val onEditConfig: (EndpointSlot, (EndpointConfig) -> EndpointConfig) -> Unit,
  val onEditKeyDraft: (EndpointSlot, String) -> Unit,
  val onSaveAndTest: (EndpointSlot) -> Unit,
  val onClearKey: (EndpointSlot) -> Unit,
  val onCancelTest: () -> Unit,
  val onSendHello: (EndpointSlot) -> Unit,
  val onStopHello: () -> Unit,
  val onPickModel: (EndpointSlot, String) -> Unit,
  val onSeparate: (Boolean) -> Unit,
  val onExport: (Uri) -> Unit,
  val onImport: (Uri) -> Unit,
  val onUndoImport: () -> Unit,
  val onDismissTransfer: () -> Unit,
)
