package com.cyvivik.stamina.time;

import java.time.Instant;

/**
 * Stamina time source backed by the host system clock.
 */
public final class SystemStaminaTimeSource implements StaminaTimeSource {

    @Override
    public Instant now() {
        // Follows the system clock, so values can jump if the host clock is adjusted.
        return Instant.now();
    }
}
