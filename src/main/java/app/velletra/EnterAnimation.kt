package app.velletra

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

import kotlinx.coroutines.delay

// Staggers the entry by 70 ms per index, then springs the value to 1.
suspend fun enterAnimation(index: Int, animatable: Animatable<Float, AnimationVector1D>) {
    // Index 3 waits 210 ms; index 0 or a negative index starts at once.
    delay(index * 70L)
    animatable.animateTo(1f, spring(dampingRatio = 0.85f, stiffness = 200f))
}
