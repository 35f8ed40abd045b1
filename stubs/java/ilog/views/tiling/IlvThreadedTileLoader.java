// Stand-in for the graphics framework's threaded tile loader (ilog.views.tiling.IlvThreadedTileLoader).
package ilog.views.tiling;

import ilog.views.io.IlvOutputStream;
import java.util.LinkedList;

/**
 * Hands the loads and releases of tiles to another loader, in a worker thread when threaded (in
 * the order asked), in the calling thread otherwise.
 */
public class IlvThreadedTileLoader implements IlvTileLoader
{
  private final IlvTileLoader loader;
  private boolean threaded;
  private int priority = Thread.NORM_PRIORITY;
  private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
  private Thread worker;
  private boolean busy;

  public IlvThreadedTileLoader(IlvTileLoader loader, boolean threaded)
  {
    this.loader = loader;
    this.threaded = threaded;
  }

  public void load(final IlvTile tile) throws Exception
  {
    if (!run(new Runnable() {
        public void run()
        {
          try {
            loader.load(tile);
          } catch (Exception e) {
            tile.notifyError(e);
          }
        }
      }))
      loader.load(tile);
  }

  public void release(final IlvTile tile)
  {
    if (!run(new Runnable() {
        public void run()
        {
          loader.release(tile);
        }
      }))
      loader.release(tile);
  }

  /** Queues job for the worker when threaded; false when the caller must run it. */
  private synchronized boolean run(Runnable job)
  {
    if (!threaded)
      return false;
    queue.add(job);
    if (worker == null) {
      worker = new Thread("Tile loader") {
        public void run()
        {
          work();
        }
      };
      worker.setDaemon(true);
      worker.setPriority(priority);
      worker.start();
    }
    return true;
  }

  private void work()
  {
    for (;;) {
      Runnable job;
      synchronized (this) {
        busy = false;
        notifyAll();
        if (queue.isEmpty()) {
          worker = null;
          return;
        }
        job = queue.removeFirst();
        busy = true;
      }
      job.run();
    }
  }

  /** Turns the worker thread on or off; with wait, first waits until the queued jobs are done. */
  public void setThreaded(boolean threaded, boolean wait)
  {
    synchronized (this) {
      if (wait)
        while (busy || !queue.isEmpty())
          try {
            wait();
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
          }
      this.threaded = threaded;
    }
  }

  public synchronized void setThreadPriority(int priority)
  {
    this.priority = priority;
    if (worker != null)
      worker.setPriority(priority);
  }

  /** The wrapper is not saved: its owner installs it again. */
  public boolean isPersistent()
  {
    return false;
  }

  public void write(IlvOutputStream stream)
  {
  }
}
