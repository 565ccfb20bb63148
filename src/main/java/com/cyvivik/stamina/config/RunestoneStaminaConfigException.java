/*
 * Unchecked exception that carries a message plus a fixed list of config validation errors.
 */
package com.cyvivik.stamina.config;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class RunestoneStaminaConfigException extends RuntimeException {

    private final List<String> validationErrors;

    /**
     * List.copyOf snapshots the list and rejects null elements.
     */
    public RunestoneStaminaConfigException(String message, List<String> validationErrors) {
        super(message);
        Objects.requireNonNull(validationErrors, "validationErrors");
        this.validationErrors = Collections.unmodifiableList(List.copyOf(validationErrors));
    }

    public List<String> getValidationErrors() {
        return validationErrors;
    }
}
