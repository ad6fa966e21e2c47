package app.velletra

/** Callbacks to take or pick a bill image, and whether a capture is in progress. */
class BillCamera(val take: () -> Unit, val pick: () -> Unit, val busy: Boolean)
