package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState
import online.solnevel.specialist.net.Api
import online.solnevel.specialist.net.ChatTemplate

// Failures of the add request are ignored; the list is reloaded either way.
internal suspend fun addChatTemplateAndReload(
    text: String,
    templates: MutableState<List<ChatTemplate>>,
) {
    // runCatching swallows any exception from the add, so the reload below still runs.
    runCatching { Api.addChatTemplate(text) }
    reloadChatTemplates(templates)
}
