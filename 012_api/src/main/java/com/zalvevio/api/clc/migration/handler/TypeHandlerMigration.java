/*
 * Handler migration that reports a changed list of types between the stored handler and its basis
 * channel.
 */
package com.zalvevio.api.clc.migration.handler;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.workflow.WorkflowHandler;

import java.util.List;

public final class TypeHandlerMigration extends WorkflowHandlerMigration {

    private static final String CHANNEL_TYPE_TEMPLATE = "The type of '%s' has changed to '%s'";

    public TypeHandlerMigration(final double from, final double to) {
        super(from, to);
    }

    /**
     * Null basis types leave nothing to compare, so no change is reported. Otherwise list equality
     * decides, so the same types in another order count as a change.
     */
    @Override
    public boolean doMigrate(final WorkflowHandler handler, final Target<String> messages, final Target<String> errors) {
        final List<String> theTypes = basis.getTypes();
        if (theTypes != null && !theTypes.equals(handler.getTypes())) {
            // The message shows short names: each entry is cut after its last dot, so 'a.b.Foo'
            // becomes 'Foo'. An entry without a dot stays whole, since lastIndexOf returns -1 and
            // substring(0) keeps everything.
            final List<String> names = IterableTools.getMappedList(theTypes, new Mapper<String, String>() {

                @Override
                public String getMappingOf(final String source) {
                    return source.substring(source.lastIndexOf('.') + 1);
                }
            });
            messages.put(String.format(CHANNEL_TYPE_TEMPLATE, handler.getName(), IterableTools.toString(names, ", ")));
            // History keeps the full type strings, not the shortened ones.
            addHistory(WorkflowHandlerMigration.ChangeType.TYPE, handler.getName(), theTypes);
            return true;
        }
        return false;
    }
}
