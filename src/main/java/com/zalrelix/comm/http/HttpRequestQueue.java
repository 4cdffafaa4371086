package com.zalrelix.comm.http;

import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.commonutil.dev.DbgEx;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Thread safe queue of requests.
 * Requests are queued only if they are synchrouns.
 * Single thread must free requests after each iteration
 */
public class HttpRequestQueue implements HttpExchange
{

	/**
	 * Most methods also lock on this, so multi-step head operations stay atomic. Note that size()
	 * walks the whole queue on this queue type.
	 */
	private final Queue<HttpRequestState> requests = new ConcurrentLinkedQueue<HttpRequestState>();

	/** Emit trace log messages */
	protected final static boolean traceEnabled = CommLogger.getLogger().getTag("HttpRequestQueue", false);

	/** Emit warn log messages */
	protected final static boolean warnEnabled = CommLogger.getLogger().canLogWarn("HTTPCln");

	/** Identifier of the logical queue, used for logging only */
	private final long queueId;

	/**
	 * Create new queue instance. Strored id used only for logging
	 * @param queueId numeric identifier of the queue.
	 */
	public HttpRequestQueue(final long queueId)
	{
		this.queueId = queueId;
	}
	/**
	 * Add new request to the queue.
	 * @param request request to add
	 * @param listener listener that will get notification with response
	 * on end of receive
	 */
	final synchronized void enqueue(final HttpRequest request,
			final IHttpResponseListener listener)
	{
		final HttpRequestState entry = new HttpRequestState(request, listener);
		if (traceEnabled)
			CommLogger.getLogger().traceInfo("HTTPCln", formatLog("Add request ", entry.getRequest()));

		this.requests.add(entry);
	}
	/**
	 * Get head (next) event listener
	 * @return an enqued listener, none null
	 */
	final synchronized IHttpResponseListener getHeadListener()
	{
		if (warnEnabled)
			warnIfEmpty();
		// element() throws NoSuchElementException on an empty queue; warnIfEmpty only logs.
		return this.requests.element().getListener();
	}
	/**
	 * Get request at head of queue. note that this request may be
	 * in the middle of execution, do ot access it without synchronization.
	 * @return request at head of queue.
	 */
	public final synchronized HttpRequest getRequest()
	{
		if (warnEnabled)
			warnIfEmpty();
		return this.requests.element().getRequest();
	}
	/**
	 * if queue head is in canceling state, this method should return
	 * the listener head entry. otherwise it returns null.
	 * this method will remove the listener entry from the queue. client
	 * must invoke this method in the end of sync receive.
	 */
	public final synchronized IHttpResponseListener pollReadyListener()
	{
		if (warnEnabled)
			warnIfEmpty();
		final HttpRequestState state = this.requests.peek();
		// Only the head is examined; canceling entries behind a non-canceling head stay queued.
		if ((null != state) && state.isCanceling()) {
			this.requests.remove();
			return state.getListener();
		}// if
		else
			return null;
		}
	/**
	 * Remove the head entry if it is in the requested state.
	 * If it is removed, its request content is disposed without reading
	 * it to the end.
	 * @param completed true to match an executed request, false to match
	 * an executing one
	 * @return {@link ListenerResponsePair} bound to the removed entry, or null
	 * if the head does not match
	 */
	private final ListenerResponsePair removeHead(final boolean completed) throws IOException
	{
		synchronized (this) {
			final HttpRequestState state = this.requests.peek();
			if (state != null) {
				// && binds tighter than ||: (completed and response received) or (not completed
				// and request pending).
				if (completed &&  state.isResponseReceived() || !completed && state.isRequestPending()) {
					// Disposal runs before removal, so if dispose throws, the entry stays at the
					// head and the exception propagates.
					state.getRequest().getContentIn().dispose();
					this.requests.remove();
					return new ListenerResponsePair(state.getListener(), state.getResponse());
				}// if
				else
					CommLogger.getLogger().traceInfo("HTTPCln", formatLog("Current queue elemet", state.getRequest())+" did not mach thre remove criteria "+(completed?"executed":"executing"));
			}// if
			else
				CommLogger.getLogger().traceInfo("HTTPCln", "Triing to remove from empty queue ");
			// reutrn null if there is no matching requests
			return null;
		}
	}
	/**
	 * Remove first executed request if exists. Invoke this method from single thread
	 * loop. NOte that this method will remove request entry and its listener from the queue,
	 * returning it's listener object. Use if ouly if deny of access to the request is granted
	 * to avoid de-sync
	 * @return {@link ListenerResponsePair} pair containing associaated response
	 * message with listenre. reutnr null reference if there is no requets
	 * the queue.
	 */
	final ListenerResponsePair removeExecuted() throws IOException
	{
		return removeHead(true);
	}// executed
	final ListenerResponsePair removeExecuting() throws IOException
	{
		return removeHead(false);
	}

