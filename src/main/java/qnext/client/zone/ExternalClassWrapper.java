/*
 * Bundles one class or resource as serializable data: the jar, version, client name and digest
 * that identify it, plus its class name and raw bytes.
 */
package qnext.client.zone;

import java.io.Serializable;

/**
 * A class or resource of a zone's client service, streamed from the host to
 * the client.
 */
public class ExternalClassWrapper implements Serializable
{
	private String jar;
	private String version;
	private String clientName;
	private String digest;
	/**
	 * Package-private, so code in qnext.client.zone can read or replace these two without the
	 * getters.
	 */
	String className;
	byte[] classData;

	public ExternalClassWrapper(String jar, String version, String clientName, String digest, String className, byte[] classData)
	{
		this.jar = jar;
		this.version = version;
		this.clientName = clientName;
		this.digest = digest;
		this.className = className;
		this.classData = classData;
	}

	public String getJar()			{ return jar; }
	public String getVersion()		{ return version; }
	public String getClientName()	{ return clientName; }
	public String getDigest()		{ return digest; }
	public String getClassName()	{ return className; }
	/**
	 * Returns the stored array itself, so a caller that writes into it changes this wrapper's
	 * data.
	 */
	public byte[] getClassData()	{ return classData; }
}
