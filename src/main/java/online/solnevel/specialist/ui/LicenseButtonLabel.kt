/*
 * Renders the label for the license upload button, showing the replace wording when info.extract
 * is true and the first-upload wording otherwise.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import online.solnevel.specialist.net.LicenseInfo

@Composable
fun RowScope.LicenseButtonLabel(info: LicenseInfo) {
    Text(
        if (info.extract) {
            "Заменить выписку из реестра"
        } else {
            "Загрузить выписку из реестра (PDF или фото)"
        }
    )
}
