// Stand-in for the install4j installer runtime API (the host program, not rebuilt),
// written from its callers in 001_part (I4jScript_Internal_4, I4jScript_Internal_6),
// not recalled from the maker's code.
// The context the installer hands to its scripts; installFile copies the source file to the
// destination, making the destination's folders.
package com.install4j.api.context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class InstallerContext {

    public void installFile(File sourceFile, File destFile) throws IOException {
        byte[] content = Files.readAllBytes(sourceFile.toPath());
        Files.createDirectories(destFile.getAbsoluteFile().getParentFile().toPath());
        Files.write(destFile.toPath(), content);
    }
}
