/*
 * Wraps one GLSL vertex/fragment program for a GL2 context. The sources are fixed at construction:
 * read from classpath resources named after the shader, read from two files, or passed in
 * directly, with whole-line // comments removed. Compiling and linking wait until the first
 * enable(), which needs a current GL context; later calls only bind the program. dispose() deletes
 * the shaders and the program and sets their handles to -1, so a repeated call deletes nothing.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.viewer.editors.Context3D;
import com.jogamp.opengl.GL2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Pattern;

public class GLSLShader {
    private static final org.slf4j.Logger LOGGER = Logger.STRUCTURE_LOGGER;
    /**
     * GL handles: 0 until init runs, -1 after dispose.
     */
    private int shaderProgram;
    private int vertexShader;
    private int fragmentShader;
    private boolean initialized;
    private String vertex;
    private String fragment;

    public GLSLShader(String name) {
        this.vertex = readFromResource("/Shaders/" + name + ".vertex");
        this.fragment = readFromResource("/Shaders/" + name + ".fragment");
    }

    public GLSLShader(String vertex, String fragment) {
        this.vertex = vertex;
        this.fragment = fragment;
    }

    /**
     * Matches lines whose first non-blank characters are //. A line with code before a trailing //
     * comment is kept whole.
     */
    private static final Pattern COMMENT_PATTERN = Pattern.compile("^\\s*(//).*$");

    /**
     * Reads both sources from the filesystem. Any IOException yields null instead of a shader, so
     * callers must check the result.
     */
    public static GLSLShader createDebugShader(String vertexFile, String fragmentFile) {
        try {
            String v = readFromFile(vertexFile);
            String f = readFromFile(fragmentFile);

            return new GLSLShader(v, f);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Uses the platform default charset. Every kept line is re-terminated with \n so the GLSL line
     * structure survives.
     */
    private static String readFromFile(String vertexFile) throws IOException {

        StringBuilder b = new StringBuilder();
        List<String> ls = Files.readAllLines(Paths.get(vertexFile), Charset.defaultCharset());
        for (String s : ls) {
            if (!COMMENT_PATTERN.matcher(s).matches()) {
                b.append(s);
                b.append("\n");
            }
        }
        return b.toString();
    }

    /**
     * Expects the resource to exist on the classpath. On a read error the error is logged and the
     * text read so far is returned, so the problem surfaces later at compile time.
     */
    private String readFromResource(String name) {
        InputStream is = GLSLShader.class.getResourceAsStream(name);
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String s;
        StringBuilder sb = new StringBuilder();
        try {
            while ((s = br.readLine()) != null) {
                if (!COMMENT_PATTERN.matcher(s).matches()) {
                    sb.append(s);
                    sb.append("\n");
                }
            }
            br.close();
        } catch (IOException e) {
            LOGGER.error("Problem reading from resource: " + name, e);
        }
        return sb.toString();
    }


    /**
     * init runs only on the first call. The flag stays set even after a failed compile, so a
     * broken shader is not recompiled on every frame.
     */
    public void enable(GL2 gl) {
        if (!initialized) {
            init(gl);
        }
        gl.glUseProgram(shaderProgram);
    }

    public void disable(GL2 gl) {
        gl.glUseProgram(0);
    }

    public void init(GL2 gl) {
        // Set before any GL work, so a failure part-way still counts as initialised.
        initialized = true;

        vertexShader = gl.glCreateShader(GL2.GL_VERTEX_SHADER);
        fragmentShader = gl.glCreateShader(GL2.GL_FRAGMENT_SHADER);

        // Compile the vertexShader String into a program.
        String[] vlines = new String[]{vertex};
        // The whole source is passed as a single string with its explicit length.
        int[] vlengths = new int[]{vlines[0].length()};
        gl.glShaderSource(vertexShader, vlines.length, vlines, vlengths, 0);
        gl.glCompileShader(vertexShader);

        // Check if compilation succeeded.
        int[] compiled = new int[1];
        gl.glGetShaderiv(vertexShader, GL2.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile is logged together with the driver's info log but does not stop init;
        // the program is still created and linked below.
        if (compiled[0] == 0) {
            // Obtain the vertexShader info log length.
            int[] logLength = new int[1];
            gl.glGetShaderiv(vertexShader, GL2.GL_INFO_LOG_LENGTH, logLength, 0);

            // Create a byte buffer to hold the log.
            byte[] log = new byte[logLength[0]];

            // Retrieve the log.
            gl.glGetShaderInfoLog(vertexShader, logLength[0], (int[]) null, 0, log, 0);

            // Print the log.
            Logger.clcWarn("Error compiling the vertex shader: " + new String(log));
        }

        // Compile the fragmentShader String into a program.
        String[] flines = new String[]{fragment};
        int[] flengths = new int[]{flines[0].length()};
        gl.glShaderSource(fragmentShader, flines.length, flines,
                flengths, 0);
        gl.glCompileShader(fragmentShader);

        // Check if compilation succeeded.
        gl.glGetShaderiv(fragmentShader, GL2.GL_COMPILE_STATUS, compiled, 0);
        // The same compiled array is reused; glGetShaderiv overwrites its single entry with the
        // fragment shader's status.
        if (compiled[0] == 0) {
            // Obtain the fragmentShader info log length.
            int[] logLength = new int[1];
            gl.glGetShaderiv(fragmentShader, GL2.GL_INFO_LOG_LENGTH,
                    logLength, 0);

            // Create a byte buffer to hold the log.
            byte[] log = new byte[logLength[0]];

            // Retrieve the log.
            gl.glGetShaderInfoLog(fragmentShader, logLength[0],
                    (int[]) null, 0, log, 0);

            // Print the log.
            Logger.clcWarn("Error compiling the fragment shader: "
                    + new String(log));
        }


        // The program is created after both compile attempts and linked from the two handles
        // above.
        shaderProgram = gl.glCreateProgram();
        gl.glAttachShader(shaderProgram, vertexShader);
        gl.glAttachShader(shaderProgram, fragmentShader);
        gl.glLinkProgram(shaderProgram);
    }

    public void dispose(Context3D c) {

        // checkForErrors runs between deletions, with a label per step, so the first GL error is
        // tied to a specific call.
        c.checkForErrors("Dispose start");
        if (fragmentShader != -1) {
            c.getGl().glDeleteShader(fragmentShader);
        }
        c.checkForErrors("Dispose 1");

        if (vertexShader != -1) {
            c.getGl().glDeleteShader(vertexShader);
        }
        c.checkForErrors("Dispose 2");

        if (shaderProgram != -1) {
            c.getGl().glDeleteProgram(shaderProgram);
        }
        c.checkForErrors("Dispose 3");

        // Reset to -1 so the guards above skip every deletion on a second dispose.
        fragmentShader = -1;
        vertexShader = -1;
        shaderProgram = -1;
    }

    /**
     * Handle of the linked program: 0 before init and -1 after dispose.
     */
    public int getProgramID() {
        return shaderProgram;
    }
}
