/*
 * Stand-in for a part of the capture-device detection library, which the JMF package on Maven
 * Central (javax.media:jmf:2.1.1e) lacks. The detector calls back through this interface.
 */
package com.sun.media.vfw;

public interface IJMFDetectNotify {
	/** Message id 0 carries a text (a device found); id 1 carries one of the actions below. */
	String ACTION_STOPPED = "stopped";
	String ACTION_CANCELED = "canceled";

	void notify(int id, Object val);
}
