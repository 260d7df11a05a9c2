/*
 * Converts a Throwable chain into ThinException objects and back. Each exception is encoded as
 * JavaBeans XML through a BeanSerializer whose listener ignores encoding and decoding errors, and
 * each cause becomes a nested ThinException. Recreation decodes the stored XML, writes the
 * ThinException's message into the decoded Throwable, rebuilds the cause chain recursively and
 * installs the stored stack trace. Whenever decoding is impossible, a ServiceException wrapping
 * the ThinException is used instead.
 */
package com.zalvevio.api.clientserver.services.serialization;

import com.zalvevio.client.thin.model.exceptions.SerializeableStackTraceElement;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;

import java.beans.ExceptionListener;
import java.lang.reflect.Field;
import java.util.List;

public class ExceptionSerializer {
    private BeanSerializer beanSerializer;

    public ExceptionSerializer(ClassLoader overridingClassloader) {
        this.beanSerializer = new BeanSerializer(overridingClassloader, new SilentExceptionlistener());
    }

    public ExceptionSerializer() {
        this.beanSerializer = new BeanSerializer(new SilentExceptionlistener());
    }

    public ThinException createSerializableException(Throwable t) {
        ThinException result = new ThinException(t);

        SerializedBeanXML ts;
        try {
            // If XML encoding fails, the original exception is left null, and recreation later
            // turns that into a ServiceException.
            ts = beanSerializer.createFrom(SerializedBeanXML.class, t);
            result.setOriginalException(ts);
        } catch (BeanSerializationException e) {
            result.setOriginalException(null);
        }

        // Handle cause
        Throwable cause = t.getCause();
        // Recursion follows getCause until it returns null; the equals check stops at a cause that
        // is the exception itself.
        if (cause != null && !cause.equals(t)) {
            result.setThinCause(createSerializableException(cause));
        }

        return result;
    }

    public Throwable recreateFromSerializableException(ThinException t) {
        Throwable result;
        ThinException cause = t.getThinCause();
        SerializedBeanXML sOrgEx = t.getOriginalException();
        if (sOrgEx == null) {
            result = new ServiceException(t);
        } else {
            try {
                Throwable tr = (Throwable) beanSerializer.createFrom(sOrgEx);
                if (tr != null) {


                    // Set exception-message by reflection
                    if (t.getMessage() != null) {
                        // Throwable has no setter for its message, so the private detailMessage
                        // field is written reflectively; if that access fails, the outer catch
                        // falls back to ServiceException.
                        Field dmField = Throwable.class.getDeclaredField("detailMessage");
                        dmField.setAccessible(true);
                        dmField.set(tr, t.getMessage());
                    }

                    // Now set cause
                    if (cause == null) {
                        result = tr;
                    } else {
                        // initCause returns tr itself. It throws IllegalStateException if tr
                        // already has a cause, and that also ends in the ServiceException
                        // fallback.
                        result = tr.initCause(recreateFromSerializableException(cause));
                    }
                } else {
                    result = new ServiceException(t);
                }

            } catch (Exception e) {
                result = new ServiceException(t);
            }

        }

        // Handle stacktrace, if possible
        recreateStackTrace(result, t);

        return result;
    }

    private void recreateStackTrace(Throwable result, ThinException t) {
        // A null stored stack trace keeps whatever trace the result already has, for example the
        // one filled in when a fallback ServiceException was constructed.
        StackTraceElement[] st = deserializeStackTrace(t.getStacktrace());
        if (st != null) {
            result.setStackTrace(st);
        }
    }

    private StackTraceElement[] deserializeStackTrace(List<SerializeableStackTraceElement> serializedStacktrace) {
        if (serializedStacktrace == null) {
            return null;
        }
        // Frames keep their list order, so index 0 stays the top frame, as in
        // Throwable.getStackTrace.
        StackTraceElement[] result = new StackTraceElement[serializedStacktrace.size()];
        int i = 0;
        for (SerializeableStackTraceElement serializeableStackTraceElement : serializedStacktrace) {
            StackTraceElement ste = new StackTraceElement(serializeableStackTraceElement.getDeclaringClass(), serializeableStackTraceElement.getMethodName(),
                    serializeableStackTraceElement.getFileName(), serializeableStackTraceElement.getLineNumber());
            result[i] = ste;
            i++;
        }

        return result;
    }

    /**
     * Swallowing every encoder and decoder problem lets partial encodings and decodings pass
     * through without being reported or logged.
     */
    private class SilentExceptionlistener implements ExceptionListener {

        @Override
        public void exceptionThrown(Exception e) {
            // Ignore
        }
    }
}
