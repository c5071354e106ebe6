// Stand-in for the kernel host's request builder: a <request> element's <identifier> and <argument>s.
package org.dorvitor.layer0.util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RequestBuilder {
    private String mIdentifier;
    private Map<String, String> mArguments = new HashMap<>();

    public RequestBuilder(Node aRequest, Logger aLogger) {
        for (Node n = aRequest.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("identifier")) {
                mIdentifier = n.getTextContent().trim();
            } else if (n.getNodeName().equals("argument")) {
                mArguments.put(((Element) n).getAttribute("name"), n.getTextContent().trim());
            }
        }
    }

    public INKFRequest buildRequest(INKFRequestContext aContext, Arguments aArguments, ClassLoader aClassLoader) {
        Request request = new Request();
        request.mIdentifier = mIdentifier;
        for (Map.Entry<String, String> e : mArguments.entrySet()) {
            request.mArguments.put(e.getKey(), aArguments.mValues.getOrDefault(e.getValue(), e.getValue()));
        }
        return request;
    }

    public static class Arguments {
        private Map<String, String> mValues = new HashMap<>();

        public void addArgument(String aName, String aValue) {
            mValues.put(aName, aValue);
        }
    }

    private static class Request implements INKFRequest {
        private String mIdentifier;
        private Map<String, String> mArguments = new HashMap<>();
        private Class<?> mRepresentationClass = Object.class;

        public String getIdentifier() {
            return mIdentifier;
        }

        public String getArgumentValue(String aName) {
            return mArguments.get(aName);
        }

        public void setRepresentationClass(Class<?> aClass) {
            mRepresentationClass = aClass;
        }

        public Class<?> getRepresentationClass() {
            return mRepresentationClass;
        }
    }
}
