/*
 * Gathers everything one loaded theme defines: its description, a list of frames, decorations,
 * timelines and triggers looked up by key, and a static image library. The constructor checks a
 * permission and then constructs a ThemeParser with this theme, the jar path and theme.xml. Unless
 * skipDefaults is set, it then appends a default fill image and a frame that uses it. The keyed
 * getters return null for a null or unknown key. Themes print and sort by description name.
 */
package com.zalrelix.skin.theme;

import com.zalrelix.skin.BackgroundImageSettings;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.QnextPermission;

import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * A theme object contains all objects associated with a single theme that is loaded dynamically into a Skin.  The
 * object contains a description, a collection of frames for a skin, plus collections of decorations, timelines
 * and triggers.
 *
 */

public final class Theme implements Comparable
{
    // constants:
	private static final String DEFAULT_NAME = "Theme.Standard.Solid";
	
	// members:
	private Description description = new Description();
	/**
	 * A list rather than a map, so several frames may share a name, and getFrames returns every
	 * match in insertion order.
	 */
	private ArrayList<Frame> frames = new ArrayList<Frame>();
	/**
	 * In each keyed table a later entry with the same key replaces the earlier one.
	 */
	private Hashtable<String, Decoration> decorations = new Hashtable<String, Decoration>();
	private Hashtable<String, Timeline> timelines = new Hashtable<String, Timeline>();
	private Hashtable<String, Trigger> triggers = new Hashtable<String, Trigger>();
	private StaticLibrary staticLibrary = new StaticLibrary();
    private Skin skin;
	private String jar;

	protected Theme( Skin skin, String jar, boolean skipDefaults ) throws SAXException {
		// The permission is checked before the theme loads anything, when a security manager is installed.
		if ( System.getSecurityManager() != null )
			System.getSecurityManager().checkPermission( new QnextPermission( "Theme new" ) );
		
		this.skin = skin;
		this.jar = jar;
		
		new ThemeParser( this, jar, "theme.xml", skipDefaults );
		
		// Runs after parsing, so a parsed decoration keyed DEFAULT_NAME is replaced by this one,
		// while the default frame is appended after the parsed frames.
		if ( !skipDefaults ){
			StaticImage defaultStaticImage = new StaticImage( this );
            defaultStaticImage.setKey( DEFAULT_NAME );
            defaultStaticImage.setFill( true );
            // The fill flag and the fill background mode are both set, so the default image covers
            // the whole area.
            defaultStaticImage.getImageSettings().setBackgroundMode( BackgroundImageSettings.BACKGROUND_FILL );
            addDecoration( defaultStaticImage );
            
            Frame defaultFrame = new Frame();
            defaultFrame.setDecorationKey( DEFAULT_NAME );
            defaultFrame.setTriggerKey( DEFAULT_NAME );
            defaultFrame.setFrameName( DEFAULT_NAME );
            addFrame( defaultFrame );
		}
	}

	/**
	 * Compares by toString, which is the description name, so any object is compared by its own
	 * toString.
	 */
	public int compareTo( Object obj ){
		return toString().compareTo( obj.toString() );
	}
	
	@Override
	public String toString(){
		return description.getName();
	}

	protected Skin getSkin(){
	    return skin;
	}
	
	public String getJar(){
		return jar;
	}

	public Description getDescription(){
		return description;
	}

	public StaticLibrary getStaticLibrary(){
		return staticLibrary;
	}
	
	protected void addFrame( Frame frame ){
		frames.add( frame );
	}

	protected void addDecoration( Decoration decoration ){
		decorations.put( decoration.getKey(), decoration );
	}

	protected Decoration getDecoration( String key ){
	    return ( key == null ) ? null : decorations.get( key );
	}

	protected void addTimeline( Timeline timeline ){
		timelines.put( timeline.getName(), timeline );
	}

	protected Timeline getTimeline( String key ){
	    return ( key == null ) ? null : timelines.get( key );
	}

	protected void addTrigger( Trigger trigger ){
		triggers.put( trigger.getName(), trigger );
	}

	protected Trigger getTrigger( String key ){
	    return ( key == null ) ? null : triggers.get( key );
	}
	
	/** 
	 * Returns an array of frame instances corresponding to the specified frame name, or null if not
	 * found.
	 */
	
	protected Frame[] getFrames( String frameName ){
	    // A null name matches nothing and gives null.
	    if ( frameName == null ){
	        return null;
	    }
	    
		ArrayList<Frame> list = null;
		for ( int i = 0; i < frames.size(); i++ ){
			Frame frame = frames.get( i );
			// Matching ignores case: asking for "theme.standard.solid" finds the default frame.
			if ( frame.getFrameName().equalsIgnoreCase( frameName ) ){
			    if ( list == null ){
			        list = new ArrayList<Frame>();
			    }
			    list.add( frame );
			}
		}
		// No match gives null rather than an empty array, so callers must check for null.
		if ( list != null ){
		    Frame[] frames = new Frame[ list.size() ];
		    list.toArray( frames );
		    return frames;
		}
		return null;
	}
}
