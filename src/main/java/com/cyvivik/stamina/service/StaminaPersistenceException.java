/*
 * Unchecked exception for stamina persistence failures, created with or without an underlying
 * cause.
 */
package com.cyvivik.stamina.service;

public final class StaminaPersistenceException extends RuntimeException {
    public StaminaPersistenceException(String message) {
        super(message);
    }

    public StaminaPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
