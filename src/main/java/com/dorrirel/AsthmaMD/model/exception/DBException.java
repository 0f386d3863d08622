/*
 * Checked exception that can be created with or without a message.
 */
package com.dorrirel.AsthmaMD.model.exception;

public class DBException extends Exception {
    public DBException() {
        super();
    }

    public DBException(String message) {
        super(message);
    }
}
