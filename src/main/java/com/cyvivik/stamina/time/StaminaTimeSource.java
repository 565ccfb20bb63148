package com.cyvivik.stamina.time;

import java.time.Instant;

/**
 * Pluggable source of the current time for stamina logic.
 */
@FunctionalInterface
public interface StaminaTimeSource {

    /**
     * Returns the current instant that stamina mutations stamp and compare against.
     */
    Instant now();
}
