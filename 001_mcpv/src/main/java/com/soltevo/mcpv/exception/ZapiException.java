package com.soltevo.mcpv.exception;

import java.io.Serializable;

/**
 * Exception class to handle different ZAPI exceptions, type attribute is used to extract the exact
 * area of error.
 */
public class ZapiException extends Exception implements Serializable {
    private static final long serialVersionUID = 3805641847165579034L;

    /**
     * Lets callers tell the area of error apart without parsing the message text.
     */
    public static enum Type {
        DUPLICATE_CONTROLLER,
        AUTHENTICATION_FAILURE,
        UNKNOWN_HOST,
        CONNECTION_FAILURE,
        HAS_NO_MANAGEMENT_IP,
        CONNECTION_EXCEPTION,
        OTHER
    }
    
    private Type type;

    /**
     * Leaves type null, unlike the message-only constructor, which sets OTHER.
     */
    public ZapiException() {
        super();
    }

    public ZapiException(String message) {
        super(message);
        type = Type.OTHER;
    }

    public ZapiException(String message, Type type) {
        super(message);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
