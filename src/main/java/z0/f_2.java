package z0;

/** Text with its (here unused) styles. */
public final class f_2 {
    public final String text;

    public f_2(String text, Object spanStyles, int defaults) {
        this.text = text;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof f_2 && text.equals(((f_2) other).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }
}
