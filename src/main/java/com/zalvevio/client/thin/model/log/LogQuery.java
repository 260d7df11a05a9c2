/*
 * Holds the parameters of a log lookup: two long date bounds, a list of process ids and an int
 * windowTo. The class applies none of them itself; it only stores what callers set.
 */
package com.zalvevio.client.thin.model.log;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LogQuery implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both date bounds default to 0 until set.
     */
    private long beforeThisDate;
    private long onOrAfterThisDate;
    /**
     * Empty by default rather than null; the getter returns the live list, so callers can add ids
     * to it directly.
     */
    private List<String> processIds = new ArrayList<>();
    private int windowTo;

    public LogQuery() {
    }

    public long getBeforeThisDate() {
        return beforeThisDate;
    }

    public long getOnOrAfterThisDate() {
        return onOrAfterThisDate;
    }

    public List<String> getProcessIds() {
        return processIds;
    }

    public int getWindowTo() {
        return windowTo;
    }

    public void setBeforeThisDate(long beforeThisDate) {
        this.beforeThisDate = beforeThisDate;
    }

    public void setOnOrAfterThisDate(long onOrAfterThisDate) {
        this.onOrAfterThisDate = onOrAfterThisDate;
    }

    public void setProcessIds(List<String> processIds) {
        this.processIds = processIds;
    }

    public void setWindowTo(int windowTo) {
        this.windowTo = windowTo;
    }
}
