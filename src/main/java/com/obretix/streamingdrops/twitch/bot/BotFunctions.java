/*
 * Maps Twitch activity to console commands by looking up command lists in the config under a chat
 * keyword, a reward title or the raid drop pool. Each command has its placeholders filled in and
 * is sent through Service. The class also exposes the bot credentials and resolves a channel ID
 * through the Helix API.
 */
package com.obretix.streamingdrops.twitch.bot;

import com.github.twitch4j.helix.TwitchHelixBuilder;
import com.obretix.streamingdrops.base.DefaultValue;
import com.obretix.streamingdrops.service.Service;

import java.util.List;

public class BotFunctions {
    private Service service;

    public BotFunctions(Service service) {
        this.service = service;
    }

    public String getBotName() {
        return service.getString("bot.name");
    }

    public String getBotOAuth() {
        return service.getString("bot.oauth");
    }

    public String getBotClientID() {
        return service.getString("bot.client-id");
    }

    public String getBotSecretKey() {
        return service.getString("bot.secret-key");
    }

    /**
     * A new Helix client is built on each call and the first returned user is taken, so an unknown
     * channel throws IndexOutOfBoundsException.
     */
    public String getChannelID(String channel) {
        return TwitchHelixBuilder.builder().withClientId(getBotClientID()).withClientSecret(getBotSecretKey()).build()
                .getUsers(getBotOAuth(), null, List.of(channel)).execute().getUsers().get(0).getId();
    }

    public void runChatCommands(String channel, String user, String message) {
        // Only the first word selects the list, so "!hello there" reads "chat-commands.!hello",
        // and %input% becomes empty.
        run(service.getStringList("chat-commands." + message.split(" ")[0]), channel, user, "");
    }

    public void sendTwitchRewards(String broadcaster, String user, String reward, String input) {
        // A null input is turned into "" because String.replace rejects a null replacement.
        run(service.getStringList("rewards." + reward), broadcaster, user, input == null ? "" : input);
    }

    public void randomDropsOnRaid(String broadcaster, String raider, int viewers) {
        List<String> drops = service.getStringList("raid-drops");
        // One drop is drawn per viewer, with repeats allowed: 2 viewers run two drawn commands. An
        // empty pool or a count of zero or less runs nothing.
        for (int i = 0; i < viewers && !drops.isEmpty(); i++) run(List.of(drops.get((int) (Math.random() * drops.size()))), broadcaster, raider, "");
    }

    private void run(List<String> commands, String streamer, String user, String input) {
        // Input is replaced last, so placeholder text typed by a viewer stays literal.
        for (String command : commands) service.runCommand(command.replace(DefaultValue.placeholderStreamer, streamer)
                .replace(DefaultValue.placeholderUser, user).replace(DefaultValue.placeholderInput, input));
    }
}
