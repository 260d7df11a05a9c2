/*
 * Converts throwables into ThinException trees carrying an XML-encoded copy of each exception, and
 * rebuilds throwables from them, handling causes recursively both ways. When a level cannot be
 * decoded, a ServiceException wrapping its ThinException takes its place, and the recorded stack
 * trace is applied to whatever is returned.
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

	public ExceptionSerializer(final ClassLoader classLoader) {
		beanSerializer = new BeanSerializer(classLoader, new SilentExceptionlistener());
	}

	public ExceptionSerializer() {
		beanSerializer = new BeanSerializer(new SilentExceptionlistener());
	}

	public ThinException createSerializableException(final Throwable tx) {
		final ThinException serializableException = new ThinException(tx);
		try {
			final SerializedBeanXML serializedBeanXml = beanSerializer.createFrom(SerializedBeanXML.class, tx);
			serializableException.setOriginalException(serializedBeanXml);
		} catch (BeanSerializationException e) {
			// The reverse path then yields a ServiceException for this level.
			serializableException.setOriginalException(null);
		}
		// create the thinException Cause if applicable
		final Throwable txCause = tx.getCause();
		// Skipping a cause equal to the throwable itself stops endless recursion on a
		// self-referencing cause.
		if (txCause != null && !txCause.equals(tx)) {
			ThinException thinCause = createSerializableException(txCause);	
			serializableException.setThinCause(thinCause);
		
		}
		return serializableException;
	}

	public Throwable recreateFromSerializableException(final ThinException serializableException) {
		Throwable tx;
		// recreate the cause recursively
		ThinException thinCause = serializableException.getThinCause();

		SerializedBeanXML serializedException = serializableException.getOriginalException();
		// Without an original exception only the stack trace can be recreated

		if (serializedException == null) {
			tx = new ServiceException(serializableException);
		} else {
			try {
				// A decoded object that is not a Throwable fails this cast and lands in the
				// fallback below.
				tx = (Throwable) beanSerializer.createFrom(serializedException);
				if (tx == null) {
					tx = new ServiceException(serializableException);
				} else {
					if (serializableException.getMessage() == null) {

					} else {
						final Field detailMessage;
						// Throwable has no setter for its message, so the private field is written
						// reflectively; refused access also lands in the fallback.
						detailMessage = Throwable.class.getDeclaredField("detailMessage");
						detailMessage.setAccessible(true);
						detailMessage.set(tx, serializableException.getMessage());

					}
					if (thinCause == null) {
                    
					} else {
						// initCause throws IllegalStateException when the decoded throwable
						// already has a cause, which sends this level to the fallback too.
						tx.initCause(recreateFromSerializableException(thinCause));
					
					}
				}
			} catch (Exception ex) {
				// The fallback carries no rebuilt cause; only the decoded path attaches the
				// recreated chain.
				tx = new ServiceException(serializableException);
			}
		}
		// Runs for every outcome, so a fallback ServiceException also reports the recorded frames.
		recreateStackTrace(tx,serializableException);
		return tx;
	}

	 /**
     * Restores the stack trace of the serializable exception on the given throwable
     */
    private void recreateStackTrace(Throwable tx, ThinException serializableException) {
        StackTraceElement[] tmp = deserializeStackTrace(serializableException.getStacktrace());
        // Without a recorded trace, tx keeps the trace it got when it was created.
        if (tmp == null) {
            
        } else {
            tx.setStackTrace(tmp);
        }


    }

    private StackTraceElement[] deserializeStackTrace(List<SerializeableStackTraceElement> serializedStackTrace) {
        if (serializedStackTrace == null) {
            return null;
        }
        StackTraceElement[] stackTrace = new StackTraceElement[serializedStackTrace.size()];
        int i = 0;
        for (SerializeableStackTraceElement stackTraceElement : serializedStackTrace) {
            stackTrace[i]= new StackTraceElement(stackTraceElement.getDeclaringClass(),
                                                 stackTraceElement.getMethodName(),
                                                 stackTraceElement.getFileName(),
                                                 stackTraceElement.getLineNumber());
            i++;
        }
        return stackTrace;
    }
        
	private static Exception passThroughException(Exception ex) {
		return ex;
	}

	/**
	 * Discards every reported exception without logging, so encoding and decoding carry on past
	 * problems the listener is told about.
	 */
	private class SilentExceptionlistener implements ExceptionListener {

		@Override
		public void exceptionThrown(final Exception ex) {
			// do nothing
		}
	}
}
