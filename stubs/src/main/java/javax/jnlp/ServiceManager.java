// Stand-in for the Java Web Start service lookup (javax.jnlp.ServiceManager), as on a machine that
// has no Web Start: every lookup throws UnavailableServiceException.
package javax.jnlp;

public final class ServiceManager {

    private ServiceManager() {
    }

    public static Object lookup(String name) throws UnavailableServiceException {
        throw new UnavailableServiceException("Java Web Start is not available: " + name);
    }
}
