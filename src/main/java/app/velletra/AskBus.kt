package app.velletra

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Cross-component wiring: lets any screen hand a prefilled question to Maya.
 * ask() stores the question in `pending` and invokes `openMaya` if one is registered.
 */
object AskBus {
    /**
     * Plain var, not Compose state, so changing it triggers no recomposition.
     */
    var openMaya: (() -> Unit)? = null
    var pending by mutableStateOf<String?>(null)
    /**
     * Pending is set before opening, so the opened screen can read it; with no registered opener,
     * the question waits in pending.
     */
    fun ask(q: String) { pending = q; openMaya?.invoke() }
    /** Requested tab index for the bottom nav. */
    var tabRequest by mutableStateOf<Int?>(null)
    /** Request to open the cash-spend sheet. */
    var cashRequest by mutableStateOf(false)
    var locked by mutableStateOf(false)
    var showTag by mutableStateOf(false)
    /** Name of a page opened over the tab layout. */
    var page by mutableStateOf<String?>(null)
    /** Selected header view inside Maya. */
    var mayaView by mutableStateOf<Int?>(null)
}
