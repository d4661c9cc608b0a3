package layout;

/** The coordinates a node has been placed at. */
public interface Placement {
}
