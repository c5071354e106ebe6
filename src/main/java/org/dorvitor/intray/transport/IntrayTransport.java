/*
 * Watches an input directory on a background thread and turns each eligible file into a request
 * built from the param:config XML. The binary result is written into an output directory, and then
 * the input file is deleted. The transport creates the worker after commissioning and stops it
 * before decommissioning; the configuration is reloaded whenever the cached response expires.
 * Files are taken oldest first and filtered by a regex rule if one is set, otherwise by extension.
 * Output names come from the regex rewrite, or from the input name with its extension swapped.
 */
package org.dorvitor.intray.transport;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Comparator;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.util.RegexRewriterRule;
import org.dorvitor.layer0.util.RequestBuilder;
import org.dorvitor.layer0.util.XMLReadable;
import org.dorvitor.module.standard.endpoint.StandardTransportImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class IntrayTransport extends StandardTransportImpl {
    private IntrayProcessor mProc;

    protected void postCommission(INKFRequestContext context) throws Exception {
        // The processor configures itself and starts its own thread in its constructor; if
        // configuration throws, no thread is started and mRunning is left false.
        mProc = new IntrayProcessor(context, this);
    }

    protected void preDecommission(INKFRequestContext context) throws Exception {
        // Terminates only a started worker; a processor whose configuration failed has no thread,
        // so it is left as is.
        if (mProc != null) {
            if (mProc.mRunning) {
                mProc.terminate();
                mProc = null;
            }
        }
    }
    
    private static class IntrayProcessor extends Thread implements Runnable {
        /**
         * Volatile so the polling loop sees the false written by terminate from the
         * decommissioning thread.
         */
        public volatile boolean mRunning = true;
        private Configuration mConfig;
        private IntrayTransport mTransport;
        public IntrayProcessor(INKFRequestContext context, IntrayTransport aTransport) {
            mTransport = aTransport;
            try {
                // Configuration must succeed before start so run never sees a null mConfig.
                mConfig = configure(context);
                context.logFormatted(2, "MSG_INTRAY_START", new Object[] { mConfig.mIntray.toURI().toString() });
                this.start();
            } catch (Exception e) {
                mRunning = false;
                context.logRaw(1, e.toString());
            }
        }
        
        /**
         * Clearing the flag first and then interrupting cuts short the poll sleep. join waits for
         * run to exit, so mConfig is nulled only after the loop stops reading it.
         */
        public void terminate() throws InterruptedException {
            mRunning = false;
            mTransport.getTransportContext().logFormatted(2, "MSG_INTRAY_STOP", new Object[] { mConfig.mIntray.toURI().toString() });
            this.interrupt();
            this.join();
            mConfig = null;
        }

        private Configuration configure(INKFRequestContext context) throws Exception {
        	Configuration cfg = new Configuration();
        	
        	cfg.mConfigurationResponse = context.sourceForResponse("param:config", Document.class);
        	XMLReadable xr = new XMLReadable(cfg.mConfigurationResponse.getRepresentation());
        
        	
            String s = xr.getTrimText("/config/in");
            // File(URI) needs an absolute file: URI, for example file:/data/in/.
            cfg.mIntray = new File(URI.create(s));
            if (!cfg.mIntray.canRead()) {
                throw new Exception("Intray Tranport: " + s + " is not readable by the current user");
            }
            if (!cfg.mIntray.isDirectory()) {
                throw new Exception("Intray Tranport: " + s + " is not a directory");
            }
           
            cfg.mInExt = xr.getTrimText("/config/in/@ext");
            String regex = xr.getTrimText("/config/in/@regex");
            
            if (!cfg.mInExt.equals("") && !regex.equals("")) {
            	context.logRaw(1, "@regex and @ext specified on <in>, @regex takes precedence");
            }
            
            s = xr.getTrimText("/config/out");
            cfg.mOuttray = new File(URI.create(s));
            if (!cfg.mOuttray.canWrite()) {
                throw new Exception("Intray Tranport: " + s + " is not writeable by the current user");
            }
            if (!cfg.mOuttray.isDirectory()) {
                throw new Exception("Intray Tranport: " + s + " is not a directory");
            }
           
            
        
            cfg.mOutExt = xr.getTrimText("/config/out/@ext");
            String rewrite = xr.getTrimText("/config/out/@rewrite");

            if (!cfg.mOutExt.equals("") && !rewrite.equals("")) {
            	context.logRaw(1, "@rewrite and @ext specified on <out>, @rewrite takes precedence");
            }
            
            // The regex on in and the rewrite on out must come as a pair. Either one alone is
            // rejected, so mRegexRule is set only when both are present.
            if (!regex.equals("")) {
            	if (rewrite.equals("")) {
            		context.logRaw(1, "@regex specified but no @rewrite on <out>, please fix this");
            		throw new Exception("Incomplete regex rewrite on out box problem.  @regex specified but need @rewrite on <out>");
            	}
            	cfg.mRegexRule = new RegexRewriterRule(regex, rewrite);
            }
            
            if (regex.equals("") && (!rewrite.equals(""))) {
            	context.logRaw(1, "@rewrite specified but no @regex on <in>, please fix this");
                throw new Exception("@rewrite specified but no @regex on <in>");
            }
            
            s = xr.getTrimText("/config/poll");
            // The period is in seconds; run multiplies it by 1000, so "5" gives a 5000 ms sleep.
            cfg.mPollPeriod = Integer.parseInt(s);
            
            Node req = xr.getFirstNode("/config/request");
            cfg.mBuilder = new RequestBuilder(req, context.getKernelContext().getKernel().getLogger());
            context.logFormatted(2, "MSG_INTRAY_CONFIG_LOADED", new Object[] { cfg.mIntray.toURI().toString() });
            return cfg;
        }

        @Override
        public void run() {

            while (mRunning) {
            	// If reloading fails, the error is logged and the previous configuration stays in
            	// use.
            	if (mConfig.mConfigurationResponse.isExpired()) {
            		try {
            			mConfig = configure(mTransport.getTransportContext());
            		} catch (Exception e) {
            			mTransport.getTransportContext().logRaw(1, e.toString());
            		}
            	}
            	
                File[] infl = mConfig.mIntray.listFiles();
                // listFiles returns null on an I/O error or an unreadable directory; treating that
                // as empty just skips to the sleep.
                if (infl == null) {
                    infl = new File[0];
                }
                // Oldest modification time first; files with equal times compare as equal.
                Arrays.sort(infl, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        if (f1.lastModified() < f2.lastModified()) {
                            return -1;
                        }
                        if (f1.lastModified() > f2.lastModified()) {
                            return 1;
                        }
                        return 0;
                    }
                });
                for (File f : infl) {
                    String furi = f.toURI().toString();
                    String fnameWithExt = f.getName();
                    
                    RequestBuilder.Arguments args = new RequestBuilder.Arguments();
                    // arg:file is always passed. arg:filename and arg:extension are added only on
                    // the extension path, never when a regex rule is set.
                    args.addArgument("arg:file", furi);
                    
                    //filter on regex if supplied.
                    //if not, filter on extension if supplied.
                    if (mConfig.mRegexRule != null) {
                    	if (!mConfig.mRegexRule.matches(fnameWithExt)) {
                    		continue;
                    	}
                    }
                    else {
                    	String ext = "";
                    	String fname = "";
                    	
                    	// The split is at the last dot, and only when the dot is not the first
                    	// character. "report.xml" gives fname "report" and ext "xml". "README" and
                    	// ".profile" leave both empty, so they are skipped whenever an in
                    	// extension is configured.
                    	int extPos = fnameWithExt.lastIndexOf('.');
                		if (extPos > 0 && extPos < (fnameWithExt.length())) {
                			fname = fnameWithExt.substring(0, extPos);
                			ext = fnameWithExt.substring(extPos + 1);
                		}
                		
                        if (mConfig.mInExt != null && !mConfig.mInExt.equals("")) {
                            if (!mConfig.mInExt.equals(ext)) {
                            	continue;
                            }
                        }
                        args.addArgument("arg:filename", fname);
                        args.addArgument("arg:extension", ext);	
                    }
                    
                    INKFRequestContext context = mTransport.getTransportContext();
                    
                    try {
                        context.logFormatted(2, "MSG_PROCESS_FILE", new Object[] { furi });
                        INKFRequest req = mConfig.mBuilder.buildRequest(context, args, this.getContextClassLoader());
                        // The response is asked for as a binary stream so it can be sunk to a file
                        // unchanged.
                        req.setRepresentationClass(IBinaryStreamRepresentation.class);
                        IBinaryStreamRepresentation result = (IBinaryStreamRepresentation) context.issueRequest(req);
                        
                        String ouri = null;
                        
                        if (mConfig.mRegexRule != null) {
                        	// File.toURI of an existing directory ends with "/", so the mapped
                        	// name is appended as a child of the outtray.
                        	ouri = mConfig.mOuttray.toURI().toString() + mConfig.mRegexRule.map(fnameWithExt);
                        }  
                        else {
                        	ouri = mConfig.mOuttray.toURI().toString() + f.getName();
	                        if (mConfig.mOutExt != null && !"".equals(mConfig.mOutExt)) {
	                            // Everything after the last dot is replaced, and a dot is added if
	                            // the configured extension lacks one. With out ext "html",
	                            // "report.xml" becomes "report.html"; a name with no dot is kept.
	                            int extPos = ouri.lastIndexOf('.');
	                            // Comparing with the last '/' keeps a dot in a directory name from
	                            // being taken as an extension.
	                            if (extPos > ouri.lastIndexOf('/')) {
	                                ouri = ouri.substring(0, extPos);
	                                if (!mConfig.mOutExt.startsWith(".")) {
	                                	ouri += ".";
	                                }
	
	                                ouri += mConfig.mOutExt;
	                            }
	                        } 
                        }

                        // The input is deleted only after the sink succeeds. If any step throws,
                        // the file stays in place and is picked up again on the next poll.
                        context.sink(ouri, result);
                        context.logFormatted(2, "MSG_PROCESS_FILE_COMPLETE", new Object[] { ouri });
                        f.delete();
                    } catch (Exception e) {
                        context.logRaw(1, e.toString());
                    }

                    // Checking after each file lets terminate return without waiting for the rest
                    // of the batch.
                    if (!mRunning) {
                        break;
                    }
                }
                try {
                    // An interrupt from terminate ends the sleep early; the loop condition then
                    // sees mRunning false and exits.
                    sleep(mConfig.mPollPeriod * 1000);
                } catch (InterruptedException e) {
                    // wake quickly
                }
            }
        }
        
        /**
         * Holds one snapshot of settings. A reload replaces the whole object, so run never mixes
         * values from two configurations.
         */
        private class Configuration {
        	/**
        	 * Kept so run can ask whether the configuration source has expired.
        	 */
        	public INKFResponseReadOnly<Document> mConfigurationResponse;
        	public File mIntray;
            public String mInExt;
        	public File mOuttray;
            public String mOutExt;
            public int mPollPeriod;
            public RequestBuilder mBuilder;
            public RegexRewriterRule mRegexRule;
        }
    }
}
