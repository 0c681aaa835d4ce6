/*
 * Callable that writes the tapped photo string into openPhoto, so anything reading that state
 * recomposes with it.
 */
package online.solnevel.specialist.ui

import androidx.compose.runtime.MutableState

/** Сохраняет фото, выбранное тапом на пузырь, в состояние openPhoto. */
internal class OpenPhotoSetter(private val openPhoto: MutableState<String?>) : (String) -> Unit {
    override fun invoke(photo: String) {
        openPhoto.value = photo
    }
}
