/*
 * Keeps the outputs of a finished process alongside its TerminatedProcess data. The constructor
 * reads logs, messages, output references and server exceptions once from the given
 * OutputReference. The getters then return those stored values and ignore their context argument.
 * The last message, when there is one, takes the place of the inherited status text.
 */
package com.zalvevio.api.base.process;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.util.List;

public class TerminatedOutputProcess extends TerminatedProcess implements OutputReference {

    private final AlgoLog log;
    private final List<String> messages;
    private final List<String> outputIds;
    private final String status;
    private final String fullDescription;
    private final List<ThinException> exceptions;

    public TerminatedOutputProcess(ClcProcess originalProcess, OutputReference outputReference, ApplicationContext applicationContext) {
        super(originalProcess, applicationContext);
        log = outputReference.getLogs(applicationContext);
        // The message list must not be null because isEmpty is called on it below; the interface
        // default returns an empty list.
        messages = outputReference.getMessages(applicationContext);
        outputIds = outputReference.getOutputReferences(applicationContext);
        this.exceptions = outputReference.getServerExceptions();
        // The last message, if any, becomes the status
        if (messages.isEmpty()) {
            status = null;
        } else {
            // For messages ["Started", "Done"], size 2 gives index 1, so the status is "Done".
            status = messages.get(messages.size() - 1);
        }

        this.fullDescription = originalProcess.getFullDescription();

    }

    @Override
    public AlgoLog getLogs(ApplicationContext appContext) {
        return log;
    }

    @Override
    public List<String> getMessages(ApplicationContext appContext) {
        return messages;
    }

    @Override
    public List<String> getOutputReferences(ApplicationContext appContext) {
        return outputIds;
    }

    @Override
    public List<ThinException> getServerExceptions() {
        return this.exceptions;
    }

    @Override
    public String getStatusDescription() {
        // With no messages, this falls back to the status text that TerminatedProcess copied from
        // the original process.
        if (status != null) {
            return status;
        }
        return super.getStatusDescription();
    }

    @Override
    public String getDescToolTip() {
        // The tooltip uses getFullDescription on this process rather than the tooltip
        // TerminatedProcess copied from the original.
        return getFullDescription();
    }

    @Override
    public void cleanup() {
        super.cleanup();
        if (log != null) {
        }
    }

}
