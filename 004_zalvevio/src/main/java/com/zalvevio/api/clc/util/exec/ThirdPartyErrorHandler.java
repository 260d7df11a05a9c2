/*
 * Runnable contract for reading an error stream: set the reader and activity before running it on
 * a thread, then fetch the last line.
 */
package com.zalvevio.api.clc.util.exec;

import com.zalvevio.api.base.process.Activity;

import java.io.BufferedReader;

public interface ThirdPartyErrorHandler extends Runnable {
        public void setErrorReader(BufferedReader reader);

        public void setActivity(Activity monitor);

        public String getLastLine() throws InterruptedException;
    }
