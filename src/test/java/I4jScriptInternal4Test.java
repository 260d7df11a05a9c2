/*
 * Checks that I4jScript_Internal_4.evaluate, given a new installer context and screen, fails with
 * a NoSuchFileException naming the relative path java3d. The test is skipped when that path exists
 * in the working directory.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.NoSuchFileException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class I4jScriptInternal4Test {

    @Test
    void evaluateFailsWhenTheRelativeSourceIsMissing() {
        // With ./java3d present the script would copy it to /Users/jdoe/Desktop/test/her.
        assumeFalse(new File("java3d").exists());
        Object[] args = {new InstallerContext(), new InstallerScreen()};
        NoSuchFileException e = assertThrows(NoSuchFileException.class, () -> new I4jScript_Internal_4().evaluate(args));
        // The reported file is the relative name exactly as given.
        assertEquals("java3d", e.getFile());
    }
}
