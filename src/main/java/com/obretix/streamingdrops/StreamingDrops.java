/*
 * Loads config.yml from the plugin data folder, copying the bundled default first when the folder
 * was just created or the file is absent, then builds one StreamingDropsBot per name in the
 * "streamers" list. A "twitchmessage" proxy command forwards its arguments to every bot whose
 * broadcaster matches the first argument. Through the Service interface, bots and BotFunctions
 * read settings and dispatch console commands. The config and bots are only set inside onEnable,
 * so the other methods depend on it having run first.
 */
package com.obretix.streamingdrops;

import com.obretix.streamingdrops.service.Service;
import com.obretix.streamingdrops.twitch.bot.StreamingDropsBot;

import java.io.*;
import java.nio.file.Files;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.*;
import net.md_5.bungee.config.*;

public class StreamingDrops extends Plugin implements Service {
    private Configuration config;
    private List<StreamingDropsBot> bots;

    public void onEnable() {
        File file = new File(getDataFolder(), "config.yml");
        try {
            // The mkdirs check copies the default into a newly made folder, and the exists check
            // stops Files.copy from running on a file that is already there.
            if (getDataFolder().mkdirs() || !file.exists()) Files.copy(getResourceAsStream("config.yml"), file.toPath());
            this.config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        this.bots = getStringList("streamers").stream().map(streamer -> new StreamingDropsBot(this, streamer)).toList();
        getProxy().getPluginManager().registerCommand(this, new Command("twitchmessage", "streamingdrops.message") {
            public void execute(CommandSender sender, String[] args) {
                // The name is compared ignoring case and the whole args array, name included, is
                // passed on; with no arguments nothing is sent.
                for (StreamingDropsBot bot : bots) if (args.length > 0 && bot.getBroadcaster().equalsIgnoreCase(args[0])) bot.sendTwitchMessage(args);
            }
        });
    }

    public void onDisable() {
        bots.forEach(StreamingDropsBot::disconnect);
    }

    public String getString(String path) {
        return config.getString(path);
    }

    public List<String> getStringList(String path) {
        return config.getStringList(path);
    }

    public void runCommand(String command) {
        // Commands run as the proxy console, so player permissions do not apply.
        getProxy().getPluginManager().dispatchCommand(getProxy().getConsole(), command);
    }

    public void debugMessage(String message) {
        // The "debug" flag is read on every call, so output follows the loaded config.
        if (config.getBoolean("debug")) getLogger().info(message);
    }
}
