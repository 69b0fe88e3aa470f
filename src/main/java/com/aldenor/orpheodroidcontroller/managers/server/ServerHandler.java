package com.aldenor.orpheodroidcontroller.managers.server;

import com.aldenor.orpheodroidmodel.tourml.extended.Server;

/**
 * Answer of {@link ServerManager#checkServers(ServerHandler)}.
 */
public interface ServerHandler {

    /**
     * @param server the first reachable server, or null when none answers
     */
    void onCheckedServers(Server server);
}
