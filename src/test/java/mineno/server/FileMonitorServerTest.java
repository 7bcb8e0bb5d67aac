/*
 * Exercises FileMonitorServer on a temporary folder. A file two levels down is created, rewritten
 * with a new length and then deleted, and each step must reach the observer as that same File
 * within five seconds.
 */
package mineno.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FileMonitorServerTest {

  @Test
  public void filesInSubfoldersAreReportedWhenCreatedChangedAndDeleted() throws Exception {
    File folder = Files.createTempDirectory("watched").toFile();
    File file = new File(folder, "img/logo.png");
    // The subfolder exists before boot and the file does not, so the baseline is empty and
    // creating the file shows up as a new entry.
    file.getParentFile().mkdirs();

    final BlockingQueue<Object> changed = new LinkedBlockingQueue<Object>();
    FileMonitorServer server = new FileMonitorServer();
    server.watch(folder, (o, arg) -> changed.add(arg));
    server.boot();

    Files.write(file.toPath(), new byte[] { 1 });
    assertEquals(file, changed.poll(5, TimeUnit.SECONDS));
    // The length grows from 1 to 2 bytes, so the change is caught even if the modified time stays
    // the same.
    Files.write(file.toPath(), new byte[] { 1, 2 });
    assertEquals(file, changed.poll(5, TimeUnit.SECONDS));
    file.delete();
    assertEquals(file, changed.poll(5, TimeUnit.SECONDS));
  }
}
