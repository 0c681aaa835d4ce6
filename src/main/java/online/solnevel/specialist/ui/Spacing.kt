package online.solnevel.specialist.ui

import androidx.compose.ui.unit.dp

// Spacing scale shared by paddings and gaps.
object Spacing {
    /**
     * The scale runs 4, 8, 12, 16, 24, 32 dp.
     */
    val xs = 4.dp; val sm = 8.dp; val md = 12.dp
    val lg = 16.dp; val xl = 24.dp; val xxl = 32.dp
}
