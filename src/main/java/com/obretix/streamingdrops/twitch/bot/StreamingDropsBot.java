/*
 * Connects a bot account to one Twitch broadcaster's channel and passes chat messages,
 * channel-point redemptions and raids to BotFunctions, which is built from the given Service. The
 * constructor runs init before joinChannel, because joinChannel needs the client and the
 * credential that init creates. sendTwitchMessage and disconnect then use that same client. The
 * broadcaster name is stored in lower case and handed to the reward and raid handlers.
 */
package com.obretix.streamingdrops.twitch.bot;

import com.github.philippheuer.credentialmanager.domain.OAuth2Credential;
import com.github.philippheuer.events4j.simple.SimpleEventHandler;
import com.github.twitch4j.TwitchClient;
import com.github.twitch4j.TwitchClientBuilder;
import com.github.twitch4j.chat.events.channel.ChannelMessageEvent;
import com.github.twitch4j.chat.events.channel.RaidEvent;
import com.github.twitch4j.pubsub.events.RewardRedeemedEvent;
import com.obretix.streamingdrops.base.DefaultValue;
import com.obretix.streamingdrops.service.Service;

import java.util.Arrays;

import net.md_5.bungee.api.ChatColor;

public class StreamingDropsBot {
    private OAuth2Credential credential;
    private TwitchClient twitchClient;
    private Service service;
    private BotFunctions functions;
    private String broadcaster;

    public StreamingDropsBot(Service service, String broadcaster) {
        this.init(service);
        this.broadcaster = broadcaster.toLowerCase();
        this.joinChannel(broadcaster);
    }

    private void init(Service service) {
        this.service = service;
        this.functions = new BotFunctions(service);
        this.credential = new OAuth2Credential(functions.getBotName(), functions.getBotOAuth());
        // The bot name, OAuth token, client ID and secret all come from BotFunctions. Chat, Helix
        // and PubSub are enabled, and the chat and request queues each hold 100 entries.
        this.twitchClient = TwitchClientBuilder.builder()
                .withEnableChat(true)
                .withChatAccount(credential)
                .withDefaultEventHandler(SimpleEventHandler.class)
                .withEnableHelix(true)
                .withChatQueueSize(100)
                .withEnablePubSub(true)
                .withRequestQueueSize(100)
                .withClientId(functions.getBotClientID())
                .withClientSecret(functions.getBotSecretKey())
                .build();
    }

    public String getBroadcaster() {
        return broadcaster;
    }

    public void sendTwitchMessage(String[] args) {
        // With no arguments nothing is sent, and with only a channel name an empty message is
        // sent.
        if (args.length == 0) return;
        String streamer = args[0];
        // The first argument is the target channel and the rest are joined with spaces, so
        // {"alice","hi","there"} sends "hi there" to alice.
        String chatMessage = String.join(" ", Arrays.asList(args).subList(1, args.length));
        boolean isAnnouncement = chatMessage.startsWith(DefaultValue.announcement);
        // Only the leading marker is removed.
        if (isAnnouncement) chatMessage = chatMessage.substring(DefaultValue.announcement.length());
        // The streamer placeholder is replaced with the target channel name, after any
        // announcement marker has been removed.
        chatMessage = chatMessage.replace(DefaultValue.placeholderStreamer, streamer);
        // Colour codes are stripped so they do not show up as raw characters in Twitch chat.
        chatMessage = ChatColor.stripColor(chatMessage);
        if (isAnnouncement) this.twitchClient.getChat().sendAnnouncement(streamer, chatMessage);
        else this.twitchClient.getChat().sendMessage(streamer, chatMessage);
    }

    /**
     * Chat and PubSub are disconnected before the client itself is closed.
     */
    public void disconnect() {
        twitchClient.getChat().disconnect();
        twitchClient.getPubSub().disconnect();
        twitchClient.close();
    }

    private void joinChannel(String channel) {
        this.twitchClient.getChat().joinChannel(channel);

        // Every chat message in a joined channel is passed to the chat command handler with the
        // channel name, the sender and the text.
        twitchClient.getEventManager().onEvent(ChannelMessageEvent.class, event ->
                functions.runChatCommands(event.getChannel().getName(), event.getUser().getName(), event.getMessage())
        );
        // The PubSub subscriptions use the bot credential and the channel ID that BotFunctions
        // looks up from the channel name.
        this.twitchClient.getPubSub().listenForChannelPointsRedemptionEvents(credential, functions.getChannelID(channel));
        this.twitchClient.getEventManager().onEvent(RewardRedeemedEvent.class, event ->
                functions.sendTwitchRewards(broadcaster,
                        event.getRedemption().getUser().getDisplayName().toLowerCase(),
                        event.getRedemption().getReward().getTitle(),
                        event.getRedemption().getUserInput())
        );
        this.twitchClient.getPubSub().listenForRaidEvents(credential, functions.getChannelID(channel));
        this.twitchClient.getEventManager().onEvent(RaidEvent.class, raidEvent -> {
            this.service.debugMessage(String.format("Raid from %1s with %2s viewers detected", raidEvent.getRaider().getName(), raidEvent.getViewers()));
            // The raider's name is lowercased before random drops are handed out for the raid's
            // viewer count.
            functions.randomDropsOnRaid(broadcaster, raidEvent.getRaider().getName().toLowerCase(), raidEvent.getViewers());
        });
    }
}
