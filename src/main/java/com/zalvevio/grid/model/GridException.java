package com.zalvevio.grid.model;

/**
 * A failure reported by the grid agent or the grid (DRM) system behind it.
 */
public class GridException extends Exception {

    private static final long serialVersionUID = 1L;

    public GridException(String message) {
        super(message);
    }

    public GridException(String message, Throwable cause) {
        super(message, cause);
    }

    public GridException(Throwable cause) {
        super(cause);
    }
}
