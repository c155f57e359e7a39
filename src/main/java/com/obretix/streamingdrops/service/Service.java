/*
 * Host operations the bots need: config lookup, console command dispatch and debug logging.
 */
package com.obretix.streamingdrops.service;

import java.util.List;

public interface Service {
    String getString(String path);

    List<String> getStringList(String path);

    void runCommand(String command);

    void debugMessage(String message);
}
