package com.zalrelix.skin;

import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * Holds frames registered but not yet parsed; preload and resolve decide which are parsed now.
 */
public class SkinRegistry
{
	private ArrayList<SkinRegisteredFrame> frames = new ArrayList<SkinRegisteredFrame>();
	private Skin skin = null;
	
	public SkinRegistry(Skin skin)
	{
		this.skin = skin;
	}
	
	/**
	 * Parses immediately but leaves the frame in the list.
	 */
	public void load(SkinRegisteredFrame frame)
		throws SAXException
	{
		// Parse this frame.
		new SkinParser(
			skin,
			frame.jarFile,
			frame.fileName,
			frame.resourcePath,
			false,
			true,
			false);
	}
	
	public void add(SkinRegisteredFrame frame)
	{
		frames.add(frame);
	}
	
	public boolean remove(SkinRegisteredFrame frame)
	{
		return(frames.remove(frame));
	}
	
	public int size()
	{
		return(frames.size());
	}
	
	public SkinRegisteredFrame get(int index)
	{
		return(frames.get(index));
	}

	// Preload required frames.
	public void preload()
		throws SAXException
	{
		// Preload all frames that have no name or request preloading.
		Object[] registeredFrames = frames.toArray();
		// Iterates a snapshot so remove() inside the loop skips no entries.
		for(int down=0;down<registeredFrames.length;down++)
		{
			// templateName must be non-null; an empty name or the preload flag triggers parsing.
			SkinRegisteredFrame frame = (SkinRegisteredFrame)registeredFrames[down];
			
			// Frames are loaded if their name was not defined,
			// or if a preload was requested.
			if(frame.templateName.length()==0 || frame.preload)
			{
				// Parse this frame.
				new SkinParser(
					skin,
					frame.jarFile,
					frame.fileName,
					frame.resourcePath,
					false,
					true,
					false);
					
				// Removed so resolve does not parse it a second time.
				remove(frame);
			}
		}
	}
	
	public void loadLanguage(String language)
	{
		skin.loadLanguage(language);
	}

	/**
	 * Frames whose template already exists are skipped. The rest are parsed now when resolveAll is
	 * set, when they are control panes with a control path, or when named "postload"; all others
	 * are handed to the skin. The list is not changed.
	 */
	public void resolve(boolean resolveAll)
		throws SAXException
	{
		// Go through all registered frames that are not resolved yet.
		for(int down=0;down<size();down++)
		{
			SkinRegisteredFrame frame = get(down);

			// Make sure this frame is not loaded already.
			if(!skin.frameExists(frame.templateName))
			{
				// Check if the frame is a control pane and has already a control path.
				boolean doit =
					(resolveAll)||
					(frame.controlPane && frame.controlPath!=null);

				// If this is the postload frame, then make sure it always gets
				// processed.
				if(frame.templateName.equals("postload"))
					doit = true;

				if(doit)
				{
					// Parse this frame.
					new SkinParser(
						skin,
						frame.jarFile,
						frame.fileName,
						frame.resourcePath,
						false,
						false,
						false);
				}
				else
				{
					// Hand the frame to the skin without parsing it now.
					skin.addRegisteredFrame(frame);
				}
			}
		}
	}
}
