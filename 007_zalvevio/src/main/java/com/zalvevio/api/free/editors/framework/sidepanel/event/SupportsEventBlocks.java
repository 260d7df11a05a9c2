package com.zalvevio.api.free.editors.framework.sidepanel.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * If an EventBlock is used for a SidePanelContext, then only SidePanelEvents that are annotated with this can pass
 * through the gates.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SupportsEventBlocks {

}
