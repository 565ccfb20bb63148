/*
 * Ties a player's stamina session to server join and quit events. On join, saved stamina and
 * well-rested state are loaded into the in-memory services before the boss bar is shown. On quit,
 * a snapshot is saved first, and then the boss bar and the in-memory stamina state are released.
 * The order matters: saving must happen while the state still exists in the manager.
 */
package com.cyvivik.stamina.listener;

import com.cyvivik.stamina.service.StaminaBossBarService;
import com.cyvivik.stamina.service.StaminaManager;
import com.cyvivik.stamina.service.StaminaPersistenceException;
import com.cyvivik.stamina.service.StaminaPersistenceService;
import com.cyvivik.stamina.service.StaminaWellRestedService;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class StaminaPlayerLifecycleListener implements Listener {

    private final JavaPlugin plugin;
    private final StaminaManager staminaManager;
    private final StaminaBossBarService bossBarService;
    private final StaminaWellRestedService wellRestedService;
    private final StaminaPersistenceService persistenceService;

    public StaminaPlayerLifecycleListener(
        JavaPlugin plugin,
        StaminaManager staminaManager,
        StaminaBossBarService bossBarService,
        StaminaWellRestedService wellRestedService,
        StaminaPersistenceService persistenceService
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.staminaManager = Objects.requireNonNull(staminaManager, "staminaManager");
        this.bossBarService = Objects.requireNonNull(bossBarService, "bossBarService");
        this.wellRestedService = Objects.requireNonNull(wellRestedService, "wellRestedService");
        this.persistenceService = Objects.requireNonNull(persistenceService, "persistenceService");
    }

    /**
     * Public so the same setup can be run for a player outside the join event. A null player is
     * ignored.
     */
    public void initializePlayerSession(Player player) {
        if (player == null) {
            return;
        }
        UUID playerId = player.getUniqueId();
        // Hydration runs before the boss bar is created, so the first bar drawn can reflect the
        // loaded values.
        persistenceService.hydratePlayer(playerId, staminaManager, wellRestedService);
        bossBarService.handlePlayerJoin(player);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        initializePlayerSession(event.getPlayer());
    }

    /**
     * LOWEST priority makes this handler run before quit handlers registered at higher priorities,
     * so the snapshot is taken before they act.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        try {
            persistenceService.savePlayerSnapshot(playerId, staminaManager, wellRestedService);
        } catch (StaminaPersistenceException ex) {
            // A save failure is only logged, so cleanup below still runs and the player's
            // in-memory state is removed either way.
            plugin.getLogger().warning("Failed to persist stamina data for quitting player " + playerId + ": " + ex.getMessage());
        }
        bossBarService.handlePlayerQuit(playerId);
        // This must stay last, because the save above reads the state this call removes.
        staminaManager.removeState(playerId);
    }
}
