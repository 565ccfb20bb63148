/*
 * Checks that PlayerStaminaState keeps current stamina between its minimum and maximum under every
 * mutation, and reports how much each change actually applied. The constructor takes the player
 * id, minimum, maximum and starting value, and clamps the start to the range. The percent is
 * measured over the span from minimum to maximum, not from zero. The second test checks that the
 * last consumption time moves only when a non-negligible amount is consumed.
 */
package com.cyvivik.stamina.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cyvivik.stamina.service.StaminaMutationResult;

import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PlayerStaminaStateTest {
    private static final Instant T1 = Instant.ofEpochMilli(1_000L);
    private static final Instant T2 = Instant.ofEpochMilli(2_000L);

    @Test
    void everyMutationStaysWithinMinAndMax() {
        // A maximum of 5 below the minimum of 10 is rejected.
        assertThrows(IllegalArgumentException.class, () -> new PlayerStaminaState(UUID.randomUUID(), 10, 5, 5));
        // The starting value of 500 is clamped to the maximum of 110.
        PlayerStaminaState state = new PlayerStaminaState(UUID.randomUUID(), 10, 110, 500);
        assertEquals(110, state.getCurrentStamina());

        // Only 100 can be taken before the floor of 10, so the applied amount is 100 and the
        // percent is (10 - 10) / (110 - 10) = 0.
        StaminaMutationResult consumed = state.consume(150, T1);
        assertEquals(10, state.getCurrentStamina());
        assertEquals(100, consumed.appliedAmount());
        assertEquals(0.0, state.getStaminaPercent());

        // Restore is capped at the maximum in the same way: 200 is asked for and 100 applied.
        StaminaMutationResult restored = state.restore(200);
        assertEquals(110, state.getCurrentStamina());
        assertEquals(100, restored.appliedAmount());
        assertThrows(IllegalArgumentException.class, () -> state.restore(-1));
        assertThrows(IllegalArgumentException.class, () -> state.consume(-1, T1));

        // Lowering the maximum to 60 pulls current stamina down from 110 to 60.
        state.setMaxStamina(60);
        assertEquals(60, state.getCurrentStamina());
        assertEquals(100.0, state.getStaminaPercent());
        // A maximum below the minimum of 10 is rejected here too.
        assertThrows(IllegalArgumentException.class, () -> state.setMaxStamina(9));
        state.setCurrentStamina(35);
        // (35 - 10) / (60 - 10) = 50 percent.
        assertEquals(50.0, state.getStaminaPercent());

        // With minimum equal to maximum the range is zero, and the percent reports 100 instead of
        // dividing by zero.
        state.setMaxStamina(10);
        assertEquals(100.0, state.getStaminaPercent(), "no range: at max is full");
    }

    @Test
    void onlyARealConsumptionMovesTheConsumptionTime() {
        PlayerStaminaState state = new PlayerStaminaState(UUID.randomUUID(), 0, 100, 100);
        assertNull(state.getLastConsumptionTime());
        // A zero amount leaves the consumption time unset.
        state.consume(0.0, T1);
        assertNull(state.getLastConsumptionTime());
        state.consume(5, T1);
        assertEquals(T1, state.getLastConsumptionTime());
        // A tiny amount counts as no consumption, so the time stays at T1.
        state.consume(1e-12, T2);
        assertEquals(T1, state.getLastConsumptionTime());
        // Restoring leaves the consumption time alone.
        state.restore(5);
        assertEquals(T1, state.getLastConsumptionTime());
    }
}
