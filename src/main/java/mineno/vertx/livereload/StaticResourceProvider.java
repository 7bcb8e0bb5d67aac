/*
 * Serves static files for annotated routes and a live reload WebSocket, with each file read
 * synchronously from a base directory. The constructor registers this object with a file monitor,
 * and update feeds change events into a DefferedTask built around this Runnable, whose run tells
 * connected clients to reload. HTML pages get the reload script appended, and files outside the
 * base directory or unreadable are answered with 400.
 */
package mineno.vertx.livereload;

import mineno.async.DefferedTask;
import mineno.livereload.ConnectionManager;
import mineno.livereload.LiveReload;
import mineno.server.FileMonitorServer;
import mineno.util.FilenameUtils;
import mineno.util.Logger;
import mineno.util.StreamUtils;
import mineno.vertx.annotation.Path;
import mineno.vertx.annotation.Route;
import mineno.vertx.annotation.WebSocket;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import org.vertx.java.core.buffer.Buffer;
import org.vertx.java.core.http.HttpServerResponse;
import org.vertx.java.core.http.ServerWebSocket;
import org.vertx.java.core.http.impl.MimeMapping;

public class StaticResourceProvider implements Observer, Runnable {

  protected final Logger logger = Logger.getLogger(getClass());
  protected String base;
  protected final ConnectionManager connectionManager = new ConnectionManager();
  protected final LiveReload liveReload = new LiveReload(connectionManager);

  /**
   * Change events are passed through this task as ticks instead of reloading directly; run is the
   * work it wraps.
   */
  protected final DefferedTask deffered = new DefferedTask(this, 300L);

  public StaticResourceProvider(String base) {
    this.base = base;
    FileMonitorServer server = new FileMonitorServer();

    server.watch(new File(basedir()), this);
    server.boot();
  }

  protected String basedir() {
    return this.base;
  }

  /**
   * The route strings cover HTML pages, the reload script and the asset folders.
   */
  @Route({ "GET *.html", "GET /livereload.js", "GET /js/*;/css/*;/img/*" })
  public void html(final HttpServerResponse response, final @Path String path) throws IOException {
    logger.trace("Path: {0}", path);
    if ("/livereload.js".equals(path)) {
      response.putHeader("Content-Type", "application/javascript");
      response.end(new String(this.liveReload.getLiveReloadScript()));
      return;
    }

    // The request path is appended to the base, so the containment check below sees the resolved
    // location.
    File file = new File(FilenameUtils.append(basedir(), path));

    if (!isWithinBase(basedir(), file)) {
      response.setStatusCode(400);
      response.end();
      return;
    }

    // Loading happens before the existence check, so a requested but missing file is still tracked
    // and its later creation can trigger a reload.
    this.liveReload.load(file.getCanonicalPath());
    // Directories and missing or unreadable files all get 400.
    if (!file.exists() || !file.canRead() || !file.isFile()) {
      response.setStatusCode(400);
      response.end();
      return;
    }

    // The whole file is read on the calling thread; the finally block closes the stream even if
    // reading or responding throws.
    FileInputStream fileIn = new FileInputStream(file);
    try {
      Buffer contents = new Buffer(StreamUtils.getBytes(fileIn));
      // HTML pages get the live reload script appended
      if (path.endsWith(".html")) {
        contents.appendBuffer(new Buffer(this.liveReload.getInjectionCode()));
      }
      String ext = FilenameUtils.getExtension(path);
      logger.debug("Extension: {0}", ext);
      String contentType = MimeMapping.getMimeTypeForExtension(ext);
      logger.debug("Content-Type: {0}", contentType);

      if (contentType != null) {
        response.putHeader("Content-Type", contentType);
      }
      response.end(contents);
    } finally {
      StreamUtils.tryClose(fileIn);
    }
  }

  /**
   * Canonical paths are compared against the base plus a trailing separator, so a sibling such as
   * "/srv/www2" does not match base "/srv/www".
   */
  private static boolean isWithinBase(String base, File file) throws IOException {
    String basePath = new File(base).getCanonicalPath();
    String filePath = file.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return filePath.equals(basePath) || filePath.startsWith(prefix);
  }

  @WebSocket("/livereload")
  public void livereload(final ServerWebSocket ws) throws IOException {
    new VertxWebSocketConnection(ws).onConnect(this.connectionManager);
  }

  /**
   * A null argument or an unresolvable path ticks the task unconditionally; otherwise only changes
   * to served files do.
   */
  @Override
  public void update(Observable o, Object arg) {
    try {
      if (null == arg) {
        this.deffered.tick();
        return;
      }

      File file = (File) arg;
      if (this.liveReload.isLoaded(file.getCanonicalPath())) {
        this.deffered.tick();
      }
    } catch (IOException e) {
      logger.trace("파일의 경로를 알 수 없습니다.");
      this.deffered.tick();
    }
  }

  /**
   * Reload failures are logged, not rethrown.
   */
  @Override
  public void run() {
    try {
      this.liveReload.reload();
    } catch (IOException e) {
      logger.info("Reload failed", e);
    }
  }
}
