// Stand-in for the kernel host's request context, as the transport uses it.
package org.dorvitor.layer0.nkf;

import org.dorvitor.layer0.kernel.Kernel;

public interface INKFRequestContext {
    void logFormatted(int aLevel, String aMessageId, Object[] aParams);

    void logRaw(int aLevel, String aText);

    <T> INKFResponseReadOnly<T> sourceForResponse(String aIdentifier, Class<T> aClass) throws Exception;

    Kernel getKernelContext();

    Object issueRequest(INKFRequest aRequest) throws Exception;

    void sink(String aUri, Object aRepresentation) throws Exception;
}
