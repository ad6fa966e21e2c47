package app.velletra

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/** Vertical scrolling with a scroll state remembered inside the modifier. */
fun Modifier.verticalScrollCompat(): Modifier =
    composed { verticalScroll(rememberScrollState()) }
