/*
 * Maps a tab index to its screen. The screens request permissions through the shared launcher and
 * switch tabs by writing the shared tab state.
 */
package app.velletra

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class AppTabContent(
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val smsOk: MutableState<Boolean>,
    private val tab: MutableIntState
) {
    @Composable
    operator fun invoke(page: Int) = when (page) {
        0 -> HomeScreen(smsOk.value, { askPermissions(launcher) }, { AskBus.showTag = true }) { tab.intValue = 1 }
        1 -> CardsScreen()
        // Chat's callback moves to tab 4, which falls to the else branch and shows SetupScreen.
        2 -> ChatScreen { tab.intValue = 4 }
        3 -> InsightsScreen()
        else -> SetupScreen(smsOk.value) { askPermissions(launcher) }
    }
}
