package app.scroll

/** What brings a child's rect into view: the nearest [BringIntoViewModifierNode] above it, else the host view. */
typealias BringIntoViewParent = BringIntoViewSpec

/** The rect a request targets (see [BringIntoViewModifierNode.computeTargetRect]). */
typealias ChildRectProvider = request.RectRequest

/** The parent used when no ancestor brings rects into view: the Android view that hosts [node]. */
fun DefaultBringIntoViewParent(node: node.LayoutNode): BringIntoViewParent = ViewBringIntoViewRequester(node)

/** Suspends until this parent has brought the rect from [rectProvider], given in [coordinates], into view. */
suspend fun BringIntoViewParent.bringChildIntoView(coordinates: node.LayoutCoordinates, rectProvider: () -> Any?) {
    bringIntoView(coordinates, rectProvider)
}
