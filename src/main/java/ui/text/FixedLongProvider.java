/*
 * Returns the long given to the constructor from every call to a().
 */
package ui.text;

public final class FixedLongProvider implements z.m_2 {
    public final long value;

    public FixedLongProvider(long value) {
        this.value = value;
    }

    @Override
    public final long a() {
        return this.value;
    }
}
