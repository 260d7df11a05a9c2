// Stand-in for the Java Web Start exception for a service that is not there
// (javax.jnlp.UnavailableServiceException).
package javax.jnlp;

public class UnavailableServiceException extends Exception {

    public UnavailableServiceException(String message) {
        super(message);
    }
}
