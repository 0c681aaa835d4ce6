/*
 * Shows an article's summary line in semibold inside a lazy list item.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import online.solnevel.specialist.net.KbArticle

@Composable
internal fun LazyItemScope.KnowledgeArticleSummary(article: KbArticle) {
    // Only the font weight is overridden; other styling is inherited.
    Text(article.summary, fontWeight = FontWeight.SemiBold)
}
