// Stand-in for the Affymetrix Fusion SDK's exception for an unsigned value that does not fit a Java
// int (affymetrix.calvin.exception.UnsignedOutOfLimitsException).
package affymetrix.calvin.exception;

public class UnsignedOutOfLimitsException extends Exception {

    public UnsignedOutOfLimitsException(String message) {
        super(message);
    }
}
