/*
 * Handles the /rstamina command, which has two subcommands behind one permission. The reload
 * subcommand delegates to the plugin's reload and disables the plugin if that throws. The
 * installoraxenassets subcommand merges a bundled brew item definition into an Oraxen items file
 * on an asynchronous task, then posts its message back on the main thread. The merge removes any
 * earlier managed block between the marker comments and any hand-written top-level entries for the
 * three brew IDs, then appends a fresh managed block. It keeps the file's line-ending style and
 * skips the write when nothing changes.
 */
package com.cyvivik.stamina.commands;

import com.cyvivik.stamina.RunestoneStamina;
import com.cyvivik.stamina.config.RunestoneStaminaConfigException;
import com.cyvivik.stamina.service.StaminaPersistenceException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StaminaCommandRegistrar implements CommandExecutor, TabCompleter {
    private static final String RELOAD_PERMISSION = "runestonestamina.reload";
    private static final String ROOT_COMMAND = "rstamina";
    private static final String RELOAD_SUBCOMMAND = "reload";
    private static final String INSTALL_ORAXEN_ASSETS_SUBCOMMAND = "installoraxenassets";
    /**
     * Markers are compared against trimmed lines, so indentation around them in the target file is
     * tolerated.
     */
    private static final String MANAGED_SECTION_START = "# >>> RUNESTONESTAMINA_BREWS_START";
    private static final String MANAGED_SECTION_END = "# <<< RUNESTONESTAMINA_BREWS_END";
    private static final String BREW_BUNDLE_RESOURCE = "oraxen/items/runestonemmo_stamina_brews.yml";
    private static final String TARGET_RELATIVE_PATH = "plugins/Oraxen/items/runestonemmo_items.yml";
    /**
     * These keys are matched case-insensitively and removed outside the managed block, so the
     * appended section does not duplicate them.
     */
    private static final Set<String> STAMINA_BREW_IDS = Set.of("wayfarers_sip", "stonewake_draught", "kings_rune_brew");

    private final RunestoneStamina plugin;

    public StaminaCommandRegistrar(RunestoneStamina plugin) {
        this.plugin = plugin;
    }

    public void register() {
        // The command has to be declared in plugin.yml; otherwise a warning is logged and the
        // plugin runs without any command.
        PluginCommand staminaCommand = this.plugin.getCommand(ROOT_COMMAND);
        if (staminaCommand == null) {
            this.plugin.getLogger().warning("Command '/" + ROOT_COMMAND + "' was not found in plugin.yml.");
            return;
        }

        staminaCommand.setExecutor(this);
        staminaCommand.setTabCompleter(this);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!command.getName().equalsIgnoreCase(ROOT_COMMAND)) return false;
        // Returning false makes Bukkit show the command's usage text. That happens for zero or
        // several arguments and for an unknown subcommand.
        if (args.length != 1) return false;

        String subcommand = args[0].toLowerCase(Locale.ROOT);
        // One permission gates both subcommands, and it is checked before the subcommand name, so
        // a sender without it gets the denial message even for an unknown word.
        if (!sender.hasPermission(RELOAD_PERMISSION)) {
            sender.sendMessage("[RunestoneStamina] You do not have permission to run this command.");
            return true;
        }

        if (RELOAD_SUBCOMMAND.equals(subcommand)) {
            return handleReload(sender);
        }
        if (INSTALL_ORAXEN_ASSETS_SUBCOMMAND.equals(subcommand)) {
            return handleInstallOraxenAssets(sender);
        }
        return false;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!command.getName().equalsIgnoreCase(ROOT_COMMAND)) return List.of();
        if (!sender.hasPermission(RELOAD_PERMISSION)) return List.of();
        if (args.length == 1) {
            List<String> suggestions = new ArrayList<>();
            // Prefix match is case-insensitive. An empty argument suggests both subcommands, "r"
            // suggests only reload, and "i" only installoraxenassets.
            String prefix = args[0].toLowerCase(Locale.ROOT);
            if (RELOAD_SUBCOMMAND.startsWith(prefix)) suggestions.add(RELOAD_SUBCOMMAND);
            if (INSTALL_ORAXEN_ASSETS_SUBCOMMAND.startsWith(prefix)) suggestions.add(INSTALL_ORAXEN_ASSETS_SUBCOMMAND);
            return suggestions;
        }
        return List.of();
    }

    private boolean handleReload(CommandSender sender) {
        try {
            this.plugin.reloadStaminaModule();
            sender.sendMessage("[RunestoneStamina] Reload completed successfully.");
        } catch (RunestoneStaminaConfigException | StaminaPersistenceException ex) {
            // A failed reload has already stopped the old services, so the plugin is disabled
            // rather than left half-running.
            sender.sendMessage("[RunestoneStamina] Reload failed: " + ex.getMessage());
            this.plugin.getLogger().severe("RunestoneStamina reload failed: " + ex.getMessage());
            this.plugin.getServer().getPluginManager().disablePlugin(this.plugin);
        } catch (Exception ex) {
            sender.sendMessage("[RunestoneStamina] Reload failed due to an unexpected error.");
            this.plugin.getLogger().severe("RunestoneStamina reload failed due to unexpected error: " + ex.getMessage());
            this.plugin.getServer().getPluginManager().disablePlugin(this.plugin);
        }
        return true;
    }

    private boolean handleInstallOraxenAssets(CommandSender sender) {
        sender.sendMessage("[RunestoneStamina] Installing stamina brew Oraxen assets...");
        // File work runs off the main thread, and the result message is sent back through runTask
        // so the sender is messaged on the main thread. Returning true right away means the sender
        // first sees the progress message.
        Bukkit.getScheduler().runTaskAsynchronously(this.plugin, () -> {
            AssetInstallResult result = installOraxenAssets();
            Bukkit.getScheduler().runTask(this.plugin, () -> sender.sendMessage("[RunestoneStamina] " + result.message));
        });
        return true;
    }

    private AssetInstallResult installOraxenAssets() {
        if (!this.plugin.getServer().getPluginManager().isPluginEnabled("Oraxen")) {
            return AssetInstallResult.failure("Oraxen is not installed/enabled. Nothing to do.");
        }

        String bundledBrewContent;
        try {
            bundledBrewContent = readBundledBrewContent();
        } catch (IOException ex) {
            this.plugin.getLogger().severe("Failed to read bundled stamina brew Oraxen content: " + ex.getMessage());
            return AssetInstallResult.failure("Install failed: unable to read bundled stamina brew asset content.");
        }

        // Resolved against the server's world container rather than this plugin's data folder.
        Path targetPath = this.plugin.getServer().getWorldContainer().toPath().resolve(TARGET_RELATIVE_PATH);
        boolean existedBefore = Files.exists(targetPath);
        String existingContent;
        try {
            // Parent directories are created up front so a missing items folder still lets the
            // file be created; a missing file is treated as empty content.
            Files.createDirectories(targetPath.getParent());
            existingContent = existedBefore ? Files.readString(targetPath, StandardCharsets.UTF_8) : "";
        } catch (IOException ex) {
            this.plugin.getLogger().severe("Failed to prepare Oraxen target file for install: " + ex.getMessage());
            return AssetInstallResult.failure("Install failed: unable to access " + TARGET_RELATIVE_PATH + ".");
        }

        // The file keeps CRLF if it contains any CRLF pair and LF otherwise. The merge works on LF
        // internally and converts back at the end.
        String lineSeparator = existingContent.contains("\r\n") ? "\r\n" : "\n";
        String strippedManaged = stripManagedSection(existingContent);
        // Order matters: the managed pass runs first so the markers and the managed comment line
        // are removed along with the brews. The legacy pass alone would drop only the brew keys
        // and their bodies and leave the markers behind.
        String strippedLegacyBlocks = stripTopLevelLegacyBrewBlocks(strippedManaged);
        String mergedContent = appendManagedSection(strippedLegacyBlocks, bundledBrewContent, lineSeparator);

        // The comparison ignores line-ending differences, so a second install on an unchanged file
        // reports up to date and does not rewrite it.
        if (isContentEquivalent(existingContent, mergedContent)) {
            return AssetInstallResult.success("Oraxen stamina brew section is already up to date in " + TARGET_RELATIVE_PATH + ".");
        }

        try {
            Files.writeString(targetPath, mergedContent, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            this.plugin.getLogger().severe("Failed writing Oraxen stamina brew section: " + ex.getMessage());
            return AssetInstallResult.failure("Install failed: unable to write " + TARGET_RELATIVE_PATH + ".");
        }

        if (existedBefore) {
            return AssetInstallResult.success("Updated stamina brew section in " + TARGET_RELATIVE_PATH + ".");
        }
        return AssetInstallResult.success("Created " + TARGET_RELATIVE_PATH + " with stamina brew section.");
    }

    private String readBundledBrewContent() throws IOException {
        try (InputStream in = this.plugin.getResource(BREW_BUNDLE_RESOURCE)) {
            // getResource returns null when the resource is absent from the plugin jar. That is
            // turned into an IOException so the caller's single catch reports it.
            if (in == null) {
                throw new IOException("Missing resource: " + BREW_BUNDLE_RESOURCE);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String stripManagedSection(String content) {
        if (content == null || content.isEmpty()) return "";
        String normalized = normalizeLineEndings(content);
        // The -1 limit keeps trailing empty strings, so every line, including a final empty one,
        // is re-emitted with a newline. For example "a\n" comes out as "a\n\n", and
        // appendManagedSection later trims the surplus.
        String[] lines = normalized.split("\n", -1);
        StringBuilder out = new StringBuilder(normalized.length());
        boolean inManagedSection = false;
        for (String line : lines) {
            String trimmed = line.trim();
            // Lines from a start marker through the next end marker, inclusive, are dropped.
            // Several blocks are all removed, and a start marker with no end drops everything
            // after it.
            if (!inManagedSection && MANAGED_SECTION_START.equals(trimmed)) {
                inManagedSection = true;
                continue;
            }
            if (inManagedSection) {
                if (MANAGED_SECTION_END.equals(trimmed)) {
                    inManagedSection = false;
                }
                continue;
            }
            out.append(line).append('\n');
        }
        return out.toString();
    }

    // Removes unmanaged top-level brew entries together with their indented bodies.
    private static String stripTopLevelLegacyBrewBlocks(String content) {
        if (content == null || content.isEmpty()) return "";
        String normalized = normalizeLineEndings(content);
        String[] lines = normalized.split("\n", -1);
        StringBuilder out = new StringBuilder(normalized.length());

        int index = 0;
        while (index < lines.length) {
            String line = lines[index];
            // When a brew key matches, the following indented and blank lines are skipped until
            // the next non-blank unindented line. For "wayfarers_sip:", "  material: POTION", "",
            // "other:", only "other:" survives, so blank spacing before the next key is consumed
            // too.
            if (isTopLevelBrewKeyLine(line)) {
                index++;
                while (index < lines.length) {
                    String next = lines[index];
                    if (next.isBlank()) {
                        index++;
                        continue;
                    }
                    if (!startsWithIndentation(next)) break;
                    index++;
                }
                continue;
            }
            out.append(line).append('\n');
            index++;
        }
        return out.toString();
    }

    private static boolean isTopLevelBrewKeyLine(String line) {
        if (line == null || line.isEmpty()) return false;
        if (startsWithIndentation(line)) return false;

        String trimmed = line.trim();
        // Comment lines are ignored even if they mention a brew ID.
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return false;

        int keyEnd = trimmed.indexOf(':');
        // Requires a non-empty key before the first colon, so a line that starts with a colon or
        // has none is never a brew key. Keys are lowercased, so "Wayfarers_Sip:" matches.
        if (keyEnd <= 0) return false;

        String key = trimmed.substring(0, keyEnd).trim().toLowerCase(Locale.ROOT);
        return STAMINA_BREW_IDS.contains(key);
    }

    private static boolean startsWithIndentation(String line) {
        // Any leading whitespace character, space or tab, counts as indentation; an empty line
        // does not.
        return !line.isEmpty() && Character.isWhitespace(line.charAt(0));
    }

    private static String appendManagedSection(String existingContent, String bundledBrewContent, String lineSeparator) {
        String base = trimTrailingWhitespaceLines(normalizeLineEndings(existingContent));
        String body = trimTrailingWhitespaceLines(normalizeLineEndings(bundledBrewContent));
        StringBuilder out = new StringBuilder(base.length() + body.length() + 256);

        // A blank line separates existing content from the block only when there is existing
        // content, so a new file starts directly with the start marker.
        if (!base.isBlank()) {
            out.append(base).append('\n').append('\n');
        }

        out.append(MANAGED_SECTION_START).append('\n');
        out.append("# Managed by RunestoneStamina (/").append(ROOT_COMMAND).append(" ").append(INSTALL_ORAXEN_ASSETS_SUBCOMMAND).append(")").append('\n');
        out.append(body).append('\n');
        out.append(MANAGED_SECTION_END).append('\n');

        // The text is built with LF and converted once at the end, so the whole file uses the
        // separator chosen from the original content.
        return out.toString().replace("\n", lineSeparator);
    }

    private static String trimTrailingWhitespaceLines(String input) {
        if (input == null || input.isEmpty()) return "";
        int end = input.length();
        while (end > 0) {
            char c = input.charAt(end - 1);
            // Strips trailing spaces and tabs on the last line as well as trailing blank lines;
            // for "a: 1  \n\n" the result is "a: 1".
            if (c != '\n' && c != '\r' && c != ' ' && c != '\t') break;
            end--;
        }
        return input.substring(0, end);
    }

    private static String normalizeLineEndings(String input) {
        if (input == null || input.isEmpty()) return "";
        // CRLF is replaced before lone CR so a Windows line break becomes one LF rather than two.
        return input.replace("\r\n", "\n").replace('\r', '\n');
    }

    private static boolean isContentEquivalent(String left, String right) {
        return normalizeLineEndings(left).equals(normalizeLineEndings(right));
    }

    /**
     * Success and failure build identical objects that hold only the text sent to the command
     * sender.
     */
    private static final class AssetInstallResult {
        private final String message;

        private AssetInstallResult(String message) {
            this.message = message;
        }

        private static AssetInstallResult success(String message) {
            return new AssetInstallResult(message);
        }

        private static AssetInstallResult failure(String message) {
            return new AssetInstallResult(message);
        }
    }
}
