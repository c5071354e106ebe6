// Stand-in for the kernel host's request: an identifier with named arguments.
package org.dorvitor.layer0.nkf;

public interface INKFRequest {
    String getIdentifier();

    String getArgumentValue(String aName);

    void setRepresentationClass(Class<?> aClass);

    Class<?> getRepresentationClass();
}
