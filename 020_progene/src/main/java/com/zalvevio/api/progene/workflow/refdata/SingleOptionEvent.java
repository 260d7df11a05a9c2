/*
 * Subtype of ReferenceDataOptionEvent that adds no members.
 */
package com.zalvevio.api.progene.workflow.refdata;

public interface SingleOptionEvent extends ReferenceDataOptionEvent {
}
