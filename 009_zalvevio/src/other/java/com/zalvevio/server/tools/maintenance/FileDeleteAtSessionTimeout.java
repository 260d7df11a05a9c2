/*
 * Deletes a file or directory when the listener is unbound from an HTTP session, but only while
 * the shared static createdCount is still zero.
 */
package com.zalvevio.server.tools.maintenance;

import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.baseimplementation.Resolver;

import java.io.File;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class FileDeleteAtSessionTimeout implements HttpSessionBindingListener{

	private File file;
        public static int createdCount = 0;

	public FileDeleteAtSessionTimeout(File file){
            this.file = file;
            int n = FileDeleteAtSessionTimeout.createdCount;
            // createdCount grows by one per construction only while Resolver.counter is nonzero;
            // once the count is above zero, no instance deletes anything on unbinding.
            if(Resolver.counter != 0) {
                FileDeleteAtSessionTimeout.createdCount = n + 1;
            }
	}


	public void valueBound(HttpSessionBindingEvent arg0) {}

	public void valueUnbound(HttpSessionBindingEvent arg0) {
            int n = FileDeleteAtSessionTimeout.createdCount;
            File f = file;
            if(n == 0) {
                if (f == null) return;
                f = file;
            }
            boolean b = f.exists();
            if(n == 0) {
                if (!b) return;
                b = file.isDirectory();
            }
            if(n == 0) {
                if (b) {
                    // A directory is removed through FileUtil.deleteDirectory and the method
                    // returns there; a plain file goes to File.delete, whose result is ignored. A
                    // null or missing file is skipped.
                    FileUtil.deleteDirectory(file);
                    if(n == 0) return;
                }
                
                file.delete();
            }
            
	}

}
