/*
 * Shows an article's full body text inside a lazy list item, after a 6 dp gap.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.solnevel.specialist.net.KbArticle

@Composable
internal fun LazyItemScope.KnowledgeArticleBody(article: KbArticle) {
    // No container wraps these two, so the caller's layout decides how they are arranged.
    Spacer(Modifier.height(6.dp)); Text(article.body)
}
