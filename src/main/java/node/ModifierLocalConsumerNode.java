/*
 * f_2.i compares getKey by identity when it searches ancestors.
 */
package node;

/** A node that ancestor lookups can find by its key. */
public interface ModifierLocalConsumerNode {
    Object getKey();
}
