package com.zalvevio.api.free.util.bugsubmission;

import java.io.InputStream;

/**
 * A file sent with a bug report: its name and a stream of its contents. The submitter closes the
 * stream when the report has been sent.
 */
public class AttachMent {

    private final InputStream attachMentStream;
    private final String attachMentName;

    public AttachMent(InputStream attachMentStream, String attachMentName) {
        this.attachMentStream = attachMentStream;
        this.attachMentName = attachMentName;
    }

    public InputStream getAttachMentStream() {
        return attachMentStream;
    }

    public String getAttachMentName() {
        return attachMentName;
    }
}
