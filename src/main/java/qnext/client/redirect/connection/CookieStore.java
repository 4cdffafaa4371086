/*
 * Keeps one shared list of cookies that requests pick up through applyCookies and that successful
 * responses refresh through retainResponseCookies. The cookieLock gates refreshes. A thread that
 * finds the list empty, or the cookies older than STALE_COOKIE_MILLIS, waits for that lock before
 * applying cookies. The lock is handed back when that thread's response cookies are retained or
 * when releaseOnError is called. lastRefreshMillis records the last retain by the lock owner and
 * drives the staleness test.
 */
package qnext.client.redirect.connection;

import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.utility.LockObject;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

//*****************************************************************************
//    DESCRIPTION:
/**
 * CookieStore Retains the cookies that all connectors share and applies them
 * to outgoing requests
 */
// *****************************************************************************
public class CookieStore {
  /**
   * Age in milliseconds (100 seconds) past which the retained cookies count as stale.
   */
  private final static int STALE_COOKIE_MILLIS = 100000;

  /**
   * The synchronized wrapper guards single calls only, so any loop over the list must synchronize
   * on the list itself, as applyCookies and retainResponseCookies do.
   */
  private final List<Cookie> cookies = Collections
      .synchronizedList(new ArrayList<Cookie>());
  private final LockObject cookieLock = new LockObject();
  /**
   * Stays zero until the first retain by the lock owner, which keeps isStale false before any
   * cookie has been refreshed.
   */
  private long lastRefreshMillis = 0;

  private void log(Level level, String msg) {
    Logger logger = DebugLoggers.getLogger(LogCategory.REDIRECT);
    logger.log(level, msg);
  }

  private void markRefreshed() {
    this.lastRefreshMillis = System.currentTimeMillis();
  }

  /**
   * Example: refreshed at 1000000, a check at 1100000 gives a gap of 100000, which is not stale,
   * while a check at 1100001 gives 100001, which is stale. Never stale while lastRefreshMillis is
   * zero.
   */
  private boolean isStale() {
    boolean stale = false;
    if (this.lastRefreshMillis > 0) {
      if ((System.currentTimeMillis() - this.lastRefreshMillis) > STALE_COOKIE_MILLIS) {
        stale = true;
      }
    }
    return (stale);
  }

  private void storeCookie(Cookie cookie) {
    this.cookies.add(cookie);
  }

  public void applyCookies(IHttpRequestClient request) throws Exception {
    synchronized (this) {
      // An empty list means no response has supplied cookies yet, so this caller takes the lock
      // and its response is expected to fill the list. Because waitForLock runs inside the
      // synchronized block, other threads entering applyCookies wait on this monitor meanwhile.
      if (this.cookies.size() == 0) {
        // first request, acquire the lock
        log(Level.INFO, "acquiring lock for first cookie: "
            + Thread.currentThread());
        this.cookieLock.waitForLock();
        log(Level.INFO, "acquired lock: " + Thread.currentThread());
      } else {
        // If the cookie is stale, preemptively acquire the lock
        // and wait until the cookie is refreshed by another thread
        if (this.isStale()) {
          log(Level.INFO,
              "possible cookie stale condition..proactive throttle on: "
                  + Thread.currentThread());
          this.cookieLock.waitForLock();
        }
      }
    }

    synchronized (this.cookies) {
      // Cookies the request already carries win: a stored cookie is added only when no request
      // cookie has the same name, compared ignoring case.
      for (Cookie cookie : this.cookies) {
        boolean apply = true;
        // if the request already has one, use it
        Collection<Cookie> requestCookies = request.getCookies();
        for (Cookie existingCookie : requestCookies) {
          if (existingCookie.getName().equalsIgnoreCase(cookie.getName())) {
            // cookie exists
            apply = false;
          }
        }
        if (apply) {
          log(Level.FINE, "adding cookie to request: " + cookie.toString());
          request.addCookie(cookie);
        }
      }
    }
  }

  /**
   * Name matching here is case-sensitive, unlike the case-insensitive check in applyCookies.
   */
  private void retainCookie(Cookie cookie) {
    log(Level.INFO, "received response cookie: " + cookie);
    Cookie retained = null;
    String name = cookie.getName();

    // see if we already have an equivalent cookie
    for (Cookie temp : this.cookies) {
      if (temp.getName().equals(name)) {
        retained = temp;
      }
    }

    if (retained == null) {
      log(Level.INFO, "retaining new cookie: " + cookie);
      // a brand new cookie
      storeCookie(new Cookie(cookie));
    } else {
      // A changed cookie replaces every entry of that name, and the loop runs backward so removing
      // index i does not shift the indices still to be visited. An equal cookie leaves the list as
      // it is.
      if (retained.equals(cookie) == false) {
        log(Level.INFO, "updating old retained cookie to: " + cookie);
        // self-purge old copy
        for (int i = (this.cookies.size() - 1); i >= 0; i--) {
          if (this.cookies.get(i).getName().equals(cookie.getName())) {
            this.cookies.remove(i);
          }
        }
        storeCookie(new Cookie(cookie));
      } else {
        log(Level.FINE, "retained is unchanged; ignoring");
      }
    }
  }

  /**
   * Connectors call this after a non-200 status or a thrown error, so a thread holding cookieLock
   * gives it back without retaining anything.
   */
  protected void releaseOnError() {
    log(Level.WARNING, "error in response cookie: " + Thread.currentThread());
    this.cookieLock.releaseLock();
  }

  protected void retainResponseCookies(IHttpResponseClient response) {
    // Only the thread that owns cookieLock after this call, including one that took it in
    // applyCookies, writes cookies, releases the lock and updates lastRefreshMillis. Response
    // cookies seen by any other thread are dropped.
    boolean releaseCookie = this.cookieLock.acquireIfUnlocked();
    if (this.cookieLock.isOwner()) {
      synchronized (this.cookies) {
        Collection<Cookie> responseCookies = response.getCookies();
        for (Cookie cookie : responseCookies) {
          this.retainCookie(cookie);
        }
      }
      if (!releaseCookie) {
        log(Level.FINE, "unlocking cookie lock: " + Thread.currentThread());
      }
      this.cookieLock.releaseLock();
      log(Level.FINE,
          "refreshing last cookie time: " + Thread.currentThread());
      this.markRefreshed();
    } else {
      log(Level.FINE,
          "request to retain cookie during a lock by non-owner: "
              + Thread.currentThread());
    }
  }

}
