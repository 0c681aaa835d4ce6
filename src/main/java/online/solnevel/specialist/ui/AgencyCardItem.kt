package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// List item with the agency card; confirming it marks the agency step as done.
internal class AgencyCardItem(private val agencyDone: MutableState<Boolean>) {
    @Composable
    operator fun invoke(listItem: LazyItemScope) {
        // Only ever sets the flag to true, so confirming again changes nothing; writing the state
        // recomposes whatever reads agencyDone.
        AgencyCard(onAccepted = { agencyDone.value = true })
        Spacer(Modifier.height(12.dp))
    }
}
