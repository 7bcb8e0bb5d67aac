/*
 * Boots an HTTP server on a shared Vertx instance, letting the configured Router attach its
 * handlers before listening on the set port.
 */
package mineno.vertx.daemon;

import mineno.vertx.Router;

import org.vertx.java.core.Vertx;
import org.vertx.java.core.http.HttpServer;
import org.vertx.java.core.impl.DefaultVertx;

public class WebServer {

  protected int port = 0;

  protected final Vertx vertx = new DefaultVertx();
  
  protected HttpServer server;

  protected Router router;

  public void setPort(int port) {
    this.port = port;
  }

  public void setRouter(Router router) {
    this.router = router;
  }

  public Vertx getVertx() {
    return vertx;
  }

  /**
   * The router must have been set first, because activate is called on it before listen.
   */
  public void boot() {
    HttpServer server = vertx.createHttpServer();
    this.router.activate(server);
    server.listen(this.port);
  }
}
