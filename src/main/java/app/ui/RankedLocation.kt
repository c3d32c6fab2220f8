package app.ui

/** A location candidate with its rank inputs; a lower tier, then a lower score, then list order wins. */
data class RankedLocation(val id: String, val order: Int, val tier: Int, val score: Int)
