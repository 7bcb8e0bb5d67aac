package mineno.async;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a task once, a delay after the last tick, so that a burst of ticks runs it once.
 */
public class DefferedTask {

  /**
   * A daemon thread, so a pending task never keeps the JVM from exiting.
   */
  protected final Timer timer = new Timer("deffered-task", true);

  protected final Runnable task;

  protected final long delayMillis;

  protected TimerTask pending;

  public DefferedTask(Runnable task, long delayMillis) {
    this.task = task;
    this.delayMillis = delayMillis;
  }

  public synchronized void tick() {
    if (null != this.pending) {
      // Cancelling the previous task is what makes a burst run once; a task that has already
      // started is not stopped.
      this.pending.cancel();
    }
    this.pending = new TimerTask() {

      @Override
      public void run() {
        task.run();
      }
    };
    this.timer.schedule(this.pending, this.delayMillis);
  }
}
