package modifierlocal;

/** Identifies a kind of node for ancestor lookups; compared by identity. */
public final class ModifierLocalKey {
}
