/*
 * Serves static files from a base directory over Vert.x, injecting a live reload script into HTML
 * pages and caching each response body by request path. The constructor starts a file monitor on
 * the base directory whose observer triggers a live reload and empties the cache when a served
 * file changes. Reflection-based Mapping objects route HTTP paths to html and the "/livereload"
 * WebSocket to livereload, which registers the socket with the shared ConnectionManager that
 * LiveReload notifies.
 */
package mineno.vertx.livereload;

import mineno.livereload.ConnectionManager;
import mineno.livereload.LiveReload;
import mineno.server.FileMonitorServer;
import mineno.util.Assert;
import mineno.util.CollectionMap;
import mineno.util.FilenameUtils;
import mineno.util.Logger;
import mineno.vertx.Mapping;
import mineno.vertx.PathMatcher;
import mineno.vertx.annotation.Path;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.buffer.Buffer;
import org.vertx.java.core.http.HttpServerResponse;
import org.vertx.java.core.http.ServerWebSocket;
import org.vertx.java.core.http.impl.MimeMapping;

public class StaticResourceController {

  protected final Logger logger = Logger.getLogger(getClass());
  protected final ConnectionManager connectionManager = new ConnectionManager();
  protected final LiveReload liveReload = new LiveReload(connectionManager);

  protected final Vertx vertx;
  protected final String baseDir;
  /**
   * Keyed by the request path as received, not the file path, and touched from the monitor's
   * observer as well as from request handlers.
   */
  protected final HashMap<String, Buffer> cache = new HashMap<String, Buffer>();

  public StaticResourceController(Vertx vertx, String baseDir) {
    this.vertx = vertx;
    Assert.notNull(vertx);
    this.baseDir = baseDir;
    Assert.notNull(baseDir);

    // A single listener watches the whole base directory; its File argument, when present, is the
    // changed file.
    CollectionMap<File, Observer> listeners = new CollectionMap<File, Observer>();
    listeners.put(new File(basedir()), new Observer() {

        @Override
        public void update(Observable o, Object arg) {
          try {
            // With no file given, clients are told to reload but the cache is kept.
            if (null == arg) {
              liveReload.reload();
              return;
            }

            // Reload only when a file that has been served changes
            File file = (File) arg;
            // Only files recorded by liveReload.load in html count, so edits to files never served
            // leave both clients and cache alone.
            if (liveReload.isLoaded(file.getCanonicalPath())) {
              liveReload.reload();
              cache.clear();
            }
          } catch (IOException e) {
            logger.info("Reload failed", e);
          }
        }
      });

    FileMonitorServer server = new FileMonitorServer();

    server.setListeners(listeners);
    server.boot();
  }

  protected String basedir() {
    return this.baseDir;
  }

  public ConnectionManager getConnectionManager() {
    return this.connectionManager;
  }

  public LiveReload getLiveReload() {
    return this.liveReload;
  }

  /**
   * Binds each pattern to this instance's public html(HttpServerResponse, String) method;
   * getClass() lets a subclass's public override be found. Reflection failures become
   * IllegalStateException.
   */
  public Mapping[] createMapping(String... patterns) {
    try {
      ArrayList<Mapping> ret = new ArrayList<Mapping>();
      Method method = getClass().getMethod("html", HttpServerResponse.class, String.class);
      for (String pattern : patterns) {
        PathMatcher matcher = new PathMatcher(pattern);
        ret.add(new Mapping(matcher, method, this));
      }
      return ret.toArray(new Mapping[ret.size()]);
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException(e);
    } catch (SecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Answers from the cache first, then the live reload script, then an asynchronous file read; a
   * path outside the base directory or a failed read both get status 400.
   */
  public void html(final HttpServerResponse response, final @Path String path) throws IOException {
    logger.trace("Path: {0}", path);

    if (this.cache.containsKey(path)) {
      putContentType(response, path);
      // A copy is sent so the cached buffer itself is never handed to the response.
      response.end(this.cache.get(path).copy());
      this.logger.info("Access {0}", path);
      return;
    }
    if ("/livereload.js".equals(path)) {
      response.putHeader("Content-Type", "application/javascript");
      response.end(new String(this.liveReload.getLiveReloadScript()));
      return;
    }

    // The request path is joined onto the base before the containment check, so "/../secret"
    // resolves outside the base and is rejected.
    final String filePath = FilenameUtils.append(basedir(), path);
    logger.debug("File path: {0}", filePath);

    if (!isWithinBase(basedir(), new File(filePath))) {
      response.setStatusCode(400);
      response.end();
      return;
    }

    this.vertx.fileSystem().readFile(filePath, new Handler<AsyncResult<Buffer>>() {

        @Override
        public void handle(AsyncResult<Buffer> ar) {
          logger.trace("Result for read: {0}", ar);

          if (ar.failed()) {
            response.setStatusCode(400);
            response.end();
            return;
          }
          Buffer buffer = ar.result();

          File file = new File(filePath);
          // The canonical path is recorded for the change observer; if it cannot be resolved the
          // file is still served, just not tracked.
          try {
            String canonicalPath = file.getCanonicalPath();
            logger.debug("Canonical path: {0}", canonicalPath);
            liveReload.load(canonicalPath);
          } catch (IOException e) {
          }
          // HTML pages get the live reload script appended
          if (path.endsWith(".html")) {
            buffer.appendBuffer(new Buffer(liveReload.getInjectionCode()));
            logger.debug("Injection appended");
          }
          putContentType(response, path);
          // The stored copy already includes any injected script, so cache hits skip the read and
          // the append.
          cache.put(path, buffer.copy());
          response.end(buffer);
          logger.info("Access {0}", path);
        }
      });
  }

  /**
   * No header is set when the extension has no known MIME type.
   */
  private void putContentType(HttpServerResponse response, String path) {
    String ext = FilenameUtils.getExtension(path);
    logger.debug("Extension: {0}", ext);
    String contentType = MimeMapping.getMimeTypeForExtension(ext);
    logger.debug("Content-Type: {0}", contentType);

    if (contentType != null) {
      response.putHeader("Content-Type", contentType);
    }
  }

  /**
   * Compares canonical paths, so ".." and symbolic links are resolved first. With base "/srv/www"
   * the prefix is "/srv/www/": "/srv/www/a.html" passes, while "/srv/www2/a.html" and "/srv/etc"
   * fail.
   */
  private static boolean isWithinBase(String base, File file) throws IOException {
    String basePath = new File(base).getCanonicalPath();
    String filePath = file.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return filePath.equals(basePath) || filePath.startsWith(prefix);
  }

  /**
   * Maps "/livereload" to the public livereload(ServerWebSocket) method of this instance.
   */
  public Mapping getWebSocketMapping() {
    try {
      Method method = getClass().getMethod("livereload", ServerWebSocket.class);
      return new Mapping(new PathMatcher("/livereload"), method, this);
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException(e);
    } catch (SecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The connection wires its own data and close handlers onto the socket.
   */
  public void livereload(final ServerWebSocket ws) throws IOException {
    new VertxWebSocketConnection(ws).onConnect(this.connectionManager);
  }
}
