package qnext.client.explorer;

import com.zalrelix.utility.Toolbox;

import java.util.Hashtable;

import qnext.services.DefaultLiveZoneExtension;

/**
 * The Home tab extension. set(Explorer) must have run by the time the queued Home construction
 * executes, since that task reads the explorer field.
 */
public final class LiveDesktop
	extends DefaultLiveZoneExtension
{
	private final String identifier = "QNLIVE.DESKTOP";

	private Explorer explorer;
	
	public String getName()
	{
		return(api.skin.getSkin().findStringTableEntry("live.zone.tab.home"));
	}

	public String getTitle()
	{
		return(api.skin.getSkin().findStringTableEntry("live.zone.tab.home"));
	}

	public String getIdentification()
	{
		return(identifier);
	}

	public String getURL()
	{
		// The URL is the localized tab name.
		return(getName());
	}

	public void initialize(boolean enabled, Hashtable settings)
	{
		// add ourselves to the list
		api.add(this);
		
		// construct the user interface
		Toolbox.invokeLater(new Runnable()
			{
			public void run()
				{
				new Home(api, LiveDesktop.this, explorer);
				}
			});
	}

	/**
	 * free up references to ourselves
	 */
	public void close()
	{
		// we got removed
		api.remove(this);

		// allow the panel to free-up anything it was using
		panel.removeAll();
	}

	public void set(Explorer explorer)
	{
		this.explorer = explorer;

		// tell the zone window that we exist
		api.create(this, null, false);
	}

}
