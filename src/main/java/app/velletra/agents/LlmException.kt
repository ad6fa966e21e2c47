package app.velletra.agents

/** A model call failed. The message is meant to be shown, so keep it plain. */
class LlmException(message: String) : Exception(message)
