/*
 * Checked API exception that carries an optional message but no cause or error type.
 */
package com.soltevo.mcpv.exception;

public class McpvApiException extends Exception {
    private static final long serialVersionUID = 1L;

    public McpvApiException() {
        super();
    }

    public McpvApiException(String message) {
        super(message);
    }
}
