package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

/** Asks whether the pairing code has been approved. */
@Serializable
data class PairPollRequest(val code: String, val pollToken: String)
