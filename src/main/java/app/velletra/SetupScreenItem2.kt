package app.velletra

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SetupScreenItem2 constructor(
    private val page: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TextButton(
            onClick = { page.value = null }
        ) {
            Text(text = "Back")
        }
    }
}
