/*
 * Checks that I4jScript_Internal_6.evaluate returns true when os.name is Windows XP or Windows
 * Vista and false for Windows 7. It sets the system property before each call.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import org.junit.jupiter.api.Test;

import javax.swing.JCheckBox;

import static org.junit.jupiter.api.Assertions.assertEquals;

class I4jScriptInternal6Test {

    @Test
    void evaluateIsTrueOnlyOnWindowsXpAndVista() throws Exception {
        Object[] args = {new InstallerContext(), new FormComponent(), new FormEnvironment(), new JCheckBox()};
        // os.name is a JVM-wide property, so its real value is saved first.
        String osName = System.getProperty("os.name");
        try {
            System.setProperty("os.name", "Windows XP");
            assertEquals(Boolean.TRUE, new I4jScript_Internal_6().evaluate(args));
            System.setProperty("os.name", "Windows Vista");
            assertEquals(Boolean.TRUE, new I4jScript_Internal_6().evaluate(args));
            System.setProperty("os.name", "Windows 7");
            assertEquals(Boolean.FALSE, new I4jScript_Internal_6().evaluate(args));
        } finally {
            System.setProperty("os.name", osName);
        }
    }
}
