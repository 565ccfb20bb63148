/*
 * Reports the outcome of one stamina change: its kind, stamina before and after, and the amount
 * requested versus the amount applied.
 */
package com.cyvivik.stamina.service;

public record StaminaMutationResult(
        MutationType mutationType,
        double previousStamina,
        double currentStamina,
        double requestedAmount,
        double appliedAmount
) {

    private static final double EPSILON = 1.0E-9D;

    /**
     * Both checks allow a 1e-9 tolerance, so rounding noise does not count as a change or a
     * shortfall.
     */
    public boolean changed() {
        return Math.abs(currentStamina - previousStamina) > EPSILON;
    }

    public boolean fullyApplied() {
        return Math.abs(requestedAmount - appliedAmount) <= EPSILON;
    }

    public enum MutationType {
        SET,
        RESTORE,
        CONSUME,
        RESET
    }
}
