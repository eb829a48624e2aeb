package com.callerix.gravitywell.feature.settings

import com.callerix.gravitywell.core.prompt.PromptBudgetRow
import com.callerix.gravitywell.core.settings.AppSettings
import com.callerix.gravitywell.core.settings.EndpointSlot

/**
 * Every field has a default, so SettingsUiState() is a complete starting state; a slot absent from
 * keyDrafts reads as an empty draft through keyDraftOf.
 */
data class SettingsUiState(
  val settings: AppSettings = AppSettings(),
  val keyDrafts: Map<EndpointSlot, String> = emptyMap(),
  val savedKeys: Set<EndpointSlot> = emptySet(),
  val testing: EndpointSlot? = null,
  val testOutcome: TestOutcome? = null,
  val hello: HelloState = HelloState(),
  val transfer: TransferState = TransferState(),
  val budget: List<PromptBudgetRow> = emptyList(),
) {
  /** A slot's key draft, or an empty string when it has none. */
  fun keyDraftOf(slot: EndpointSlot): String = keyDrafts[slot].orEmpty()

  /** Whether [slot] has a saved key. */
  fun hasSavedKey(slot: EndpointSlot): Boolean = slot in savedKeys
}
