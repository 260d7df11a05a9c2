package com.zalvevio.api.structure.viewer3d.editor.objects;

import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.viewer.editors.Context3D;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2ES2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

/**
 * Represents a GLSL shader
 */
public final class GLSLShader {
    /**
     * The logger for programmatic errors
     */
    private static final org.slf4j.Logger LOGGER = Logger.STRUCTURE_LOGGER;

    private static final int ARRAY_OFFSET_ZERO = 0;
    private static final int INVALID_SHADER = -1;

    private static final Pattern COMMENT_PATTERN = Pattern.compile("^\\s*(//).*$");
    /**
     * The shader handle
     */
    private int shaderProgram = INVALID_SHADER;
    private int vertexShader = INVALID_SHADER;
    private int fragmentShader = INVALID_SHADER;

    private boolean initialized;

    /**
     * The vertex shader part
     */
    private final String vertex;

    /**
     * The fragment rendering shader part
     */
    private final String fragment;

    /**
     * Creates a new GLSL Shader
     *
     * @param name The static name of the shader
     */
    public GLSLShader(String name) {
        // Both sources are read eagerly, so a missing resource fails in the constructor rather
        // than at first enable.
        vertex = readFromResource("/Shaders/" + name + ".vertex");
        fragment = readFromResource("/Shaders/" + name + ".fragment");
    }

    /**
     * reads the shader from a classpath resource, skipping comment lines
     *
     * @param name
     * @return
     */
    private String readFromResource(String name) {
        StringBuilder sb = new StringBuilder();
        // Get stream to shader
        try (InputStream is = GLSLShader.class.getResourceAsStream(name);
             BufferedReader br = new BufferedReader(new InputStreamReader(is));) {
            String s;
            while ((s = br.readLine()) != null) {
                if (!COMMENT_PATTERN.matcher(s).matches()) {
                    sb.append(s);
                    sb.append("\n");
                }
            }
        } catch (IOException e) {
            LOGGER.error("Problem reading from resource: ", e);
            // The IOException is logged here; the thrown RuntimeException carries only the
            // resource name.
            throw new RuntimeException("Could not read resource: " + name);
        }
        return sb.toString();
    }

    public void enable(GL2 gl) {
        // Compiles lazily on first use, so this must run with the GL context current.
        if (!initialized) {
            init(gl);
        }
        gl.glUseProgram(shaderProgram);
    }


    /**
     * Program 0 returns to the fixed-function pipeline.
     */
    public void disable(GL2 gl) {
        gl.glUseProgram(0);
    }

    /**
     * Initialize the shader within the OpenGL context
     *
     * @param gl
     */
    public void init(GL2 gl) {
        // The flag is set before compiling, so a shader that fails to compile or link is not built
        // again. Link status is not checked.
        initialized = true;
        // this is called from within a valid OpenGL context
        vertexShader = gl.glCreateShader(GL2ES2.GL_VERTEX_SHADER);
        fragmentShader = gl.glCreateShader(GL2ES2.GL_FRAGMENT_SHADER);

        compileShader(gl, vertex, vertexShader);
        compileShader(gl, fragment, fragmentShader);

        // Create program and link the two shaders together
        shaderProgram = gl.glCreateProgram();
        gl.glAttachShader(shaderProgram, vertexShader);
        gl.glAttachShader(shaderProgram, fragmentShader);
        gl.glLinkProgram(shaderProgram);
    }

    /**
     * Compiles the source code on a vertex/fragment shader and logs the info log if compilation fails
     *
     * @param gl
     * @param shaderCode  shader code
     * @param shaderIndex shader handle
     */
    private void compileShader(GL2 gl, String shaderCode, int shaderIndex) {
        // Compile shader and handle any errors
        String[] vlines = new String[]{shaderCode};
        // Passes the whole source as one string with its length given explicitly.
        int[] vlengths = new int[]{vlines[0].length()};

        gl.glShaderSource(shaderIndex, vlines.length, vlines, vlengths, ARRAY_OFFSET_ZERO);
        gl.glCompileShader(shaderIndex);
        // Immediately check for compile errors
        int[] compiled = new int[1];
        gl.glGetShaderiv(shaderIndex, GL2ES2.GL_COMPILE_STATUS, compiled, ARRAY_OFFSET_ZERO);
        if (compiled[0] == GL2.GL_FALSE) {
            int[] logLength = new int[1];
            gl.glGetShaderiv(shaderIndex, GL2ES2.GL_INFO_LOG_LENGTH, logLength, ARRAY_OFFSET_ZERO);
            byte[] log = new byte[logLength[0]];
            gl.glGetShaderInfoLog(shaderIndex, logLength[0], (int[]) null, ARRAY_OFFSET_ZERO, log, ARRAY_OFFSET_ZERO);
            Logger.clcWarn("Error/warning compiling the vertex shader: " + new String(log));
        }
    }

    /**
     * Release openGL resources
     *
     * @param c to open gl context
     */
    public void dispose(Context3D c) {
        // Shaders are deleted before the program, with an error check after each step. Handles
        // reset to -1, so a second dispose deletes nothing.
        c.checkForErrors("Dispose start");
        // Delete shaders
        if (fragmentShader != INVALID_SHADER) {
            c.getGl().glDeleteShader(fragmentShader);
        }
        c.checkForErrors("Dispose 1");
        if (vertexShader != INVALID_SHADER) {
            c.getGl().glDeleteShader(vertexShader);
        }
        c.checkForErrors("Dispose 2");
        if (shaderProgram != INVALID_SHADER) {
            c.getGl().glDeleteProgram(shaderProgram);
        }
        c.checkForErrors("Dispose 3");
        fragmentShader = INVALID_SHADER;
        vertexShader = INVALID_SHADER;
        shaderProgram = INVALID_SHADER;
    }

    /**
     * The program ID of the shader program. Returns -1 if the shader was not initialized.
     *
     * @return the program ID
     */
    public int getProgramID() {
        // Also -1 again after dispose.
        return shaderProgram;
    }

}
