/*
 * Creates a chat group from the title and selected ids, then reports the result through the
 * callbacks and state holders.
 */
package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ChatGroup

/**
 * tick and onCreated run only after a successful call; a null exception message falls back to
 * fixed text, and busy is cleared on every outcome.
 */
suspend fun createGroup(selected: SnapshotStateList<Int>, tick: () -> Unit, onCreated: (ChatGroup) -> Unit, title: MutableState<String>, error: MutableState<String>, busy: MutableState<Boolean>) { try { val g = Api.createGroup(title.value.trim(), selected.toList()); tick(); onCreated(g) } catch (e: Exception) { error.value = e.message ?: "Не удалось создать группу" } finally { busy.value = false } }
