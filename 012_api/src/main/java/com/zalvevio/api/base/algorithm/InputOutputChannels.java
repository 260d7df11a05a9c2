/*
 * Builds channels that serve as both input and output for one kind of data. Each default channel
 * owns separate input and output channels built with the same name, description, type and class
 * key. Input calls (provider, hasNext, next, done) go to the first and output calls (handlers and
 * posting) to the second; no data passes between the two halves here. Multiplicity defaults to
 * ONE.
 */
package com.zalvevio.api.base.algorithm;

/**
 * Factory methods for input/output channels.
 */
public final class InputOutputChannels {

    private InputOutputChannels() {
    }

    public static <T> InputOutputChannel<T> createDefaultChannel(String name, String description, Class<T> type, String classKey) {
        return createDefaultChannel(name, description, type, classKey, Multiplicity.ONE);
    }

    public static <T> InputOutputChannel<T> createDefaultChannel(String name, String description, Class<T> type, String classKey, Multiplicity multiplicity) {
        return new DefaultInputOutputChannel<T>(name, description, type, classKey, multiplicity);
    }

    private static final class DefaultInputOutputChannel<T> extends AbstractChannel<T> implements InputOutputChannel<T> {
        private InputChannel<T> inputChannel;
        private OutputChannel<T> outputChannel;

        protected DefaultInputOutputChannel(String name, String description, Class<T> type, String classKey, Multiplicity multiplicity) {
            super(name, description, type, classKey, multiplicity);
            // Only the input half receives the multiplicity; the output half is built without one.
            inputChannel = InputChannels.createDefaultChannel(name, description, type, classKey, multiplicity);
            outputChannel = OutputChannels.createDefaultChannel(name, description, type, classKey);
        }

        public void setProvider(InputDataProvider<? extends T> provider) {
            inputChannel.setProvider(provider);
        }

        public boolean hasProvider() {
            return inputChannel.hasProvider();
        }

        public boolean hasNext() {
            return inputChannel.hasNext();
        }

        public T next() {
            return inputChannel.next();
        }

        public void done() {
            inputChannel.done();
        }

        public boolean hasHandlers() {
            return outputChannel.hasHandlers();
        }

        public void addHandler(OutputDataHandler<? super T> outputHandler) {
            outputChannel.addHandler(outputHandler);
        }

        public void startPosting() {
            outputChannel.startPosting();
        }

        public void postOutputObject(T object) {
            outputChannel.postOutputObject(object);
        }

        public void endPosting() {
            outputChannel.endPosting();
        }
    }
}
