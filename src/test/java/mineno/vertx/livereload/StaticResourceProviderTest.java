/*
 * Runs the same serving and live-reload checks as StaticResourceControllerTest, but with the
 * routes taken from StaticResourceProvider's own annotations through RouterFactory instead of
 * mappings added by hand, on a separate server and a fresh copy of the site.
 */
package mineno.vertx.livereload;

import mineno.vertx.RouterFactory;
import mineno.vertx.TestClient;
import mineno.vertx.daemon.WebServer;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class StaticResourceProviderTest {

  static File folder;
  static int port;

  @BeforeClass
  public static void boot() throws Exception {
    folder = StaticResourceControllerTest.site();
    port = TestClient.boot(new WebServer(), new RouterFactory().create(new StaticResourceProvider(folder.getPath())));
  }

  @Test
  public void servesFolderThroughItsAnnotations() throws Exception {
    StaticResourceControllerTest.servesByTheRules(port);
  }

  @Test
  public void editingServedPageSendsReload() throws Exception {
    StaticResourceControllerTest.editingServedPageSendsReload(port, folder);
  }
}
