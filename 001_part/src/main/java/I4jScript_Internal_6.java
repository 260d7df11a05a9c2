/*
 * Condition script that yields true only on Windows XP or Windows Vista. The runtime calls
 * evaluate with four positional arguments, which are cast and handed to eval, and the boolean
 * result is wrapped as an object.
 */
import com.install4j.api.Util;

import javax.swing.JCheckBox;

public class I4jScript_Internal_6 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(com.install4j.api.context.InstallerContext installerContext, com.install4j.api.formcomponents.FormComponent component, final com.install4j.api.formcomponents.FormEnvironment formEnvironment, JCheckBox nativeBox) throws java.lang.Exception {
        // The early return fires only when both checks fail, so any other operating system gives
        // false.
        if(!Util.isWindowsXP() && !Util.isWindowsVista()) {
            return false;
        }
        return true;
    }
    /**
     * The argument order is fixed as context, form component, form environment, then check box; a
     * wrong type at any index throws ClassCastException.
     */
    protected java.lang.Object evaluate(java.lang.Object[] args) throws java.lang.Exception {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) args[0], (com.install4j.api.formcomponents.FormComponent) args[1], (com.install4j.api.formcomponents.FormEnvironment) args[2], (javax.swing.JCheckBox) args[3]));
    }
}
