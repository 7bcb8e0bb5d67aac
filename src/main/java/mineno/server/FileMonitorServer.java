/*
 * Detects file changes by polling rather than by events. boot takes a first snapshot of every
 * watched folder on the caller's thread, then starts a daemon thread that rescans every half
 * second. Each scan walks a folder and its subfolders into a map of file to last-modified time and
 * length, swaps that map into states, and compares it with the previous snapshot. Every file whose
 * entry appeared, vanished or differs is passed as the update argument to each observer of that
 * folder. A folder's first snapshot is only recorded, so files already present then are never
 * reported.
 */
package mineno.server;

import mineno.util.CollectionMap;
import mineno.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

/**
 * Polls the watched folders, subfolders included, and tells each folder's observers of every file that was created,
 * changed or deleted.
 */
public class FileMonitorServer extends Observable implements Runnable {

  /**
   * Milliseconds the polling thread sleeps between scans, so a change is seen up to about this
   * long after it happens, plus the time the scan takes.
   */
  protected static final long INTERVAL = 500L;

  protected final Logger logger = Logger.getLogger(getClass());

  protected CollectionMap<File, Observer> listeners = new CollectionMap<File, Observer>();

  /** A folder's files with their last modified time and length */
  protected final HashMap<File, Map<File, String>> states = new HashMap<File, Map<File, String>>();

  public void setListeners(CollectionMap<File, Observer> listeners) {
    this.listeners = listeners;
  }

  /**
   * Call before boot so that boot's scan records this folder's baseline; a folder added later gets
   * its baseline from the next scan of the polling thread, and nothing is reported for it until
   * the scan after that.
   */
  public void watch(File dir, Observer... observers) {
    this.listeners.put(dir, observers);
  }

  public void boot() {
    scan();
    Thread thread = new Thread(this, "file-monitor");
    thread.setDaemon(true);
    thread.start();
  }

  @Override
  public void run() {
    // Loops until the thread is interrupted while sleeping.
    while (true) {
      try {
        Thread.sleep(INTERVAL);
      } catch (InterruptedException e) {
        return;
      }
      scan();
    }
  }

  protected void scan() {
    for (File dir : this.listeners.keySet()) {
      HashMap<File, String> now = new HashMap<File, String>();
      list(dir, now);
      // put stores the new snapshot and returns the old one in a single step; null means the
      // folder has never been scanned, so there is nothing to compare against yet.
      Map<File, String> before = this.states.put(dir, now);
      if (null == before) {
        continue;
      }
      // The union of both key sets covers created files (only in now), deleted files (only in
      // before) and changed ones (in both). Objects.equals treats a missing entry as null, so for
      // example null against "5000:1" counts as a change, and so does "5000:1" against "5000:2".
      HashSet<File> files = new HashSet<File>(before.keySet());
      files.addAll(now.keySet());
      for (File file : files) {
        if (!Objects.equals(before.get(file), now.get(file))) {
          logger.debug("Changed: {0}", file);
          for (Observer observer : this.listeners.get(dir)) {
            observer.update(this, file);
          }
        }
      }
    }
  }

  protected void list(File dir, Map<File, String> files) {
    // listFiles returns null when dir is not a readable folder, so a vanished folder yields an
    // empty snapshot and each of its earlier files is then reported as deleted.
    File[] children = dir.listFiles();
    if (null == children) {
      return;
    }
    for (File child : children) {
      if (child.isDirectory()) {
        list(child, files);
      } else {
        // Because the value joins the modified time and the length, a rewrite that changes either
        // of them is detected.
        files.put(child, child.lastModified() + ":" + child.length());
      }
    }
  }
}
