// Mockito stand-in for the BungeeCord proxy and Twitch.
package com.obretix.streamingdrops;

import static org.mockito.Mockito.*;

import com.github.philippheuer.events4j.core.EventManager;
import com.github.twitch4j.*;
import com.github.twitch4j.chat.events.channel.*;
import com.github.twitch4j.common.events.domain.*;
import com.github.twitch4j.helix.TwitchHelixBuilder;
import com.github.twitch4j.pubsub.events.RewardRedeemedEvent;

import java.io.*;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.PluginManager;
import org.junit.Test;

/**
 * Enables the real plugin code on a mocked proxy and Twitch client, then drives commands and
 * events and checks the console commands and chat calls that result. main runs the same setup
 * interactively from standard input.
 */
public class ProxyExampleTest {
    /**
     * Static so the test and main can inspect the client handed out during onEnable.
     */
    static TwitchClient twitch;

    static StreamingDrops enable(File folder) {
        var proxy = mock(ProxyServer.class, RETURNS_DEEP_STUBS);
        // A spied real PluginManager lets registerCommand and dispatchCommand run for real, so
        // "twitchmessage" reaches the registered command.
        doReturn(spy(new PluginManager(proxy))).when(proxy).getPluginManager();
        // The console is granted every permission, so permission-guarded commands execute.
        when(proxy.getConsole().hasPermission(any())).thenReturn(true);
        twitch = mock(TwitchClient.class, RETURNS_DEEP_STUBS);
        // A real EventManager with auto-discovery delivers published events to the handlers it
        // registers.
        when(twitch.getEventManager()).thenReturn(new EventManager());
        twitch.getEventManager().autoDiscovery();
        // RETURNS_SELF makes every fluent builder call return the same builder, so any chain ends
        // at build() returning the mocked client.
        var builder = mock(TwitchClientBuilder.class, RETURNS_SELF);
        when(builder.build()).thenReturn(twitch);
        // Real methods run, but getProxy, getDataFolder and getLogger can be overridden and
        // runCommand calls can be verified.
        var plugin = mock(StreamingDrops.class, CALLS_REAL_METHODS);
        doReturn(proxy).when(plugin).getProxy();
        doReturn(folder).when(plugin).getDataFolder();
        doReturn(proxy.getLogger()).when(plugin).getLogger();
        // The static mocks are active only during onEnable, where clients and Helix lookups are
        // built, and they are closed afterwards.
        try (var clients = mockStatic(TwitchClientBuilder.class, invocation -> builder);
             var helix = mockStatic(TwitchHelixBuilder.class, RETURNS_DEEP_STUBS)) {
            plugin.onEnable();
        }
        return plugin;
    }

    public static void main(String[] args) {
        var plugin = enable(new File("plugins/StreamingDrops"));
        // Each input line is dispatched as a console command until end of input.
        new BufferedReader(new InputStreamReader(System.in)).lines().forEach(plugin::runCommand);
        plugin.onDisable();
        System.out.println(mockingDetails(twitch.getChat()).printInvocations());
    }

    @Test
    public void pluginRunsItsJobs() {
        // A fresh folder per run makes onEnable copy the bundled config again.
        var plugin = enable(new File("target/" + System.nanoTime()));
        var chat = twitch.getChat();
        verify(chat).joinChannel("streamer");
        // The test expects the "§c" code to be dropped and %streamer% to take the name as typed.
        plugin.runCommand("twitchmessage Streamer \u00a7chi %streamer%");
        plugin.runCommand("twitchmessage streamer /announce a /announce b");
        verify(chat).sendMessage("Streamer", "hi Streamer");
        verify(chat).sendAnnouncement("streamer", "a /announce b");
        var channel = new EventChannel("1", "streamer");
        var viewer = new EventUser("2", "Viewer");
        var reward = mock(RewardRedeemedEvent.class, RETURNS_DEEP_STUBS);
        when(reward.getRedemption().getUser().getDisplayName()).thenReturn("Viewer");
        when(reward.getRedemption().getReward().getTitle()).thenReturn("Hydrate");
        when(reward.getRedemption().getUserInput()).thenReturn("tea");
        // A chat "!hello", a reward redemption with input "tea" and a raid of 2 viewers are
        // published in turn.
        for (Object event : new Object[] {new ChannelMessageEvent(channel, mock(IRCMessageEvent.class), viewer, "!hello"),
                reward, new RaidEvent(null, channel, viewer, 2)}) twitch.getEventManager().publish(event);
        verify(plugin).runCommand("alert Viewer greets streamer");
        verify(plugin).runCommand("alert viewer gives streamer tea");
        // Two raid commands are expected because the raid reports 2 viewers.
        verify(plugin, times(2)).runCommand("alert viewer raids streamer");
        plugin.onDisable();
        verify(chat).disconnect();
        verify(twitch.getPubSub()).disconnect();
    }
}
