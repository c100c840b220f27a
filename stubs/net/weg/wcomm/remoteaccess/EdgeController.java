/*
 * Stand-in for the outside remote-access library (not available): the edge side of remote
 * access, started by the "wram" program argument. It only logs that it started.
 */
package net.weg.wcomm.remoteaccess;

import java.util.logging.Logger;

public class EdgeController {

    public EdgeController() {
        Logger.getLogger(EdgeController.class.getName()).info("Remote access edge controller started");
    }
}
