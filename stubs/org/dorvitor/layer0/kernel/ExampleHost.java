// Stand-in for the host that loads the transport: serves active:upper and runs the config file given.
package org.dorvitor.layer0.kernel;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dorvitor.intray.transport.IntrayTransport;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;

public class ExampleHost {
    public static void main(String[] aArgs) throws Exception {
        Kernel kernel = new Kernel(new File(aArgs[0]));
        kernel.register("active:upper", aRequest -> {
            String text = Files.readString(Path.of(URI.create(aRequest.getArgumentValue("operand"))));
            return (IBinaryStreamRepresentation) aOut -> aOut.write(text.toUpperCase().getBytes());
        });
        IntrayTransport transport = new IntrayTransport();
        transport.commission(kernel);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                transport.decommission();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
    }
}
