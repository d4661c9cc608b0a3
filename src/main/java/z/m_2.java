package z;

/** Supplies a position, an offset packed into a long. */
public interface m_2 {
    long a();
}
