/*
 * Holds the service URLs by key. It fills them from the server's "key=url" list, then lets local
 * AppProperties values override the keys listed in fetchUrlList.
 */
package qnext.client.server;

import java.util.ArrayList;
import java.util.Hashtable;

import qnext.client.AppProperties;
import qnext.client.internal.ServerResponse;
import qnext.protocol.ErrorCodes;

public final class ServerUrlSettings
{
	private static final String defaultValue = "default";
	private QnextServerCore clientContext = null;
	private Hashtable<String, String> urls = new Hashtable();

	public ServerUrlSettings(QnextServerCore clientContext)
	{
		this.clientContext = clientContext;
	}

	public String getUrl(String key)
	{
		return this.urls.get(key);
	}

	/**
	 * Falls back first to the "URLUK" entry and then to a fixed address.
	 */
	public String getUrlOrDefault(String key)
	{
		String url = this.urls.get(key);

		if (url == null)
			url = this.urls.get("URLUK");

		if (url == null) url = "http://www.product.example/";

		return url;
	}

	private void storeUrlIfSet(String key)
	{
		// A property that is unset, or equal to "default" ignoring case, leaves the current entry
		// as it is.
		String url = AppProperties.getProperty(key, "default");

		if (!(url.equalsIgnoreCase("default")))
			this.urls.put(key, url);
	}

	public boolean fetchUrlList()
	{
		ServerResponse response = this.clientContext.serverLayer.urlList();

		// On failure, the local overrides are not applied either.
		if (response.getErrorCode() != ErrorCodes.OPERATION_COMPLETED) return false;

		ArrayList serverUrls = (ArrayList)response.getServerData();

		if (this.clientContext.hasDebugToken("url"))
			System.out.println("Server URL settings");

		for (int i = 0; i < serverUrls.size(); i++)
		{
			String s = (String)serverUrls.get(i);

			int idx = s.indexOf("=");

			// Stops at the first entry with no "="; entries already stored stay in the map.
			if (idx < 0) return false;

			String key = s.substring(0, idx);

			String url = s.substring(idx + 1).trim();

			if (this.clientContext.hasDebugToken("url")) System.out.println("\t" + key + " = " + url);

			this.urls.put(key, url);
		}

		if (this.clientContext.hasDebugToken("url")) System.out.println("");

		// These run after the server entries, so a local property wins over the server's value.
		storeUrlIfSet("URLSC");
		storeUrlIfSet("URLDC");
		storeUrlIfSet("URLSU");
		storeUrlIfSet("URLQC");
		storeUrlIfSet("URLRM");
		storeUrlIfSet("URLQN");
		storeUrlIfSet("URLSA");
		storeUrlIfSet("URLUK");
		storeUrlIfSet("URLUP");
		storeUrlIfSet("URLFW");
		storeUrlIfSet("URLWL");
		storeUrlIfSet("URLPB");
		storeUrlIfSet("URLPW");
		storeUrlIfSet("URLPR");
		storeUrlIfSet("URLBT");
		storeUrlIfSet("URLBB");

		return true;
	}
}
