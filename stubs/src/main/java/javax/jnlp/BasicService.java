// Stand-in for the Java Web Start basic service (javax.jnlp.BasicService).
package javax.jnlp;

import java.net.URL;

public interface BasicService {

    URL getCodeBase();
}
