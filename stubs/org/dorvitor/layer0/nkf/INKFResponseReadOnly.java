// Stand-in for the kernel host's response: a representation that expires when its source changes.
package org.dorvitor.layer0.nkf;

public interface INKFResponseReadOnly<T> {
    T getRepresentation();

    boolean isExpired();
}
