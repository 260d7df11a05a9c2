/*
 * Runnable contract for handling a process's output and input: set the reader, writer and activity
 * before running it on a thread, then fetch the last line.
 */
package com.zalvevio.api.clc.util.exec;

import com.zalvevio.api.base.process.Activity;

import java.io.BufferedReader;
import java.io.BufferedWriter;

public interface ThirdPartyIOHandler extends Runnable {
        public void setReader(BufferedReader reader);

        public void setWriter(BufferedWriter writer);

        public void setActivity(Activity monitor);

        public String getLastLine() throws InterruptedException;
    }
