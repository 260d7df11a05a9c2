/*
 * Declares one server command that takes a poll request bean and returns token and status pairs
 * for item downloads.
 */
package com.zalvevio.api.genomics.base.referencedata.command;

import com.zalvevio.api.base.command.direct.DirectServerCommand;

public interface ReferenceDataItemDownloadsPollCommandDirect extends DirectServerCommand
{ 
    public ItemDownloadsPollResponseDirectCommandBean pollItemDownloads(ItemDownloadsPollRequestDirectCommandBean request);
}
