// Stand-in for the kernel host's transport base class: the host commissions and decommissions it.
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;

public abstract class StandardTransportImpl {
    private INKFRequestContext mContext;

    public void commission(INKFRequestContext aContext) throws Exception {
        mContext = aContext;
        postCommission(aContext);
    }

    public void decommission() throws Exception {
        preDecommission(mContext);
    }

    public INKFRequestContext getTransportContext() {
        return mContext;
    }

    protected void postCommission(INKFRequestContext aContext) throws Exception {
    }

    protected void preDecommission(INKFRequestContext aContext) throws Exception {
    }
}
