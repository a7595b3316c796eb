/*
 * Creates the media server on the first call and caches it in a static field; synchronized stops
 * two concurrent first calls from each starting a server.
 */
package com.mivorio.dev455392.app656479;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;

import mediaserver.MediaServer;

/** The one stand-in media server the tests share: port 8765 over stubs/server/media, started once per JVM. */
public final class TestMediaServer {
    public static final int PORT = 8765;
    private static MediaServer server;

    private TestMediaServer() {
    }

    public static synchronized MediaServer start() {
        if (server == null) {
            MediaServer s = new MediaServer(PORT, new File("stubs/server/media"));
            try {
                s.start();
            } catch (BindException e) {
                // already serving: started by this JVM under another Robolectric class loader
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // The instance is cached even after a BindException, so it never started, but requests
            // still reach the server already bound to the port.
            server = s;
        }
        return server;
    }
}
