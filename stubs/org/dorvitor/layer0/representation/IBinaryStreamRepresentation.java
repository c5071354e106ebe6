// Stand-in for the kernel host's binary representation: bytes written to a stream.
package org.dorvitor.layer0.representation;

import java.io.IOException;
import java.io.OutputStream;

public interface IBinaryStreamRepresentation {
    void write(OutputStream aStream) throws IOException;
}
