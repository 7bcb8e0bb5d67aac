/*
 * Tracks one browser's LiveReload connection: onConnect registers it with a ConnectionManager,
 * onText answers a hello command with the server's greeting, and onClose unregisters it.
 * Subclasses supply send as the transport.
 */
package mineno.livereload;

import mineno.vertx.util.JsonUtils;

import java.io.IOException;

/**
 * A browser's connection that speaks the LiveReload protocol.
 */
public abstract class AbstractConnection {

  protected static final String HELLO = "{\"command\":\"hello\",\"protocols\":[\"" + LiveReload.PROTOCOL
      + "\"],\"serverName\":\"mineno-vertx\"}";

  protected ConnectionManager connectionManager;

  public void onConnect(ConnectionManager connectionManager) {
    this.connectionManager = connectionManager;
    connectionManager.add(this);
  }

  public void onText(String message) throws IOException {
    // Other commands, such as info, need no answer
    if ("hello".equals(JsonUtils.read(message, "command"))) {
      send(HELLO);
    }
  }

  public void onClose() throws IOException {
    // The manager is null until onConnect runs, so a close before connect is ignored instead of
    // throwing.
    if (null != this.connectionManager) {
      this.connectionManager.remove(this);
    }
  }

  public abstract void send(String message) throws IOException;
}
