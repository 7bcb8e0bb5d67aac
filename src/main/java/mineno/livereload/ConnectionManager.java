package mineno.livereload;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The open connections, walked by the file monitor's thread while they come and go.
 */
public class ConnectionManager {

  protected final List<AbstractConnection> connections = new CopyOnWriteArrayList<AbstractConnection>();

  public void add(AbstractConnection connection) {
    this.connections.add(connection);
  }

  public void remove(AbstractConnection connection) {
    this.connections.remove(connection);
  }

  public List<AbstractConnection> getConnections() {
    return this.connections;
  }
}
