/*
 * Starts capture format detection and blocks the caller until the detection callback reports it
 * has finished, writing the configuration file before releasing the waiting thread.
 */
package qnext.client;

import qnext.client.server.FormatDetector;
import qnext.client.server.QnextServerCore;

/**
 * Shows the capture detection message on the splash screen and waits until the detection has finished.
 */
public class SplashProgress implements FormatDetector.DetectCallback
{
	private	QnextServerCore		server = null;
	private boolean		ready = false;


	public void onDetected( String message )
	{
		System.out.println(">> " + message);
	}


	public void onDetectFinished( int result )
	{
		// The result code is ignored; the configuration is written before waiting threads are
		// woken.
		server.writeConfigFile();

		synchronized( this )
		{
			ready = true;
			notifyAll();
		}
	}


	protected void waitForCapture( QnextServerCore server )
	{
		server.qnextApp.setSplashMessage(Qnext.getString("splash.detecting.capture"));
		// server is stored before detection starts, because onDetectFinished uses it.
		this.server = server;
		server.serverBridge.runFormatDetection(this);

		synchronized( this )
		{
			// The loop rechecks ready, so a callback that finishes before wait() is called does
			// not block the caller; interrupts are ignored and the wait continues.
			while (!ready)
			{
				try
				{
					wait();
				}
				catch( InterruptedException e )
				{
				}
			}
		}
	}
}
