/*
 * Stand-in for the capture-device detection of a device library, which the JMF package on Maven
 * Central (javax.media:jmf:2.1.1e) lacks. It asks JMF's CaptureDeviceManager for the capture
 * devices it knows, reports each by name, then reports that it stopped. No capture driver is probed
 * here, so on this machine it finds no capture device.
 */
package jmapps.util;

import java.awt.Frame;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;

import com.sun.media.vfw.IJMFDetectNotify;

public class KJMFInit extends Thread {
	private static final int MESSAGE = 0;
	private static final int ACTION = 1;

	private final IJMFDetectNotify notify;

	public KJMFInit(Frame owner, String title, String[] args, IJMFDetectNotify notify, IJMFProviderText text, String formatsFile) {
		super("KJMFInit");
		this.notify = notify;
		setDaemon(true);
		start();
	}

	public void run() {
		try {
			Vector<?> devices = CaptureDeviceManager.getDeviceList(null);
			if (devices != null) {
				for (Object o : devices) {
					notify.notify(MESSAGE, ((CaptureDeviceInfo) o).getName());
				}
			}
		} catch (Throwable ex) {
			// no device registry here: nothing found
		}
		notify.notify(ACTION, IJMFDetectNotify.ACTION_STOPPED);
	}
}
