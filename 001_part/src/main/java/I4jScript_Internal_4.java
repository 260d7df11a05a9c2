/*
 * Installer script that installs the relative file java3d at a fixed absolute destination and then
 * reports true. The runtime calls evaluate with an argument array, which is cast and passed to
 * eval, and the boolean result is wrapped for return.
 */
import java.io.File;

public class I4jScript_Internal_4 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(com.install4j.api.context.InstallerContext installerContext, com.install4j.api.screens.InstallerScreen formContext) throws java.lang.Exception {
        installerContext.installFile(new File("java3d"), new File("/Users/jdoe/Desktop/test/her"));
        return true;
    }
    /**
     * Index 0 must hold the installer context and index 1 the screen, or the casts throw
     * ClassCastException before anything is installed.
     */
    protected java.lang.Object evaluate(java.lang.Object[] args) throws java.lang.Exception {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) args[0], (com.install4j.api.screens.InstallerScreen) args[1]));
    }
}
