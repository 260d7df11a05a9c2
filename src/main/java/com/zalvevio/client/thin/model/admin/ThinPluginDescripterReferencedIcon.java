package com.zalvevio.client.thin.model.admin;

public class ThinPluginDescripterReferencedIcon extends com.zalvevio.client.thin.model.admin.ThinPluginDescriptor implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private com.zalvevio.client.thin.model.admin.ThinPluginDescripterReferencedIcon thinPluginDescripterReferencedIcon;

    public ThinPluginDescripterReferencedIcon() {
    }

    public ThinPluginDescripterReferencedIcon(com.zalvevio.client.thin.model.admin.ThinPluginDescripterReferencedIcon arg0) {
        this.thinPluginDescripterReferencedIcon = arg0;
    }
}
