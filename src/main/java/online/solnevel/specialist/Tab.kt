package online.solnevel.specialist

import androidx.compose.runtime.Composable

/** Вкладка: маршрут, подпись и иконка. */
internal data class Tab(val route: String, val label: String, val icon: @Composable () -> Unit)
