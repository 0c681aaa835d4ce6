/*
 * Draws the knowledge base from state held by the caller: the query text, a status message, the
 * loaded list and the opened article. Typing writes only query. Tapping a row loads that article
 * in a coroutine and stores it in opened, or stores an error in message. data is only read here
 * and is never written. Each row shows the title with a draft mark, plus a subtitle built from the
 * category label and the summary.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.ApiCrm
import online.solnevel.specialist.net.KbArticle
import online.solnevel.specialist.net.KbList

/** Knowledge base content: search field, status message and the article list; tapping a row loads the article. */
@Composable fun KnowledgeScreenContent(pad: PaddingValues, scope: CoroutineScope, query: MutableState<String>, message: MutableState<String>, data: MutableState<KbList?>, opened: MutableState<KbArticle?>) {
    // pad is applied to the column so the Scaffold's bars do not cover the search field.
    Column(Modifier.fillMaxSize().padding(pad)) {
        OutlinedTextField(query.value, { query.value = it }, modifier = Modifier.fillMaxWidth().padding(Spacing.lg), singleLine = true, placeholder = { Text("Найти: сёд, ВБ, орторексия, корсет…") }, shape = pill)
        // Any non-blank message, including a load error, is shown in GreenDark under the field.
        if (message.value.isNotBlank()) Text(message.value, color = GreenDark, modifier = Modifier.padding(horizontal = Spacing.lg))
        val list = data.value
        // A null list means it has not loaded yet, so a skeleton is shown. A loaded but empty list
        // shows the empty state instead.
        if (list == null) SkeletonList() else {
            // Maps category codes to labels. If two categories share a code, the later one wins.
            val cats = list.categories.associate { it.code to it.label }
            // The 96 dp bottom padding leaves extra space after the last row.
            LazyColumn(contentPadding = PaddingValues(Spacing.lg, 0.dp, Spacing.lg, 96.dp)) {
                // The empty state is a separate list item placed before the empty items call, so
                // it sits in the same scrolling list.
                if (list.items.isEmpty()) item { EmptyState("База знаний пуста", "Добавьте статью.") }
                items(list.items) { a ->
                    val title = a.title + if (a.is_published == 0) " (черновик)" else ""
                    // An unknown category code is shown as-is. Blank parts are dropped, so the " ·
                    // " separator only appears between two non-blank parts.
                    val sub = listOf(cats[a.category] ?: a.category, a.summary).filter { it.isNotBlank() }.joinToString(" · ")
                    // A load failure sets opened to null, closing the open article, and shows its
                    // message. Each tap starts its own coroutine, so the last load to finish wins.
                    HubRow("📘", title, sub) { scope.launch { opened.value = runCatching { ApiCrm.kbArticle(a.id) }.onFailure { message.value = it.message ?: "Ошибка" }.getOrNull() } }
                    // Puts a gap under every card, including the last one.
                    Spacer(Modifier.height(Spacing.sm))
                }
            }
        }
    }
}
