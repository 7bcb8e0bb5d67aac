package mineno.livereload;

import mineno.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LiveReload {

  public static final String PROTOCOL = "http://livereload.com/protocols/official-7";

  /** The browser client of the WebJar org.webjars.npm:livereload-js */
  protected static final String SCRIPT = "META-INF/resources/webjars/livereload-js/3.2.2/dist/livereload.js";

  /** The client connects back to ws://host:port/livereload of the server that served it */
  protected static final String INJECTION = "<script src=\"/livereload.js\"></script>";

  /** An empty path matches no stylesheet or image, so the client reloads the page */
  protected static final String RELOAD = "{\"command\":\"reload\",\"path\":\"\",\"liveCSS\":true}";

  protected final ConnectionManager connectionManager;

  /**
   * A concurrent set, so paths can be added and checked from different threads.
   */
  protected final Set<String> loaded = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  /** The client script, read from the classpath on the first request */
  protected byte[] script;

  public LiveReload(ConnectionManager connectionManager) {
    this.connectionManager = connectionManager;
  }

  /**
   * Paths must be canonical both here and in isLoaded, or a served file counts as not loaded.
   */
  public void load(String canonicalPath) {
    this.loaded.add(canonicalPath);
  }

  public boolean isLoaded(String canonicalPath) {
    return this.loaded.contains(canonicalPath);
  }

  /**
   * An IOException from one connection ends the loop, and the connections after it get no reload.
   */
  public void reload() throws IOException {
    for (AbstractConnection connection : this.connectionManager.getConnections()) {
      connection.send(RELOAD);
    }
  }

  public byte[] getLiveReloadScript() throws IOException {
    // The script is read once and kept, so every later call returns the same array.
    if (null == this.script) {
      InputStream in = getClass().getClassLoader().getResourceAsStream(SCRIPT);
      try {
        this.script = StreamUtils.getBytes(in);
      } finally {
        StreamUtils.tryClose(in);
      }
    }
    return this.script;
  }

  /**
   * Builds a new array on each call, so a caller may change it.
   */
  public byte[] getInjectionCode() {
    return INJECTION.getBytes(StandardCharsets.UTF_8);
  }
}
