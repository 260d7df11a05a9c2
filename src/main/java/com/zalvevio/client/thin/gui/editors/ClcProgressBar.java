package com.zalvevio.client.thin.gui.editors;

public class ClcProgressBar implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private int intValue;
    private int intValue1;
    private int intValue2;

    public ClcProgressBar() {
    }

    public ClcProgressBar(int arg0, int arg1, int arg2) {
        this.intValue = arg0;
        this.intValue1 = arg1;
        this.intValue2 = arg2;
    }
}
