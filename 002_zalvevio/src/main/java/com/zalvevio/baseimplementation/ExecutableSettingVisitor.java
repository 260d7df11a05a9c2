/*
 * Used with a file-tree walk to mark each visited file executable.
 */
package com.zalvevio.baseimplementation;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Visitor setting all visited files to executable
 */
final class ExecutableSettingVisitor extends SimpleFileVisitor<Path> {
  @Override
  public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
    // Passing false for ownerOnly grants execute permission to everyone, not just the owner; the
    // boolean result is ignored and the walk continues.
    file.toFile().setExecutable(true, false);
    return FileVisitResult.CONTINUE;
  }
}
