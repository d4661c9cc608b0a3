package f2

/** The rect of a bring-into-view request. */
typealias k_2 = request.RectRequest
