/*
 * Holds the layout and identity values of one service instance in plain fields, each set by its
 * own setter with no checks or copying. Text fields start empty, the four sizes and the local id
 * start at zero, and the anchor starts at null.
 */
package qnext.client.user;

import java.awt.Rectangle;

/**
 * The layout and data of one service instance, as handed to the service's client
 * (ServiceInstance.toDescriptor).
 */
public class PeerServiceDescriptor
{
	/**
	 * Unlike the text fields, the anchor has no empty default, so anything that reads it must
	 * handle null.
	 */
	private Rectangle anchor = null;
	private String clientName = "";
	private String clientVersion = "";
	private String jarVersion = "";
	private String data = "";
	private String serverData = "";
	/**
	 * Height, width, top and left take any int, negative included; nothing ties them to the
	 * anchor.
	 */
	private int height = 0;
	private int width = 0;
	private int top = 0;
	private int left = 0;
	private int localID = 0;
	private String name = "";

	/**
	 * Returns the Rectangle that setAnchor stored, not a copy, so changes made through either
	 * reference show in both.
	 */
	public Rectangle getAnchor()
	{
		return anchor;
	}
	public void setAnchor(Rectangle anchor)
	{
		this.anchor = anchor;
	}
	public String getClientName()
	{
		return clientName;
	}
	/**
	 * A null passed to any of the string setters replaces the empty default, so its getter can
	 * then return null.
	 */
	public void setClientName(String clientName)
	{
		this.clientName = clientName;
	}
	public String getClientVersion()
	{
		return clientVersion;
	}
	public void setClientVersion(String clientVersion)
	{
		this.clientVersion = clientVersion;
	}
	public String getJarVersion()
	{
		return jarVersion;
	}
	public void setJarVersion(String jarVersion)
	{
		this.jarVersion = jarVersion;
	}
	public String getData()
	{
		return data;
	}
	public void setData(String data)
	{
		this.data = data;
	}
	public String getServerData()
	{
		return serverData;
	}
	public void setServerData(String serverData)
	{
		this.serverData = serverData;
	}
	public int getHeight()
	{
		return height;
	}
	public void setHeight(int height)
	{
		this.height = height;
	}
	public int getWidth()
	{
		return width;
	}
	public void setWidth(int width)
	{
		this.width = width;
	}
	public int getTop()
	{
		return top;
	}
	public void setTop(int top)
	{
		this.top = top;
	}
	public int getLeft()
	{
		return left;
	}
	public void setLeft(int left)
	{
		this.left = left;
	}
	public int getLocalID()
	{
		return localID;
	}
	public void setLocalID(int localID)
	{
		this.localID = localID;
	}
	public void setName(String name)
	{
		this.name = name;
	}
}
