/*
 * Base for HTTP clients that fixes close and failure handling, while subclasses supply the
 * transport through doClose and doExecute. Connected means the shared client state is active.
 * closeConnection sets Disconnecting and calls doClose only when connected, logging any throwable;
 * any later state change is left to doClose. If doExecute throws, startRequest closes the
 * connection before passing the error to the listener.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.IPropertiesConnection;
import org.apache.mina.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.commonutil.dev.DbgEx;

import java.io.IOException;

abstract class AbstractHttpClient extends HttpClientBase {

	public AbstractHttpClient(IPropertiesConnection properties) {
		super(properties);
	}

	@Override
	public synchronized boolean isConnected() {
		return getState().isActive();
	}

	protected abstract void doClose();

	@Override
	public final void closeConnection() {
		if (isConnected()) {
			setState(ClientState.Disconnecting);
			try {
				doClose();
			} catch (Throwable th) {
				CommLogger.getLogger().traceWarn("HTTPCln",
						"Close http client failed", th);
			}
		} else {
			if (httpLogEnabled) {
				CommLogger.getLogger().traceInfo("HTTPCln",
						"Http Client already closed");
			}
		}
	}

	@Override
	protected final void startRequest(HttpRequest request, ResponseTracker listener)  {
		try {
			doExecute(request, listener);
		} catch (Throwable th) {
			closeConnection();
			try {
				listener.error(th);
			} catch (Throwable th2) {
				// Errors thrown by the listener itself are only logged, not rethrown.
				CommLogger.getLogger().traceErr("HTTPCln",
						DbgEx.toString(this, 1) + " Exception in listener", th2);
			}
		}
	}

	protected abstract void doExecute(HttpRequest request, ResponseTracker listener) throws IOException, ProtocolCodecException; 
	
	@Override
	public String toString() {
		return super.toString() + ", state=" + getState();
	}

}