	/**
	 * Get create response object for queued requests.
	 * Normally you want to call this method after creating request with
	 * getRequest method.
	 * @return response ready to be filled with information.
	 */
	public final synchronized HttpResponse getResponse()
	{
		if (warnEnabled)
			warnIfEmpty();
		final HttpRequestState s = this.requests.element();
		if (traceEnabled)
			if (s==null||s.getRequest()==null)
				CommLogger.getLogger().traceWarn("HTTPCln", formatLog("Create response empty queue!",null));
			else
				CommLogger.getLogger().traceInfo("HTTPCln", formatLog("Create responset",s.getRequest()));

		return s.createResponse();
	}// public Response getResponse()
	/**
	 * Check if queue is empty, if so emit warning
	 */
	@SuppressWarnings("unused")
	private void warnIfEmpty ()
	{
		if (this.requests.size()==0)
			CommLogger.getLogger().traceInfo("HTTPCln", formatLog("Tring to get queue elemet while queue is empty ",null));

	}// private void warnIfEmpty ()
	/**
	 * Set request for the head of queue
	 * @param request object that implements request headers
	 */
	final synchronized void setHeadRequest(final HttpRequest request)
	{
		if (warnEnabled)
			warnIfEmpty();

		this.requests.element().setRequest(request);
	}//
	/**
	 * set current response data for the head response
	 * @param response object that implements response headers
	 */
	synchronized void setHeadResponse(final HttpResponse response)
	{
		if (warnEnabled)
			warnIfEmpty();
		this.requests.element().onResponseReceived(response);
	}//

	/**
	 * Check if queue has requests for event dispatching
	 * @return boolean flag set to true if there are requests in queue
	 */
	synchronized boolean hasRequests()
	{
		return this.requests.size()!=0;
	}// hastEvents

	/**
	 * Fail all canceling requests with given exception.
	 *
	 * Matching requests are removed while holding the lock; their listeners
	 * are notified after the lock is released.
	 *
	 * @param t exception to for failure handling
	 */
	void failAll(final Throwable t)
	{
		// first gather all listeners to return
		final List<IHttpResponseListener> failed = new ArrayList<IHttpResponseListener>(this.requests.size());
		// Listeners are notified after the lock is released, so other threads are not held out
		// while error() runs.
		synchronized (this) {
			for (final Iterator<HttpRequestState> iter = this.requests.iterator();iter.hasNext();)
			{
				final HttpRequestState s = iter.next();
				if (s.isCanceling())
				{
					final HttpRequest request = s.getRequest();
					try {
						// A failed dispose is only logged; the entry is still removed and its
						// listener failed.
						request.getContentIn().dispose();
					} catch(final IOException ex) {
						CommLogger.getLogger().traceWarn("HTTPCln", formatLog("Error while tring to dispose content for ",s.getRequest()), ex);
					}//try/catch
					// log current request
					if (traceEnabled)
						CommLogger.getLogger().traceInfo("HTTPCln", formatLog("Removing request", s.getRequest()));
					failed.add(s.getListener());
					// The iterator of this queue type supports remove.
					iter.remove();
				}// if
			}// for
		}// synchronized
		for (final IHttpResponseListener l : failed) {
			l.error(t);
		}// for
	}// failAll

