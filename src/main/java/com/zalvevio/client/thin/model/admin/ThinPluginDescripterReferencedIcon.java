package com.zalvevio.client.thin.model.admin;

import java.io.Serializable;

public class ThinPluginDescripterReferencedIcon extends ThinPluginDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;
    private ThinPluginDescripterReferencedIcon thinPluginDescripterReferencedIcon;

    public ThinPluginDescripterReferencedIcon() {
    }

    public ThinPluginDescripterReferencedIcon(ThinPluginDescripterReferencedIcon arg0) {
        this.thinPluginDescripterReferencedIcon = arg0;
    }
}
