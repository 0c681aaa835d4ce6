/*
 * Shows the body of the recommend sheet, driven by the RecommendOptions held in recommendOpts.
 * While that value is null, a spinner is shown. When neither the doctor nor the trainer flag is
 * true, a "not available" message is shown. Otherwise, an explanation and one button for each true
 * flag are shown. Both buttons share recommendBusy and hand the client, snackbar, busy flag and
 * recommendTarget to recommendDoctor or recommendTrainer.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.specialist.net.ClientRow
import online.solnevel.specialist.net.RecommendOptions

/** Содержимое шита рекомендации: лоадер, сообщение о недоступности или кнопки рекомендации врача и тренера. */
@Composable
internal fun ClientsScreenRecommendContent(
    recommendOpts: MutableState<RecommendOptions?>,
    scope: CoroutineScope,
    client: ClientRow,
    recommendBusy: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    recommendTarget: MutableState<ClientRow?>,
) {
    when {
        // A null value is treated as "options still loading", so a spinner is shown instead of any
        // buttons.
        recommendOpts.value == null ->
            Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        // Comparing with "!= true" counts a null flag as false. For example, doctor=false and
        // trainer=null still lead to this message.
        recommendOpts.value?.trainer != true && recommendOpts.value?.doctor != true -> Text(
            "Клиенту уже доступны обе услуги, либо рекомендация недавно отправлена — попробуйте позже.",
        )
        else -> Column {
            Text(
                "Клиент получит персональный промокод −15% и уведомление от вашего имени.",
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each button appears only when its own flag is exactly true, so the row can hold
                // zero, one or both buttons.
                if (recommendOpts.value?.doctor == true) {
                    // recommendBusy is set in onClick before the coroutine launches, so both
                    // buttons disable on the next recomposition and a second tap cannot start
                    // another request.
                    Button(
                        enabled = !recommendBusy.value,
                        onClick = {
                            recommendBusy.value = true
                            scope.launch {
                                // The same scope that runs the launch is also passed on to
                                // recommendDoctor.
                                recommendDoctor(client, scope, snackbar, recommendBusy, recommendTarget)
                            }
                        },
                    ) {
                        Text("Рекомендовать врача")
                    }
                }
                if (recommendOpts.value?.trainer == true) {
                    Button(
                        enabled = !recommendBusy.value,
                        onClick = {
                            recommendBusy.value = true
                            scope.launch {
                                recommendTrainer(client, scope, snackbar, recommendBusy, recommendTarget)
                            }
                        },
                    ) {
                        Text("Рекомендовать тренера")
                    }
                }
            }
        }
    }
}