	/**
	 * Verify if queue is in state in which a new request may be sent based on
	 * the state of the head request.
	 * @param trace emit trace log message
	 * @return true if head request is in pre-send state, false if request is in
	 * any other state or queue is empty.
	 */
	synchronized boolean isReadyToSend(final boolean trace)
	{
		boolean ret = false;
		if (this.requests.size()>0)
			ret = this.requests.element().isRequestCreated();
		if (traceEnabled && trace)
			CommLogger.getLogger().traceInfo("HTTPCln", formatLog("Ready to send new request="+ret, null));

		return ret;
	}// isReadyToSend
	/**
	 * Format log message with optional subject information.
	 * Note: do not serialize messages of the query while logging. this is too expensive
	 *
	 * @param prefix prefix of the report
	 * @param req optional request objec t
	 */
	private final String formatLog (final String prefix, final HttpRequest req)
	{
		final StringBuilder b = new StringBuilder(256);
		b.append('[').append(this.queueId);
		if (null!=req) {
			b.append('/').append(req.getRequestId());
		}// if
		b.append("]: ");
		b.append(prefix).append(' ');
		if (null!=req) {
			b.append(req.getMethod()).append(' ');
			b.append(req.getUrl()).append(' ').append(DbgEx.toString(req));
		}// if
		return b.toString();
	}// formatLog
	/**
	 * Notify head entry that request thread sent all it's data.
	 * This method must be invoked after write op on output channel is done
	 */
	synchronized void markHeadSent()
	{
		if (warnEnabled)
			warnIfEmpty();

		final HttpRequestState s = this.requests.element();
		if (traceEnabled)
			if (s==null||s.getRequest()==null)
				CommLogger.getLogger().traceWarn("HTTPCln", formatLog("Sent request empty queue!",null));
			else
				CommLogger.getLogger().traceInfo("HTTPCln", formatLog("Request sent",s.getRequest()));

		s.markRequestSent();
	}
	/**
	 * Notify head entry that request sending started.
	 * This method must be invoked before avny read op on socket streams is done.
	 * Queue entry is unlocked when has sending requests
	 */
	synchronized void markHeadSending()
	{
		if (warnEnabled)
			warnIfEmpty();

		final HttpRequestState s = this.requests.element();
		if (traceEnabled)
			if (s==null||s.getRequest()==null)
				CommLogger.getLogger().traceWarn("HTTPCln", formatLog("Sending request empty queue!",null));
			else
				CommLogger.getLogger().traceInfo("HTTPCln", formatLog("Sending request",s.getRequest()));

		s.markRequestSending();
	}
	synchronized OutputStream getHeadOutputStream(final HttpResponse response) throws IOException
	{
		if (warnEnabled)
			warnIfEmpty();

		final HttpRequestState s = this.requests.element();
		// The response is validated before the output stream is handed out.
		s.validateResponse(response);
		return s.getOutputStream();
	}// getRequestOut
	synchronized String describeQueue(final String prefix)
	{
		final StringBuilder b = new StringBuilder(256);
		b.append(prefix).append(' ');
		// hasRequests and getRequest lock the same monitor again, which is allowed because
		// Java monitors are reentrant.
		if (hasRequests()) {
			final HttpRequest req = getRequest();
			b.append(req.getMethod()).append(' ');
			b.append(this.requests.element().toString()).append(' ');
			b.append(req.getUrl()).append(' ').append(DbgEx.toString(req));
		}// if
		else
			b.append("is empty");
		return b.toString();
	}// describeQueue
	/**
	 * String presentation in case we need to debug socket.
	 */
	@Override
	public String toString()
	{
		return "size="+this.requests.size();
	}
	/**
	 * This message will eventually fail all queued requests
	 */
	synchronized void cancelAll()
	{
		for (final HttpRequestState t: this.requests)
		{
			// Only marks the entries; they are removed and their listeners notified later, by
			// failAll or pollReadyListener.
			t.cancel();
		}// for
	}// cancelAll

	/**
	 * This message will eventually fail all queued requests
	 * returns list of oasynchronous listeners that must be notified by
	 * client.
	 */
	synchronized List<IHttpResponseListener> drainAll()
	{
		// Removes every entry whatever its state. The listeners are returned uncalled, so the
		// caller must notify them, after this lock is released.
		final List<IHttpResponseListener> failed = new ArrayList<IHttpResponseListener>(this.requests.size());
		for (final Iterator<HttpRequestState> iter = this.requests.iterator();iter.hasNext();)
		{
			final HttpRequestState s = iter.next();
			final HttpRequest request = s.getRequest();
			try {
				request.getContentIn().dispose();
			} catch(final IOException ex) {
				CommLogger.getLogger().traceWarn("HTTPCln", formatLog("Error while tring to dispose content for ",s.getRequest()), ex);
			}//try/catch
			// log current request
			if (traceEnabled)
				CommLogger.getLogger().traceInfo("HTTPCln", formatLog("Removing request", s.getRequest()));
			failed.add(s.getListener());
			iter.remove();
		}// for
		return failed;
	}// drainAll
}// class HttpRequestQueue
