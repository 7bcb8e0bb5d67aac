/*
 * Checks the debounce: four ticks 50 ms apart each restart the 300 ms delay, so nothing runs
 * during the burst and exactly one run follows it.
 */
package mineno.async;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class DefferedTaskTest {

  @Test
  public void burstOfTicksRunsOnceAfterTheLast() throws Exception {
    final AtomicInteger runs = new AtomicInteger();
    DefferedTask task = new DefferedTask(runs::incrementAndGet, 300L);

    for (int i = 0; i < 4; i++) {
      task.tick();
      Thread.sleep(50L);
    }
    // The last tick was about 50 ms ago, well inside the delay.
    assertEquals(0, runs.get());

    Thread.sleep(600L);
    assertEquals(1, runs.get());
  }
}
