// Stand-in for the kernel host: the transport's request context, kernel context and kernel in one.
package org.dorvitor.layer0.kernel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;

public class Kernel implements INKFRequestContext {
    private File mConfig;
    private Map<String, Endpoint> mEndpoints = new HashMap<>();
    private ResourceBundle mMessages = ResourceBundle.getBundle("messages");
    private Logger mLogger = Logger.getAnonymousLogger();

    public interface Endpoint {
        Object source(INKFRequest aRequest) throws Exception;
    }

    public Kernel(File aConfig) {
        mConfig = aConfig;
        // Its own handler, so that what a shutdown hook logs is not lost to the log manager's reset.
        mLogger.setUseParentHandlers(false);
        mLogger.addHandler(new ConsoleHandler());
    }

    public void register(String aIdentifier, Endpoint aEndpoint) {
        mEndpoints.put(aIdentifier, aEndpoint);
    }

    public void logFormatted(int aLevel, String aMessageId, Object[] aParams) {
        logRaw(aLevel, MessageFormat.format(mMessages.getString(aMessageId), aParams));
    }

    public void logRaw(int aLevel, String aText) {
        mLogger.log(aLevel == 1 ? Level.WARNING : Level.INFO, aText);
    }

    // param:config is the config file parsed; its response expires once the file changes.
    public <T> INKFResponseReadOnly<T> sourceForResponse(String aIdentifier, Class<T> aClass) throws Exception {
        if (!aIdentifier.equals("param:config")) {
            throw new Exception("Nothing resolves " + aIdentifier);
        }
        long modified = mConfig.lastModified();
        T config = aClass.cast(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mConfig));
        return new INKFResponseReadOnly<T>() {
            public T getRepresentation() {
                return config;
            }

            public boolean isExpired() {
                return mConfig.lastModified() != modified;
            }
        };
    }

    public Kernel getKernelContext() {
        return this;
    }

    public Kernel getKernel() {
        return this;
    }

    public Logger getLogger() {
        return mLogger;
    }

    public Object issueRequest(INKFRequest aRequest) throws Exception {
        Endpoint endpoint = mEndpoints.get(aRequest.getIdentifier());
        if (endpoint == null) {
            throw new Exception("No endpoint resolves " + aRequest.getIdentifier());
        }
        return aRequest.getRepresentationClass().cast(endpoint.source(aRequest));
    }

    public void sink(String aUri, Object aRepresentation) throws Exception {
        try (OutputStream out = new FileOutputStream(new File(URI.create(aUri)))) {
            ((IBinaryStreamRepresentation) aRepresentation).write(out);
        }
    }
}
