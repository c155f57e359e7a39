/*
 * Shared constants: an announcement prefix and the placeholders replaced in configured commands.
 */
package com.obretix.streamingdrops.base;

public interface DefaultValue {
    String announcement = "/announce ";
    String placeholderStreamer = "%streamer%";
    String placeholderUser = "%user%";
    String placeholderInput = "%input%";
}
