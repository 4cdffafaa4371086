/*
 * Keeps a long-poll loop running on a daemon thread for one logged-in session, built from the
 * session identity and connector passed in at construction. A successful poll resets the error
 * count and the error deadline. Failed polls and exceptions trigger a backoff sleep until no poll
 * has succeeded for the error window. Another thread stops the loop by calling
 * setCloseRequested(true) and then waiting on getMonitor(). On exit the loop either notifies that
 * monitor or, if no close was requested, dispatches a restart shutdown event through the Redirect.
 */
package qnext.client.redirect;

import java.net.URL;
import java.util.Date;
import java.util.logging.Logger;

import qnext.client.internal.ServerEvent;
import qnext.client.internal.ServerEventShutdown;
import qnext.client.internal.ServerResponse;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.redirect.request.PollRequest;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

public class CallbackThread extends Thread {
  protected Logger log = DebugLoggers.getLogger(LogCategory.REDIRECT);

  protected Redirect redirect;
  protected RedirectSession connector;
  protected URL serverUrl;
  protected Integer userId, sessionId, privateId, oemId;
  /**
   * closeRequested is written by another thread and closed is read by one through isClosed, so
   * both are volatile; stopped is only read and written inside run.
   */
  protected volatile boolean closeRequested = false, closed = false;
  protected Integer clientFlags = 0;
  protected boolean stopped = false;
  /**
   * Starts at construction time plus 600000 ms and moves forward on every successful poll; an
   * error at or after this instant ends the loop, so about ten minutes without a successful poll
   * stops the thread.
   */
  protected long errorDeadline = new Date().getTime() + ERROR_WINDOW_MS;
  /**
   * accountLogout waits on this object, and run calls notifyAll on it when it ends after a close
   * request.
   */
  protected Object monitor = new Object();

  private static final int ERROR_WINDOW_MS = 600000;

  // backoff timers
  private static final double SHORT_BACKOFF_MS = 5000.0;
  private static final double LONG_BACKOFF_MS = 30000.0;
  private static final double MAX_WAIT_MS = 90000.0;

  public boolean isClosed () {
    return closed;
  }

  public CallbackThread (
          Redirect redirect,
          RedirectSession connector,
          URL serverUrl,
          Integer oemId,
          Integer userId,
          Integer sessionId,
          Integer privateId,
          Integer clientFlags) {
    setDaemon (true);

    this.redirect = redirect;
    this.connector = connector;
    this.serverUrl = serverUrl;
    this.userId = userId;
    this.sessionId = sessionId;
    this.privateId = privateId;
    this.oemId = oemId;
    this.clientFlags = clientFlags;
  }

  public Object getMonitor () {
    return monitor;
  }

  public void setCloseRequested (boolean closeRequested) {
    this.closeRequested = closeRequested;
  }

  /**
   * With errors == 1 the wait is 5000 ms; from the second consecutive error on it is 30000 ms plus
   * a random share of another 30000 ms, e.g. Math.random() = 0.5 gives 45000 ms, so the range is
   * 30 to 60 s.
   */
  private long nextBackoff(int errors) {
    if (errors == 1) {
      return (long) SHORT_BACKOFF_MS;
    }

    return (long) (LONG_BACKOFF_MS + (Math.random() * (LONG_BACKOFF_MS)));
  }

  private void pauseBeforeRetry(int errors) {
    long delayMs = nextBackoff(errors);

    // Interruption and any other throwable during the sleep are swallowed, so the loop simply
    // polls again.
    try {
      log.info ("callback thread is taking a nap for " + (delayMs / 1000) + " sec");
      Thread.sleep(delayMs);
    } catch (Throwable ignored) {
    }
  }

  @Override
  public void run () {
    log.info ("starting callback thread");
    int errors = 0;

    do {
      try {
        // A new poll request is built on every pass from the identity fixed at construction, so a
        // later change to the Redirect's session fields does not reach this thread.
        ServerResponse response = new PollRequest (
                redirect, connector, serverUrl, oemId, userId, sessionId, privateId, clientFlags)
                .execute ();

        if (response.getErrorCode () == ErrorCodes.OPERATION_COMPLETED) {
          errorDeadline = new Date().getTime() + ERROR_WINDOW_MS;

          if (errors > 0) {
            log.info ("callback thread resetting error counter to 0");
          }

          errors = 0;

          // pull out data from callback

          ServerEvent serverEvent = (ServerEvent) response.getServerData ();

          // CLOSE_CB is only acted on after setCloseRequested(true); it sets closed as well as
          // stopped, so a waiting logout sees isClosed() as true. Before a close request such an
          // event is ignored.
          if (closeRequested
                  && serverEvent.getName () != null
                  && serverEvent.getName ().equals ("CLOSE_CB")) {
            log.info ("received callback close notification");
            Long handle = (Long) serverEvent.getData();
            stopped = true;
            closed = true;
          }
        } else {
          // Once a close is requested, any failed poll ends the loop without counting as an error,
          // but closed stays false.
          if (closeRequested) {
            log.info ("terminating callback thread due to request");
            stopped = true;
          } else {
            errors++;

            log.warning ("callback thread got server error #" + errors + ": " +
                    response.getErrorCode () + ", " + response.getErrorString ());

            if ((new Date ().getTime()) < errorDeadline) {
              pauseBeforeRetry(errors);
            } else {
              log.info ("too many poll errors over " + ERROR_WINDOW_MS + "ms. terminating callback thread.");
              stopped = true;
            }
          }
        }

      } catch (Throwable t) {
        // Exceptions share the same counter and deadline as server error codes, so a mix of both
        // still reaches the long backoff and the cutoff.
        errors++;

        log.warning ("unhandled exception (error #" + errors + ") in callback thread: ");
        t.printStackTrace();

        if ((new Date ().getTime()) < errorDeadline) {
          pauseBeforeRetry(errors);
        } else {
          log.info ("too many poll errors over " + ERROR_WINDOW_MS + "ms. terminating callback thread.");
          stopped = true;
        }
      }

    } while (!stopped);

    try {
      // Without a close request, the only way out of the loop is the error window running out, so
      // a shutdown event asking for a restart goes to every listener registered with the Redirect.
      if (!closeRequested) {
        log.severe("callback thread is terminating due to excessive errors: " + errors);
        ServerEventShutdown data = new ServerEventShutdown (ServerEventShutdown.PERFORM_RESTART);
        ServerEvent event = new ServerEvent (0, null, ServerEvent.SERVER_EVENT_SHUTDOWN, data);
        redirect.dispatchServerEvent (event);

      } else {
        // notifyAll is called while holding the monitor, which wakes a logout blocked in
        // monitor.wait on the same object.
        synchronized (monitor) {
          log.warning ("callback closed normally - notifying logout method");
          monitor.notifyAll ();
        }
      }

    } catch (Throwable t) {
      log.warning ("exception exiting callback thread! " + t.getMessage ());
      t.printStackTrace ();
    }
  }
}
