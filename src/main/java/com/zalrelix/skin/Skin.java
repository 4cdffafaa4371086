package com.zalrelix.skin;

import com.zalrelix.audio.AudioManager;
import com.zalrelix.sax.SAXHandler;
import com.zalrelix.skin.theme.ThemeManager;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.PopupFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.xml.sax.SAXException;

/**
 * Represents a collection of graphical user interface guidelines.
 * 
 */
public final class Skin {
 	// POSTLOAD
 	// Name of skin property which stores the postload statement.
 	
 	public static final String POSTLOAD = "postload";
 	
 	// TRANSLATE_KEY
 	// Translation key uniquely identifying string tables loaded by the
 	// external language file.
 	
 	private static final String TRANSLATE_KEY = "translate";
 	
	// ********************************************************************************
	// Frame Parse States
	// ********************************************************************************
	
	// STATE_NONE
	// Retain the previous parse state.
	
	protected static final int STATE_NONE = 0;
	
	// STATE_NEW
	// Indicates that the frame parsing should begin.
	
	protected static final int STATE_NEW = 1;
	
	// STATE_NAME
	// Indicates that the frame name is being processed.
	
	protected static final int STATE_NAME = 2;
	
	// STATE_ATTRIBUTES
	// Indicates that the frame attributes are being processed.
	
	protected static final int STATE_ATTRIBUTES = 3;
	
	// STATE_DEFINITION
	// Indicates that the frame definition is being processed.
	
	protected static final int STATE_DEFINITION = 4;
	
	// STATE_END
	// Indicates that the frame has finished processing.
	
	protected static final int STATE_END = 5;
	
	// ********************************************************************************
	// Frame Parsing Modes
	// ********************************************************************************
	
	// MODE_NONE
	// Take the initial mode provided by the calling method.
	
	protected static final int MODE_NONE = 0;
	
	// MODE_NORMAL
	// Generate a normal frame or border.
	
	protected static final int MODE_NORMAL = 2;
	
	// MODE_REPEATABLE
	// Generate a repeatable frame.
	
	protected static final int MODE_REPEATABLE = 3;
	
	// MODE_OVERRIDE
	// Generate a frame iff it does not already exist.
	
	protected static final int MODE_OVERRIDE = 4;

	// MODE_PRELOAD
	// Load a frame in preparation for use.
	
	protected static final int MODE_PRELOAD = 1;

	// MODE_REGISTER
	// Register a frame based upon a control specification.
	
	protected static final int MODE_REGISTER = 5;

	// JUSTIFY_* codes
	// Justification codes.

	public static final int JUSTIFY_LEFT = 0;
	public static final int JUSTIFY_RIGHT = 1;
	public static final int JUSTIFY_CENTER = 2;
	/**
	 * JUSTIFY_START is resolved to left or right by adjustJustification, according to the
	 * component orientation.
	 */
	public static final int JUSTIFY_START = 3;
	
	// DEFAULT_TABLE_KEY
	// Key used to store the default string table.
	
	private static final String DEFAULT_TABLE_KEY = "default";
	
	// ********************************************************************************
	// Instance Attributes
	// ********************************************************************************
	
	// ENABLED
	// DISABLED
	// Possible enablement states.
	
	protected static final boolean ENABLED = true;
	protected static final boolean DISABLED = false;
   
    // HYPER_* codes
    // Indices into the hyperlink color array.
    
    public static final int HYPER_NORMAL = 0;
    public static final int HYPER_ROLLOVER = 1;
    public static final int HYPER_PUSHED = 2;
    /**
     * HYPER_COUNT equals the length of hyperlinkColors.
     */
    public static final int HYPER_COUNT = 3;
    
	// skinName
	// Name of the skin.
	
	private String skinName = "Name not set";
	
	// skinAuthor
	// Author name.
	
	private String skinAuthor = "Author not set";
	
	// skinDescription
	// Skin description.
	
	private String skinDescription = "Description not set";
	
	// skinVersion
	// Skin version number.
	
	private String skinVersion = "1.0.0.0";
	
	// resourcePath
	// Resource path of the skin file.
	
	private String resourcePath = "";
	
	// focusColor
	// Focus color; also used as the selection border color.
	
	private Color focusColor = new Color(0, 0, 0);
	
	// previewIcon
	// Preview image of the skin.
	
	private ImageIcon previewIcon = null;
	
	// icon
	// Icon which visually identifies the skin.
	
	private ImageIcon icon = null;
	
	/**
	 * The rollover and selection colors and the rollover border are assigned in applyLookAndFeel
	 * and are null until then.
	 */
	private Color rolloverBorderColor;
	private Color rolloverColor;
	private Border rolloverBorder;
	private Color selectionColor;
	private Border selectionBorder;
	private Border emptyBorder;
	
	// cursors
	// Table of skin-specific custom cursors.
	
	private Hashtable<String, SkinCursor> cursors = new Hashtable<>();
	
	// images
	// Table of skin-specific images.
	
	private static ImageTable imageTable = new ImageTable();
	
	// menuItems
	// Table of menu item definitions.
	
	private Hashtable<String, FrameMenuItem> menuItems = new Hashtable<>();
	
	// componentTemplates
	// List of component definitions associated with the skin.
	
	private final List<ComponentTemplate> componentTemplates = Collections.synchronizedList(new ArrayList<>());
	
	// frameTemplates
	// Table of FrameTemplate and SkinRegisteredFrame objects associated with the skin.
	
	private final Hashtable<String, Object> frameTemplates = new Hashtable<>();
	
	// frameBorders
	// Table of frame borders associated with the skin.
	
	private Hashtable<String, FrameBorder> frameBorders = new Hashtable<>();
	
	// constants
	// Table of skin-specific image and string constants.
	
	private Hashtable<String, String> constants = new Hashtable<>();
	
	// properties
	// Collection of skin-specific properties.
	
	private Hashtable<String, String> properties = new Hashtable<>();
	
	// stateValues
	// Collection of non-instance state values.
	
	private Hashtable<String, String> stateValues = new Hashtable<>();
	
	// stringTables
	// Collection of external-language string tables.
	
	private static Hashtable<String, Hashtable<String, String>> stringTables = new Hashtable<>();
	
	// stateTriggers
	// Collection of conditions being tracked for actions.
	
	private final List<SkinStateTrigger> stateTriggers = Collections.synchronizedList(new ArrayList<>());
	
	// subskins
	// List of subskins associated with the skin.
	
	private final List<Subskin> subskins = Collections.synchronizedList(new ArrayList<>());
	
	// jarFile
	// Location of the skin JAR file.
	
	private String jarFile = null;
	
	// ********************************************************************************
	// Framework Components
	// ********************************************************************************
	
	// dispatchHelperThreads
	// List of expected threads to consider valid when invoking dispatcher.
	
	private static List<Thread> dispatchHelperThreads = Collections.synchronizedList(new ArrayList<>());
	
	// bridge
	// Application-specific bridge to the skin components.
	
	private ApplicationBridge bridge = null;
	
	// skinMenu
	// Skin representation of SkinMenu.
	
	public SkinMenu skinMenu = new SkinMenu(this);
	
	// registry
	// Skin representation of SkinRegistry.
	
	public SkinRegistry registry = new SkinRegistry(this);
	
	// utility
	// Skin representation of SkinUtility.
	
	public SkinUtility utility = new SkinUtility(this);
	
	// audio
	// Skin representation of AudioManager.
	
	public AudioManager audio = new AudioManager();
	
	// LOG
	// Global logger.
	
	protected static Logger LOG;
    
    // tooltipForeground
    // Global tooltip foreground color.
    
    private Color tooltipForeground = null;
    
    // tooltipBackground
    // Global tooltip background color.
    
    private Color tooltipBackground = null;
    
    // tooltipDisabledForeground
    // Global tooltip disabled foreground color.
    
    private Color tooltipDisabledForeground = null;
    
    // tooltipDisabledBackground
    // Global tooltip disabled background color.
    
    private Color tooltipDisabledBackground = null;
    
    // tooltipBorder
    // Global tooltip border.
    
    private Border tooltipBorder = null;

    // hyperlinkColors
    // Array of Color objects representing hyperlinks.
    
    private static Color hyperlinkColors[] = {
    	Color.BLUE,									// HYPER_NORMAL
    	Color.ORANGE,								// HYPER_ROLLOVER
    	Color.ORANGE								// HYPER_PUSHED
    };
    
    // editContextMenu
    // Edit box context menu.
    
    private SkinTextEditContextMenu editContextMenu = new SkinTextEditContextMenu(this);
    
    // loadedLanguages
    // List of languages, by id, for which files have been loaded and processed.
    
    private final ArrayList<String> loadedLanguages = new ArrayList<>();

    // validateThread
    // Flag indicating whether the event handler thread should be validated.
    
    public static final boolean validateThread = true;
    
    // repaintManager
    // The global repaint manager.
    
    public static final SkinRepaintManager repaintManager = new SkinRepaintManager();
    
    // themeManager
    // Theming object for customizing the look of the appearance of components
    
    private ThemeManager themeManager = new ThemeManager(this);

    // desktopHints
    // Desktop anti-aliasing hints.
  
    private static Map desktopHints = (Map)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
    
	// componentOrientation
	// Uniform component orientation, determined by the current locale once initialized.
    
    private static ComponentOrientation componentOrientation = null;
    
    // applicationName
    // The name of the application.
    
    private static String applicationName;
    
    // loadingSubskin
    // Flag indicating whether a subskin is being loaded. Under normal circumstances,
    // constant modifications are disallowed except during subskin loading.
    
    private boolean loadingSubskin = false;
    
    // subskinId
    // The active subskin ID.
    
    private String subskinId;
    
    // current Subskin
    // The active subskin.
    
    private Subskin currentSubskin = null;
    
    // ********************************************************************************
	// initialization and debugging methods
	// ********************************************************************************
	
	/**
	 * Constructs a new Skin object with specified URL and path.
	 * 
	 * @param bridgeClient an application-specific bridge to the skin components.
	 * @param jarFile URL of the skin file.
	 * @param isPreviewMode a value indicating whether the skin is loaded for preview only.
	 * @param alwaysLoadApplicationState a value passed on when resolving the registry.
	 * 
	 * @exception SAXException thrown when error occurs while parsing.
	 */
	
	public Skin(ApplicationBridge bridgeClient, String jarFile, boolean isPreviewMode, boolean alwaysLoadApplicationState)
		 throws SAXException {
		// Before we do anything, turn on dynamic layout of containers.
		
		Toolkit.getDefaultToolkit().setDynamicLayout(true);
			
		// The popup factory is process-wide. It is replaced only once, so creating later Skin
		// instances keeps the installed factory.
		if(!(PopupFactory.getSharedInstance() instanceof TranslucentPopupFactory)) {
			PopupFactory.setSharedInstance(new TranslucentPopupFactory());
			}
		
		this.jarFile = jarFile;
		this.bridge = bridgeClient;

		// This default is replaced whenever setFocusColor is called.
		selectionBorder = BorderFactory.createLineBorder(Color.black);
		emptyBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);

		// The registry is initialized and preloaded before skin.xml is parsed, and resolved only
		// after the parse, so the parse runs between the two. Preview mode, or a null bridge,
		// skips the registry setup.
		if(!isPreviewMode && bridgeClient != null) {
			bridgeClient.initializeRegistry(registry);
			registry.preload();
			}

		// Read in all frames.
		
		new SkinParser(this, jarFile, "skin.xml", null, isPreviewMode, false, false);
		
		// Look-and-feel reads properties defined by the parse, so it must run after it. In preview
		// mode it never runs, and the rollover and selection colors stay null.
		if(!isPreviewMode) {
			registry.resolve(alwaysLoadApplicationState);
			applyLookAndFeel();
			}
	}
	
	/**
	 * Load a specified subskin.
	 * 
	 * @param subskin the subskin identifier.
	 */
	
	public void loadSubskin(String subskin) {
		// The cached subskin is cleared so that getActivePath resolves the new id during the
		// parse.
		currentSubskin = null;
		subskinId = subskin;
		// This flag lets the subskin's constants replace existing ones (see addConstant).
		loadingSubskin = true;
		
		try {
			new SkinParser(this, jarFile, getResourcePath() + "/subskins/skin.xml", null, false, false, false);
			applyLookAndFeel();
			}
		catch(Exception e) {
			e.printStackTrace();
			return;
			}
		finally {
			// The flag is reset even when parsing fails, so constants are locked again afterwards.
			loadingSubskin = false;
			}
	}
	
	/**
	 * Returns the number of available subskins.
	 * 
	 * @return the number of available subskins; zero if none available.
	 */
	
	public int getSubskinSize() {
		return subskins.size();
	}
	
	/**
	 * Returns the list of subskins.
	 * 
	 * @return the list of subskins.
	 */
	
	public Subskin[] getSubskins() {
		// A copy is returned, so changes to the array do not affect the skin's list.
		Subskin subskins[] = new Subskin[this.subskins.size()];
		
		return this.subskins.toArray(subskins);
	}
	
	/**
	 * Locate the subskin associated with the specified ID.
	 * 
	 * @param id the subskin Id.
	 * 
	 * @return the matching subskin object; <tt>null</tt> if no subskin match.
	 */
	
	public Subskin findSubskin(String id) {
		for(int i = 0; i < subskins.size(); i++) {
			Subskin subskin = subskins.get(i);
			
			// The first subskin with a matching id wins, and a null id matches none.
			if(subskin.getID().equals(id)) {
				return subskin;
				}
			}
		
		return null;
	}
	
	/**
	 * Returns the path of the active subskin.
	 * 
	 * @return the path of the active subskin; the default path if no subskins
	 * are defined.
	 */
	
	protected String getActivePath() {
		if(currentSubskin != null) {
			return currentSubskin.getPath();
			}
		
		// An id with no matching subskin is discarded, and resolution falls through to the first
		// subskin.
		if(subskinId != null) {
			currentSubskin = this.findSubskin(subskinId);
			
			if(currentSubskin != null) {
				return currentSubskin.getPath();
				}
				
			subskinId = null;
			}

		// With no subskins defined, the path is the literal "default" and nothing is cached.
		if(subskins.size() == 0) {
			return "default";
			}
		
		// The first subskin becomes the cached default, so later calls return it without
		// searching.
		currentSubskin = subskins.get(0);
		
		return currentSubskin.getPath();
	}
	
	/**
	 * Retrieve the loading subskin flag.
	 * 
	 * @return <tt>true</tt> if a subskin is being loaded; <tt>false</tt> otherwise.
	 */
	
	protected boolean isLoadingSubskin() {
		return loadingSubskin;
	}

	/**
	 * Adds a subskin to those known by the skin.
	 * 
	 * @param id subskin identifier.
	 * @param path subskin path.
	 * @param name subskin name.
	 */
	
	protected void addSubskin(String id, String path, String name) {
		subskins.add(new Subskin(id, path, name));
	}
	
	/**
	 * Sets the name for the application embedding the skin.
	 * 
	 * @param name the name of the application embedding the skin.
	 */
	
	public static void setApplicationName(String name) {
		// Only the first call takes effect, and later names are ignored.
		if(applicationName == null) {
			applicationName = name;
			}
	}
	
	/**
	 * Returns the name of the application embedding the skin.
	 * 
	 * @return the name of the application embedding the skin; a default
	 * name if an application name has not been set.
	 */
	
	public static String getApplicationName() {
		return (applicationName != null) ? applicationName : "Sample App";
	}
	
	// ********************************************************************************
	// localization methods
	// ********************************************************************************
	
	/**
	 * Adjust a justification based upon component orientation.
	 * 
	 * @param justify the justification constant.
	 * 
	 * @return the adjusted justification constant.
	 */
	
	public static int adjustJustification(int justify) {
		// Only JUSTIFY_START is mapped. This needs initComponentOrientation to have run, because
		// the orientation is null until then.
		if(justify == JUSTIFY_START) {
			justify = getComponentOrientation().isLeftToRight() ?
				JUSTIFY_LEFT : JUSTIFY_RIGHT;
			}
		
		return justify;
	}
	
	/**
	 * Return the current uniform component orientation for all applets.
	 * 
	 * @return the current uniform component orientation for all applets; assigned
	 * based upon the current locale.
	 */
	
	public static ComponentOrientation getComponentOrientation() {
		return componentOrientation;
	}
		
	/**
	 * Initialize the uniform component orientation based upon the specified locale.
	 * 
	 * @param locale the active locale.
	 */
	
	public static void initComponentOrientation(Locale locale) {
		componentOrientation = ComponentOrientation.getOrientation(locale);
	}
	
	// ********************************************************************************
	// anti-aliasing methods
	// ********************************************************************************
	
	/**
	 * Reset cached desktop properties-for example, as happens when the
	 * desktop font smoothing property changes.
	 */
	
	public static void resetDesktopProperties() {
		// Hints are read once at class load and only refreshed by this call.
		desktopHints = (Map)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
	}
	
    /**
     * Augments the passed graphics context with anti-aliasing information.
     * 
     * @param graphics the graphics context to augment.
     */
    
    public static void prepareGraphics(Graphics graphics) {
    	if(graphics == null) {
    		Toolbox.reportException("Graphics is null");
    		
    		return;
    		}
    	
        // Hints are null when the toolkit does not publish them, and the context is then left
        // unchanged. The cast requires a Graphics2D.
        if(desktopHints != null) {
            ((Graphics2D)graphics).addRenderingHints(desktopHints);
            }
    }
    
    // ********************************************************************************
	// thread management methods
	// ********************************************************************************
	
	/**
	 * Register a thread to consider valid when invoking dispatcher.
	 * 
	 * @param thread the thread to consider valid.
	 */
	
    public static void registerDispatchHelperThread(Thread thread) {
        // Registered threads are exempt from the event-thread check in validateThread until
        // unregistered.
        dispatchHelperThreads.add(thread);
    }
    
    /**
     * Unregister a thread from the list of threads to consider valid
     * when invoking dispatcher.
     * 
     * @param thread the thread to restrict access to.
     */
    
    public static void unregisterDispatchHelperThread(Thread thread) {
        dispatchHelperThreads.remove(thread);
    }
    
    /**
     * Validate that an operation on a thread other than the
     * event handler thread is not illegal.
     */
    
    public static void validateThread() {
        // Report operations performed off the event dispatch thread
        // by threads that have not been registered.
        
        if(!EventQueue.isDispatchThread() && !dispatchHelperThreads.contains(Thread.currentThread())) {
            // An off-thread call from an unregistered thread is reported to the repaint manager
            // rather than thrown, and execution continues.
            repaintManager.fireOperationTrapped(0);
            }
    }
    
    // ********************************************************************************
	// theme management methods
	// ********************************************************************************
	
    /**
     * Returns the theme manager.
     * 
     * @return the theme manager.
     */
    
    public ThemeManager getThemeManager() {
    	return themeManager;
    }
    
    /**
     * Returns the edit context menu.
     * 
     * @return the edit context menu.
     */
    
    public SkinTextEditContextMenu getEditContextMenu() {
    	return editContextMenu;
    }
    
	// ********************************************************************************
	// initialization and debugging methods
	// ********************************************************************************
	
    /**
     * Establishes a global log object for the framework.
     * 
     * @param log the log object.
     */
    
	public static void setLog(Logger log) {
		// Only the first logger is kept. State-trigger logging uses LOG directly, so it must be
		// set before triggers are added or fired.
		if(LOG == null) {
			LOG = log;
			}
	}
	
	/**
	 * Returns a fully qualified resource path for the specified path.
	 * 
	 * @param path the local path.
	 * 
	 * @return a fully qualified resource path for the specified path.
	 */
    
    public String buildResourcePath(String path) {
        // For example, "skins/blue" and "img.png" give "skins/blue/img.png", and an empty resource
        // path gives "/img.png".
        return resourcePath + "/" + path;
        }
    
    /**
     * Returns the skin file location.
     * 
     * @return the skin file location.
     */
    
    public String getJarFile() {
    	return jarFile;
    	}

	/**
     * Returns the application bridge.
     *
     * @return the application bridge.
     */
    
	public ApplicationBridge getBridge() {
		return bridge;
		}
	
	/**
	 * Outputs various skin contents to the command console.
	 */
	
	public void output() {
		System.out.println("");
		System.out.println("Skin debug output follows...");
		System.out.println("");
		System.out.println("Name: " + skinName);
		System.out.println("Author: " + skinAuthor);
		System.out.println("Description: " + skinDescription);
		System.out.println("Version: " + skinVersion);
		System.out.println("Resource Path: " + resourcePath);
		System.out.println("");
		
		// Output the skin constants.
		
		System.out.println("Constants: " + constants.size() + " found");
		
		Enumeration keys = constants.keys();
		Enumeration elements = constants.elements();
		
		while(elements.hasMoreElements()) {
			System.out.println("\t" + (String)keys.nextElement() + " = " + (String)elements.nextElement());
			}
		
		System.out.println("");
		
		// Output borders.

		System.out.println("Frame Borders: " + frameBorders.size() + " found");

		for(Enumeration e = frameBorders.elements(); e.hasMoreElements(); ) {
			((FrameBorder)e.nextElement()).output();
			}

		System.out.println("");

		// Output cursors.

		System.out.println("Custom Cursors: " + cursors.size() + " found");

		for(Enumeration e = cursors.elements(); e.hasMoreElements(); ) {
			((SkinCursor)e.nextElement()).output();
			}

		System.out.println("");

		// Output menu items.

		System.out.println("Menu items: " + menuItems.size() + " found");

		for(Enumeration e = menuItems.elements(); e.hasMoreElements(); ) {
			((FrameMenuItem)e.nextElement()).output();
			}
		
		System.out.println("");
		System.out.println("\t\tSkin Properties");
		
		for(Enumeration e = properties.keys(); e.hasMoreElements(); ) {
			String name = (String)e.nextElement();
			String value = properties.get(name);
			
			  System.out.println("\t\t\tName: " + name);
			  System.out.println("\t\t\tValue: " + value);
			  }
		
		System.out.println("");
		
		// Output component templates.
		
		System.out.println("Component Templates: " + componentTemplates.size() + " found");

		System.out.println("");
		
		for(int i = 0; i < componentTemplates.size(); i++) {
			componentTemplates.get(i).output();
			}
		
		System.out.println("");
		
		// Output frame templates.
		
		System.out.println("Frame Templates: " + frameTemplates.size() + " found");
		System.out.println("");
		
		for(Enumeration e = frameTemplates.elements(); e.hasMoreElements(); ) {
			Object object = e.nextElement();
			
			if(object instanceof FrameTemplate) {
				((FrameTemplate)object).output();
				}
			else if(object instanceof SkinRegisteredFrame) {
				SkinRegisteredFrame registeredFrame = (SkinRegisteredFrame)object;
				
				System.out.println("");
				System.out.println("Registered frame has not been loaded: " + registeredFrame.templateName);
				System.out.println("");
				}
			}
		
		System.out.println("");
		}
	
	// ********************************************************************************
	// property retrieval methods
	// ********************************************************************************
   
	// getResourcePath
	// Returns the resource path of the skin.
	// Returns: the resource path of the skin.
    
    public String getResourcePath() {
    	return resourcePath;
    	}
    
    /**
	 * Defines the resource path of the skin.
	 * 
	 * @param value the resource path of the skin.
	 */
    
    protected void setResourcePath(String value) {
        resourcePath = value;
		}
    
    /**
     * Returns the skin name.
     * 
     * @return the skin name.
     */
    
    public String getName() {
    	return skinName;
    	}
    
    /**
     * Assigns the skin name.
     * 
     * @param value the skin name.
     */
    
    protected void setName(String value) {
    	skinName = value;
    	}
    
    /**
     * Returns the skin author.
     * 
     * @return the skin author.
     */
    
    public String getAuthor() {
    	return skinAuthor;
    	}
    
    /**
     * Assigns the skin author.
     * 
     * @param value the skin author.
     */
    
    protected void setAuthor(String value) {
    	skinAuthor = value;
    	}
    
    /**
     * Returns the skin description.
     * 
     * @return the skin description.
     */
    
    public String getDescription() {
    	return skinDescription;
    	}
    
    /**
     * Assigns the skin description.
     * 
     * @param value the skin description.
     */
    
    protected void setDescription(String value) {
    	skinDescription = value;
    	}
    
    /**
     * Returns the skin version.
     * 
     * @return the skin version.
     */
    
    public String getVersion() {
    	return skinVersion;
    	}
    
    /**
     * Assigns the skin version.
     * 
     * @param value the skin version.
     */
    
    protected void setVersion(String value) {
    	skinVersion = value;
    	}
    
    // ********************************************************************************
	// color-related methods
	// ********************************************************************************
	
    /**
	 * Assigns a hyperlink color.
	 * 
	 * @param index the color index.
	 * @param value the color.
	 */
	
	protected static void setHyperlinkColor(int index, Color value) {
		// An out-of-range index is ignored.
		if(index >= 0 && index < hyperlinkColors.length) {
			hyperlinkColors[index] = value;
			}
		}
	
	/**
	 * Returns the set of hyperlink colors.
	 * 
	 * @return the set of hyperlink colors.
	 */
	
	public static Color[] getHyperlinkColors() {
		// The live static array is returned and is shared by all skins, so changes made by callers
		// affect every skin.
		return hyperlinkColors;
	}
	
	/**
	 * Returns the rollover color.
	 * 
	 * @return the rollover color.
	 */
	
	public Color getRolloverColor() {
		return rolloverColor;
	}
	
	/**
	 * Returns the rollover border color.
	 * 
	 * @return the rollover border color.
	 */
	
	public Color getRolloverBorderColor() {
		return rolloverBorderColor;
	}
	
	/**
	 * Returns the rollover border.
	 * 
	 * @return the rollover border.
	 */
	
	public Border getRolloverBorder() {
		return rolloverBorder;
	}
	
	/**
	 * Returns an empty border.
	 * 
	 * @return an empty border.
	 */
	
	public Border getEmptyBorder() {
		return emptyBorder;
	}
	
	/**
	 * Returns the list selection color.
	 * 
	 * @return the list selection color.
	 */
	
	public Color getSelectionColor() {
		return selectionColor;
	}
	
	/**
	 * Returns the selection border color.
	 * 
	 * @return the selection border color.
	 */
	
	public Color getSelectionBorderColor() {
		return focusColor;
	}
	
	/**
	 * Returns the list selection border.
	 * 
	 * @return the list selection border.
	 */
	
	public Border getSelectionBorder() {
		return selectionBorder;
	}
	
    /**
     * Draw a focus rectangle.
     * 
     * @param graphics the graphics context.
     * @param x the x origin of the rectangle.
     * @param y the y origin of the rectangle.
     * @param w the width of the rectangle.
     * @param h the height of the rectangle.
     */
    
	public void paintRolloverFocus(Graphics graphics, int x, int y, int w, int h) {
		// Paint the interior with the rollover color.
		
		graphics.setColor(getRolloverColor());
		graphics.fillRect(x, y, w, h);
		
		// Paint the border.
		
		graphics.setColor(getRolloverBorderColor());
		// drawRect outlines a rectangle w+1 by h+1 pixels, one pixel wider and taller than the
		// filled area.
		graphics.drawRect(x, y, w, h);
	}
	
	/**
	 * Returns the focus color.
	 * 
	 * @return the focus color.
	 */
	
	public Color getFocusColor() {
		return focusColor;
		}
	
	/**
	 * Assigns the focus color and rebuilds the selection border from it.
	 * 
	 * @param value the focus color.
	 */
	
	protected void setFocusColor(Color value) {
		focusColor = value;
		// The selection border is rebuilt with the color, so getSelectionBorderColor and the
		// border stay in step.
		selectionBorder = BorderFactory.createLineBorder(value);
		}
	
	// ********************************************************************************
	// initialization and debugging methods
	// ********************************************************************************
	
	/**
	 * Adds a component template to those known by the skin.
	 * 
	 * @param componentTemplate a component template.
	 */
	
	protected void addComponentTemplate(ComponentTemplate componentTemplate) {
		// Add template if it does not already exist.
        
		if(findTemplate(componentTemplate.getName()) != null) {
			System.out.println("** Attempt to add duplicate component template: " + componentTemplate.getName());
			return;
			}
		
        synchronized(componentTemplates) {
		    componentTemplates.add(componentTemplate);
        }
	}
    
	/**
	 * Returns the component definition associated with specified template
	 * name.
	 * 
	 * @param name name of the component definition.
	 * 
	 * @return the component definition associated with specified template
	 * name; null if not found.
	 */
    
	public ComponentTemplate findTemplate(String name) {
        // Locate the template associated with this object.
        
        synchronized(componentTemplates) {
            for(int i = 0; i < componentTemplates.size(); i++) {
    			ComponentTemplate componentTemplate = componentTemplates.get(i);
    			
    			if(componentTemplate.getName().equals(name)) {
    				return componentTemplate;
    				}
    			}
        }
		
		return null;
	}
	
	// ********************************************************************************
	// frame template methods
	// ********************************************************************************
	
	/**
	 * Adds a frame template to those known by the skin.
	 * 
	 * @param frameTemplate a frame template.
	 */
	
	protected void addFrameTemplate(FrameTemplate frameTemplate) {
		// A repeatable frame replaces an existing non-repeatable frame
		// of the same name.

		Object registeredFrame = frameTemplates.get(frameTemplate.getName());
		
		// Only a non-repeatable entry gives way to a repeatable one. Every other existing entry,
		// including a SkinRegisteredFrame placeholder, keeps its slot, and the new template is
		// dropped by the check below.
		if(registeredFrame instanceof FrameTemplate) {
			if(!((FrameTemplate)registeredFrame).repeatable && frameTemplate.repeatable) {
				frameTemplates.remove(frameTemplate.getName());
				}
			}
		
        // Add template if it does not already exist.
        
		if(frameTemplates.get(frameTemplate.getName()) != null) {
			// First definition wins. A later template with the same name is ignored without any
			// message.
			return;
			}
		
		frameTemplates.put(frameTemplate.getName(), frameTemplate);
	}
	
	/**
	 * Adds a frame which will be loaded at such time as it is needed,
	 * rather than during skin parse initialization. This method
	 * is for storing known frames which are not needed immediately.
	 * 
	 * @param registeredFrame a frame which has not yet been loaded.
	 */
	
	protected void addRegisteredFrame(SkinRegisteredFrame registeredFrame) {
        // Determine if a frame with this name already exists.
        
		if(frameTemplates.get(registeredFrame.templateName) != null) {
			// Any existing entry, whether loaded or still registered, takes precedence over the
			// new registration.
			return;
			}
		
		frameTemplates.put(registeredFrame.templateName, registeredFrame);
	}
	
	/**
	 * Returns a value indicating whether a frame template or registered
	 * frame with the specified name exists.
	 * 
	 * @param templateName name of the frame template.
	 * 
	 * @return true if a frame with the specified name exists; otherwise, false.
	 */
	
	public boolean frameExists(String templateName) {
		// Frames that are registered but not yet loaded also count as existing.
		return frameTemplates.get(templateName) != null;
		}
	
	/**
	 * Parse a specified frame template. Suitable for use only if
	 * the frameTemplate has not already been parsed.
	 * 
	 * @param frameTemplate the frame template to parse.
	 * 
	 * @return frame template matching the specified name; null if not found.
	 */
	
	protected FrameTemplate parseFrameTemplate(FrameTemplate frameTemplate) {
		// A repeatable template is treated as already parsed and is returned unchanged.
		if(frameTemplate.repeatable) {
			return frameTemplate;
			}
		
		try {
            new SkinParser(this, frameTemplate.templateId, frameTemplate.location, frameTemplate.source, false, true, true);
			}
		catch(Exception e) {
			e.printStackTrace();
		    
			// On a parse failure the unparsed template is returned rather than null, so callers
			// still receive an object.
			return frameTemplate;
			}
		
		// Recursion stops only once the stored entry is repeatable or missing. addFrameTemplate
		// lets a repeatable template replace a non-repeatable one of the same name, so the parse
		// is expected to store the repeatable form here.
		return loadFrameTemplate(frameTemplate.getName());
		}
	
	/**
	 * Returns a collection of frame template objects.
	 * 
	 * @return a collection of frame template objects.
	 */
	
	protected FrameTemplate[] getFrameTemplates() {
		ArrayList list = new ArrayList();
		
		for(Enumeration e = frameTemplates.elements(); e.hasMoreElements(); ) {
			Object object = e.nextElement();
			
			// Registered frames that have not been loaded are left out.
			if(object instanceof FrameTemplate) {
				list.add((FrameTemplate)object);
				}
			}
		
		FrameTemplate frameTemplates[] = new FrameTemplate[list.size()];

		list.toArray(frameTemplates);
		
		return frameTemplates;
		}
	
	/**
	 * Loads a frame template. If the frame has already been loaded,
	 * it is returned directly; otherwise, its status is determined by
	 * examining its registration status. If already registered, the
	 * specified skin is parsed. Eventually, this method will be
	 * invoked with a previously loaded frame.
	 * 
	 * @param name name of the frame.
	 * 
	 * @return frame template matching the specified name; null if not found.
	 */
	
	protected FrameTemplate loadFrameTemplate(String name) {
		Object object = frameTemplates.get(name);
		
		if(object instanceof FrameTemplate) {
			return parseFrameTemplate((FrameTemplate)object);
			}
		else if(object instanceof SkinRegisteredFrame) {
			// The entry is removed first so that a parse which fails or does not define this name
			// cannot loop back into another parse of the same file.
			frameTemplates.remove(name);
			
			SkinRegisteredFrame rf = (SkinRegisteredFrame)object;
			
			try {
				new SkinParser(this, rf.jarFile, rf.fileName, rf.resourcePath, false, true, false);
				}
			catch(Exception e) {
				e.printStackTrace();
			    
				return null;
				}
			
			// The registered entry was removed before parsing, so this recursion cannot revisit
			// it. If the parse added a template under this name, that template is returned; if it
			// added nothing, the next call finds nothing and returns null.
			return loadFrameTemplate(name);
			}
		else {
			return null;
			}
		}
	
	/**
	 * Returns the list of frames for the control pane.
	 * 
	 * @return the list of frames for the control pane.
	 */
	
	protected Object[] getControlPaneFrames() {
		Object templates[];
        
		// The whole pass holds the table's own monitor, which Hashtable also uses for put and
		// remove. The counting pass and the filling pass therefore see the same entries, and the
		// array is sized exactly.
		synchronized(frameTemplates) {
    		int counter = 0;
    		
    		for(Enumeration e = frameTemplates.elements(); e.hasMoreElements(); ) {
    			Object object = e.nextElement();
    			
    			if(object instanceof FrameTemplate) {
    				if(((FrameTemplate)object).getControlPane()) {
    					counter++;
    					}
    				}
    			
    			if(object instanceof SkinRegisteredFrame) {
    				if(((SkinRegisteredFrame)object).controlPane) {
    					counter++;
    					}
    				}
    			}
    		
    		templates = new Object[counter];
    		counter = 0;
    		
    		for(Enumeration e = frameTemplates.elements(); e.hasMoreElements(); ) {
    			Object object = e.nextElement();
    			
    			if(object instanceof FrameTemplate) {
    				if(((FrameTemplate)object).getControlPane()) {
    					templates[counter] = object;
    					
    					counter++;
    					}
    				}
    			
    			if(object instanceof SkinRegisteredFrame) {
    				if(((SkinRegisteredFrame)object).controlPane) {
    					templates[counter] = object;
    					
    					counter++;
    					}
    				}
    			}
        }
		
		return templates;
	}
	
	// ********************************************************************************
	// border definition methods
	// ********************************************************************************
	
	/**
	 * Adds a border definition to those known by the skin.
	 * 
	 * @param frameBorder a border definition.
	 */
	
	protected void addFrameBorder(FrameBorder frameBorder) {
		// Add border if it does not already exist.
		
		if(frameBorders.get(frameBorder.getName()) != null) {
			System.out.println("** Attempt to add duplicate border template: " + frameBorder.getName());
			return;
			}
		
		frameBorders.put(frameBorder.getName(), frameBorder);
	}
	
	/**
	 * Returns the border definition associated with specified border
	 * name.
	 * 
	 * @param name name of the border definition.
	 * 
	 * @return the border definition associated with specified border
	 * name; null if not found.
	 */
	
	public FrameBorder findBorder(String name) {
		if(name != null) {
			return frameBorders.get(name);
			}
		
		return null;
	}
	
	// ********************************************************************************
	// menu definition methods
	// ********************************************************************************
	
	/**
	 * Adds a menu item definition to those known by the skin.
	 * 
	 * @param frameMenuItem a menu item definition.
	 */
	
	protected void addMenuItem(FrameMenuItem frameMenuItem) {
		// A later menu item with the same id replaces the earlier one.
		menuItems.put(frameMenuItem.getID(), frameMenuItem);
		}
	
	/**
	 * Returns the menu item definition associated with specified unique
	 * name.
	 * 
	 * @param id unique identifier of the menu item definition.
	 * 
	 * @return the menu item definition associated with specified unique
	 * name; null if not found.
	 */
	
	public FrameMenuItem findMenuItem(String id) {
		if(id != null) {
			return menuItems.get(id);
			}
		
		return null;
	}
	
	// ********************************************************************************
	// image management methods
	// ********************************************************************************
	
	/**
	 * Adds an image to the skin.
	 * 
	 * @param id the image identifier.
	 * @param data the image data.
	 */
	
	protected static void addImageData(String id, byte data[]) {
		// The image table is static, so images are shared by every Skin instance.
		imageTable.addImage(id, data);
		}
	
	/**
	 * Returns the image associated with the specified image data.
	 * 
	 * @param data the image data.
	 * 
	 * @return the image data entry associated with the specified source; null
	 * if not found.
	 */
	
	public static ImageIcon findImage(byte data[]) {
		return imageTable.findImage(data);
		}
	
	/**
	 * Returns the image data entry associated with the specified source.
	 * 
	 * @param id the image identifier.
	 * @param postLoad a value indicating whether the post-load image should
	 * be returned in the case where one is defined.
	 * 
	 * @return the image data entry associated with the specified source; null
	 * if not found.
	 */
	
	public static ImageIcon findImage(String id, boolean postLoad) {
		return imageTable.findImage(id, postLoad);
		}
	
	/**
	 * Returns the image data entry associated with the specified source.
	 * 
	 * @param id the image identifier.
	 * 
	 * @return the image data entry associated with the specified source; null
	 * if not found.
	 */
	
	public static ImageIcon findImage(String id) {
		return imageTable.findImage(id, false);
		}
	
	/**
	 * Returns the raw image data associated with the specified source.
	 * 
	 * @param id the image identifier.
	 * 
	 * @return the image data associated with the specified source; null
	 * if not found.
	 */
	
	public static byte[] findImageData(String id) {
		return imageTable.findImageData(id);
		}
	
	// ********************************************************************************
	// cursor management methods
	// ********************************************************************************
	
	/**
	 * Adds a custom cursor to those known by the skin.
	 * 
	 * @param cursor a custom cursor.
	 */
	
	protected void addCursor(SkinCursor cursor) {
		// Add cursor if it does not already exist.
		
		if(cursors.get(cursor.getName()) != null) {
			System.out.println("** Attempt to add duplicate cursor template: " + cursor.getName());
			return;
			}
		
		cursors.put(cursor.getName(), cursor);
	}
	
	/**
	 * Returns the custom cursor associated with specified name.
	 * 
	 * @param name name of the cursor.
	 * 
	 * @return the custom or built-in cursor associated with the specified
	 * name; the default cursor if not found.
	 */
	
	public Cursor findCursor(String name) {
		// Custom cursors are matched case-sensitively and take precedence. Built-in names below
		// are matched ignoring case.
		if(name != null) {
			SkinCursor cursor = cursors.get(name);
			
			if(cursor != null) {
				return cursor.getReference();
				}
			}
		
		// See if a built-in cursor.
		
		if("crosshair".equalsIgnoreCase(name)) return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		// A null or unknown name falls through to the default cursor and never yields null.
		if("default".equalsIgnoreCase(name)) return Cursor.getDefaultCursor();
		if("hand".equalsIgnoreCase(name)) return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		if("move".equalsIgnoreCase(name)) return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
		if("text".equalsIgnoreCase(name)) return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
		if("wait".equalsIgnoreCase(name)) return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		if("east".equalsIgnoreCase(name)) return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
		if("west".equalsIgnoreCase(name)) return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
		if("north".equalsIgnoreCase(name)) return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
		if("south".equalsIgnoreCase(name)) return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
		if("northeast".equalsIgnoreCase(name)) return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
		if("northwest".equalsIgnoreCase(name)) return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
		if("southeast".equalsIgnoreCase(name)) return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
		if("southwest".equalsIgnoreCase(name)) return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
		
		// Return a default cursor if all else fails.
		
		return Cursor.getDefaultCursor();
	}
	
	// ********************************************************************************
	// registered control methods
	// ********************************************************************************
	
	/**
	 * Registers a frame which will be loaded at such time as it is needed,
	 * rather than during startup initialization.
	 * 
	 * @param jarFile location of the file containing the frame.
	 * @param absolutePath path of the frame source folder.
	 * @param fileName name of the frame source file.
	 * @param templateName name of the frame; null if unnamed.
	 */
	
	protected void registerFrame(String jarFile, String absolutePath, String fileName, String templateName) {
		// A null template name is stored as "" with the final flag set. The file path is folder +
		// "/" + file, for example "skins/a" and "f.xml" give "skins/a/f.xml".
		registry.add(new SkinRegisteredFrame(templateName == null ? "" : templateName, false, null,
			jarFile, absolutePath + "/" + fileName, absolutePath, templateName == null));
		}
	
	// ********************************************************************************
	// constant management methods
	// ********************************************************************************
	
	/**
	 * Adds a constant to the skin.
	 * 
	 * @param id the constant identifier.
	 * @param value the constant value.
	 */
	
	protected void addConstant(String id, String value) {
        // Add constant only if it hasn't already been defined.

		String existingValue = constants.get(id);
		
		// The first definition of a constant normally wins, and a different redefinition is only
		// logged. While a subskin is loading, later values replace earlier ones so the subskin can
		// override skin defaults.
		if(existingValue != null && !loadingSubskin) {
			if(!existingValue.equals(value)) {
				System.out.println("** Redefinition of constant " + id + " from " + existingValue + " to " + value + " ignored");
				}
			
			return;
			}
		
		constants.put(id, value);
		}
	
	private String resolveOsConstant(String id) {
		if(id.startsWith("Style.OS") == false) {
			return null;
			}
		
		// Sizer space is reserved only on platform 4.
		
		if(id.equals("Style.OS.Sizer.Width")) {
			return Toolbox.getOS() == Toolbox.MAC ? "16" : "0";
			}
		
		if(id.equals("Style.OS.Sizer.Height")) {
			return Toolbox.getOS() == Toolbox.MAC ? "16" : "0";
			}
			
		if(id.equals("Style.OS.Bottom.Margin")) {
			String bottomMargin = findConstant("Style.Bottom.Margin");
			
			if(bottomMargin == null) {
				return null;
				}
			
			try {
				int value = Integer.parseInt(bottomMargin);
				
				// On platform 4 the margin is raised to at least 16. For example, a
				// Style.Bottom.Margin of "10" gives "16" there and "10" elsewhere, while "20"
				// gives "20" everywhere. A missing or non-numeric margin gives null.
				return Toolbox.getOS() == Toolbox.MAC ? "" + Math.max(16, value) : "" + value;
				}
			catch(Exception e) {
				return null;
				}
			}

		return null;
		}
	
	/**
	 * Examines the constant table for a specified numeric constant.
	 * 
	 * @param id the constant identifier.
	 * @param defaultValue default value.
	 * 
	 * @return the constant value.
	 */
    
    public double findConstantDouble(String id, double defaultValue) {
        try {
            // A missing constant makes parseDouble throw NullPointerException, and malformed text
            // throws NumberFormatException. Both cases return the default.
            return Double.parseDouble(findConstant(id));
            }
        catch(Exception e) {
            return defaultValue;
            }
        }
	
	/**
	 * Examines the constant table for a specified numeric constant.
	 * 
	 * @param id the constant identifier.
	 * @param defaultValue default value.
	 * 
	 * @return the constant value.
	 */
    
    public int findConstantInteger(String id, int defaultValue) {
        try {
            // A missing constant reaches parseInt as null and throws NumberFormatException, so
            // both missing and malformed values return the default.
            return Integer.parseInt(findConstant(id));
            }
        catch(Exception e) {
            return defaultValue;
            }
        }
    
	/**
	 * Examines the constant table for a specified constant.
	 * 
	 * @param id the constant identifier.
	 * 
	 * @return the constant value.
	 */
	
	public String findConstant(String id) {
		if(id != null) {
			String osValue = resolveOsConstant(id);
			
			// Platform-derived "Style.OS" values take precedence over the constant table.
			return osValue == null ? constants.get(id) : osValue;
			}
		
		// A null id yields an empty string, while an unknown id yields null.
		return "";
	}
	
	
	/**
	 * Returns the specified skin property or a default value if not
	 * found.
	 * 
	 * @param name the property name.
	 * @param defaultValue the default value.
	 * 
	 * @return the skin property. Returns the default value if not found.
	 */
	
	public String getProperty(String name, String defaultValue) {
		String value = properties.get(name);
		
		return value == null ? defaultValue : value;
		}
	
	/**
	 * Returns the specified skin property.
	 * 
	 * @param name the property name.
	 * 
	 * @return the skin property. Returns null if not found.
	 */
	
	public String getProperty(String name) {
		return properties.get(name);
		}
	
	/**
	 * Assigns the specified skin property.
	 * 
	 * @param name the property name.
	 * @param value the property value.
	 */
	
	public void putProperty(String name, String value) {
		if(name != null && value != null) {
			properties.put(name, value);
			}
		}
	
	// ********************************************************************************
	// language-related methods
	// ********************************************************************************
	
	/**
	 * Returns the token for the default language.
	 * 
	 * @return the token for the default language.
	 */
	
	public static String getFullLanguageToken() {
		// For example, locale en_US gives "en_US", and a locale without a country gives "en_".
		return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry(); 
	}
	
	/**
	 * Returns the token for the default language.
	 * 
	 * @return the token for the default language.
	 */
	
	public static String getPartialLanguageToken() {
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * Sets the specified table as the translate language string table.
	 * 
	 * @param table the string table.
	 */
	
	public static void setTranslateLanguage(Hashtable<String, String> table) {
		// The translate table is shared by all skins and is consulted before any other string
		// table.
		stringTables.put(TRANSLATE_KEY, table);
	}

	/**
	 * Loads a skin-specific language file based upon the specified SAX parser
	 * for the skin.
	 * 
	 * @param url URL of the source file.
	 * @param parser SAX parser for the skin.
	 */
	
	protected void loadLanguageFile(String url, SkinParser parser) {
		synchronized(loadedLanguages) {
			// Return immediately if a file has been previously loaded.
			
			if(loadedLanguages.contains(url.toLowerCase())) {
				return;
				}
			
			// Load the file.
			
			Hashtable table = new SkinLanguage().loadLanguage(url, parser);
		
			// Every loaded file is merged into the full language_country table, whatever language
			// the file holds. A failed load is not recorded, so it is retried on the next call.
			if(table != null) {
				putStringTable(getFullLanguageToken(), table);
				loadedLanguages.add(url.toLowerCase());
				}
			}
	}
	
	/**
	 * Loads a skin-specific language file without a parser.
	 * 
	 * @param language the language file identifier.
	 */
	
	protected void loadLanguage(String language) {
		loadLanguageFile(language, null);
		}
	
	/**
	 * Returns a value indicating whether a specific string table is
	 * active for a loaded language file.
	 * 
	 * @param language the language.
	 * 
	 * @return a value indicating whether a specific string table is
	 * active for a loaded language file.
	 */
	
	public boolean isStringTableActive(String language) {
		// These are the only language keys putStringTable accepts.
		return language.equalsIgnoreCase(DEFAULT_TABLE_KEY) ||
			   language.equalsIgnoreCase(getFullLanguageToken()) ||
			   language.equalsIgnoreCase(getPartialLanguageToken());
	}
	
	/**
	 * Returns a string table associated with the specified language.
	 * 
	 * @param language the language.
	 * 
	 * @return the string table; null if the string table for the
	 * specified language does not exist.
	 */
	
	public Hashtable<String, String> getStringTable(String language) {
		return stringTables.get(language);
	}
	
	/**
	 * Add a string table to the collection of string tables known to the skin.
	 * If a table already exists for the language, the new strings are merged
	 * into it and conflicting redefinitions are reported and ignored.
	 * Otherwise, the new string table is added.
	 * 
	 * @param language the language.
	 * @param table the string table.
	 */
	
	public void putStringTable(String language, Hashtable<String, String> table) {
		// Only the default, full, or partial language tables can be added.
		
		if(!isStringTableActive(language)) {
			// Only the "default", full-language and partial-language keys are accepted, and
			// anything else is silently dropped. The translate table bypasses this check through
			// setTranslateLanguage.
			return;
			}
		
		Hashtable stringTable = getStringTable(language);
			
		// Merging keeps the existing value on a conflict and only reports it. New keys and
		// identical values are written into the stored table itself.
		if(stringTable != null) {
			Enumeration keys = table.keys();
			Enumeration elements = table.elements();
			
			while(elements.hasMoreElements()) {
				String key = (String)keys.nextElement();
				String value = (String)elements.nextElement();
				
				String existing = (String)stringTable.get(key);
				
				if(existing != null && !existing.equals(value)) {
					System.err.println("Redefinition of string: " + key + "\n\tOld - " + existing + "\n\tNew - " + value);
					}
				else {
					stringTable.put(key, value);
					}
				}
			}
		else if(language != null && table != null) {
			// The first table for a language is stored as given, so later merges write into the
			// caller's table.
			stringTables.put(language, table);
			}
		}
	
	/**
	 * Returns a integer value associated with the specified string.
	 * 
	 * @param string string identifier.
	 * @param defaultValue value to return if string is not available.
	 * 
	 * @return the parsed integer; the default value if not found or not numeric.
	 */
	
	public int findIntegerTableEntry(String string, int defaultValue) {
		String result = findStringTableEntry(string);
		
		if(result != null) {
			try {
				// Any parse failure, including a non-numeric entry, keeps the default. A missing
				// entry is also logged by findStringTableEntry.
				defaultValue = Integer.parseInt(result);
				}
			catch(Throwable t) {
				}
			}
		
		return defaultValue;
		}
	
	/**
	 * Returns a string associated with the specified identifier.
	 * 
	 * @param string string identifier.
	 * @param quiet flag indicating whether missing string should be treated as an error.
	 * 
	 * @return the specified string; a null string if not found.
	 */
	
	public String findStringTableEntry(String string, boolean quiet) {
		// Try the translated table first.

		Hashtable stringTable;
		
		// Lookup order is translate, then language_country (for example "en_US"), then language
		// only ("en"), then default. The first hit wins.
		stringTable = getStringTable(TRANSLATE_KEY);
		
		if(stringTable != null) {
			String result = (String)stringTable.get(string);
			
			if(result != null) {
				return result;
				}
			}
		
		// Try the language/country string table next.
		
		stringTable = getStringTable(getFullLanguageToken());
			
		if(stringTable != null) {
			String result = (String)stringTable.get(string);
			
			if(result != null) {
				return result;
				}
			}
		
		// Now try the language string table.
		
		stringTable = getStringTable(getPartialLanguageToken());
			
		if(stringTable != null) {
			String result = (String)stringTable.get(string);
			
			if(result != null) {
				return result;
				}
			}
		
		// Now try the default string table.
		
		stringTable = getStringTable(DEFAULT_TABLE_KEY);

		if(stringTable != null) {
			String result = (String)stringTable.get(string);
			
			if(result != null) {
				return result;
				}
			}
		
		// The quiet flag only suppresses the message. A miss still returns null.
		if(!quiet) {
			System.err.println("String not found: " + string);
			}
			
		return null;
		}
	
	/**
	 * Returns a string associated with the specified identifier.
	 * 
	 * @param string string identifier.
	 * 
	 * @return the specified string; a null string if not found.
	 */
	
	public String findStringTableEntry(String string) {
		return findStringTableEntry(string, false);
		}
	
	// ********************************************************************************
	// state action methods
	// ********************************************************************************
	
	/**
	 * Adds a state condition for tracking.
	 * 
	 * @param stateTrigger a state trigger.
	 */
	
	protected void addStateTrigger(SkinStateTrigger stateTrigger) {
		synchronized(stateTriggers) {
			stateTriggers.add(stateTrigger);
			
			if(stateTrigger.getQuery() != null) {
				LOG.log(Level.INFO, "Register: \tInstance Action: " + stateTrigger.getAction() + " \tCondition: " + stateTrigger.getCondition());
				}
			else {
				LOG.log(Level.INFO, "Register: \tAction: " + stateTrigger.getAction() + " \tCondition: " + stateTrigger.getCondition());
				}
	        }
		}
	
	/**
	 * Remove all state triggers associated with the specified query.
	 * 
	 * @param query the instance query.
	 */
	
	protected void removeStateTriggers(InstanceQuery query) {
		synchronized(stateTriggers) {
			// The loop walks backwards so that removing an element does not shift the ones still
			// to be visited.
			for(int i = stateTriggers.size() - 1; i >= 0; i--) {
				SkinStateTrigger stateTrigger = stateTriggers.get(i);
				
				if(stateTrigger.getQuery() == query) {
					stateTriggers.remove(stateTrigger);
					
					LOG.log(Level.INFO, "Unregister: \tAction: " + stateTrigger.getAction() + " \tCondition: " + stateTrigger.getCondition());
					}
				}
	        }
		}
	
	/**
	 * Remove all state triggers associated with components which no longer have parents.
	 */
	
	protected void removeOrphanTriggers() {
		synchronized(stateTriggers) {
			for(int i = stateTriggers.size() - 1; i >= 0; i--) {
				SkinStateTrigger stateTrigger = stateTriggers.get(i);
				
				// Triggers without an instance query are skin-wide and are never removed here.
				if(stateTrigger.getQuery() != null) {
					if(stateTrigger.getQuery().getBaseComponent().getParent() == null) {
						// Remove the trigger if its component has no parent.
				
						stateTriggers.remove(stateTrigger);
						}
					}
				}
	        }
		}
		
	/**
	 * Returns the value of a specified state value.
	 * 
	 * @param frame frame whose trigger collection is to be queried.
	 * @param name the state name.
	 * 
	 * @return the value of the specified state value; an empty string if no
	 *	such value is defined.
	 */
	
	public String queryStateValue(SkinFrame frame, String name) {
		// A frame's own state value shadows a skin-wide value of the same name.
		if(frame != null) {
			String value = frame.getStateTable().get(name);
			
			if(value != null) {
				return value;
				}
			}
		
		String value = stateValues.get(name);
		
		if(value == null) {
			// A missing state is reported as an empty string, never null.
			value = "";
			}
		
		return value;
		}
	
	/**
	 * Defines a state value from a name=value string.
	 * 
	 * @param frame the frame holding the state; null for non-instance state.
	 * @param actionText an action definition string.
	 */
	
	private void setStateValue(SkinFrame frame, String actionText) {
		try {
			int separator = actionText.indexOf("=");
			
			if(separator < 0) {
				return;
				}
			
			String name = actionText.substring(0, separator);
			// Everything after the first '=' is the value. "mode=busy" gives name "mode" and value
			// "busy", while "a=b=c" gives name "a" and value "b=c". Text without '=' stores
			// nothing.
			String value = actionText.substring(separator + 1);
			
			// A null frame writes the skin-wide table. Otherwise the value goes into that frame's
			// own table, which queryStateValue consults first.
			if(frame == null) {
				stateValues.put(name, value);
				}
			else {
				frame.getStateTable().put(name, value);
				}
			}
		catch(Exception e) {
			e.printStackTrace();
			}
		}
	
	// ********************************************************************************
	// action execution methods
	// ********************************************************************************
	
	/**
	 * Performs a specified action from dispatched state condition code.
	 * 
	 * @param frame the state frame container.
	 * @param query the instance query.
	 * @param actionCode the action code string.
	 */
	
	public synchronized void performAction(SkinFrame frame, InstanceQuery query, String actionCode) {
		frame.performAction(query, actionCode);
		}
	
	/**
	 * Perform actions associated with a specified state condition.
	 * 
	 * @param stateFrame the state frame container.
	 * @param condition the condition string.
	 */
	
	public synchronized void performStateAction(SkinFrame stateFrame, String condition) {
		// These methods are synchronized on the skin, so recording a state value and running its
		// triggers happen as one step with respect to other state changes.
		LOG.log(Level.INFO, "Condition change: " + condition);
		// The value is stored before triggers run, so actions that query state already see the new
		// value.
		setStateValue(stateFrame, condition);

		ArrayList triggers = findTriggers(condition);
		
		if(triggers == null) {
			return;
			}
		
		for(int i = 0; i < triggers.size(); i++) {
			SkinStateTrigger stateTrigger = (SkinStateTrigger)triggers.get(i);
			
			if(stateTrigger.getQuery() == null) {
				continue;
				}
			
			SkinFrame actionFrame = SkinWindow.getSkinFrame(stateTrigger.getQuery().getBaseComponent());
			
			// Only triggers whose component lives in the frame that raised the condition are run.
			// Matching triggers in other frames are skipped.
			if(actionFrame == stateFrame) {
				actionFrame.performAction(stateTrigger.getQuery(), stateTrigger.getAction());
				
				LOG.log(Level.INFO, "Perform: \tAction: " + stateTrigger.getAction() + " \tCondition: " + stateTrigger.getCondition());
				}
			}
		}
	
	/**
	 * Perform actions associated with a specified state condition.
	 * 
	 * @param condition the condition string.
	 */
	
	public synchronized void performStateAction(String condition) {
		LOG.log(Level.INFO, "Condition change: " + condition);
		setStateValue(null, condition);
		
		ArrayList triggers = findTriggers(condition);
		
		if(triggers == null) {
			return;
			}
		
		for(int i = 0; i < triggers.size(); i++) {
			SkinStateTrigger stateTrigger = (SkinStateTrigger)triggers.get(i);
			
			if(stateTrigger.getQuery() == null) {
				continue;
				}
				
			// Unlike the frame-scoped overload, every matching trigger with an instance query
			// runs, each on the frame that owns its query's component.
			SkinWindow.getSkinFrame(stateTrigger.getQuery().getBaseComponent()).performAction(
				stateTrigger.getQuery(), stateTrigger.getAction());
				
			LOG.log(Level.INFO, "Perform: \tAction: " + stateTrigger.getAction() + " \tCondition: " + stateTrigger.getCondition());
			}
		}
	
	// ********************************************************************************
	// action synchronization methods
	// ********************************************************************************
	
	/**
	 * Matches a specified condition against a rule condition.
	 * 
	 * @param ruleCondition the rule condition.
	 * @param actualCondition the actual condition.
	 * 
	 * @return true if the conditions match; otherwise, false.
	 */
	
	private boolean matchesCondition(String ruleCondition, String actualCondition) {
		// Simple test - just a single value.
		
		int delimiter = ruleCondition.indexOf(':');
		
		// A rule without ':' is a single value and is compared whole, ignoring case. For example,
		// rule "Online" matches actual "online".
		if(delimiter < 0) {
			return ruleCondition.equalsIgnoreCase(actualCondition);
			}
		
		// Compound test - multiple values.
		
		int assignment = ruleCondition.indexOf('=');
		
		// A rule with ':' but no '=' never matches anything.
		if(assignment < 0) {
			return false;
			}
		
		if(!actualCondition.startsWith(ruleCondition.substring(0, assignment + 1))) {
			return false;
			}
		
		// Compound rules look like "Status=Online:Away". The part up to and including '=' must
		// prefix the actual condition, and then the actual value only has to occur somewhere in
		// the rest of the rule. For example, "Status=Away" matches because "Away" is found in
		// "Online:Away". The match is a plain substring search, so a fragment such as
		// "Status=Line" also matches. Unlike the single-value test, this comparison is
		// case-sensitive.
		return ruleCondition.substring(assignment + 1).indexOf(actualCondition.substring(assignment + 1)) >= 0;
		}
	
	/**
	 * Finds trigger entries associated with the specified condition.
	 * 
	 * @param stateTriggers a list of triggers.
	 * @param condition the condition.
	 * 
	 * @return a list of trigger entries; null if no such conditions exist.
	 */
	
	protected ArrayList filterTriggers(List stateTriggers, String condition) {
		ArrayList triggerList = null;
		
		synchronized(stateTriggers) {
			// The scan runs from newest to oldest, so the returned list and the order in which
			// actions fire run in reverse registration order.
			for(int i = stateTriggers.size() - 1; i >= 0; i--) {
				SkinStateTrigger stateTrigger = (SkinStateTrigger)stateTriggers.get(i);
				
			    if(matchesCondition(stateTrigger.getCondition(), condition)) {
				    if(triggerList == null) {
					    triggerList = new ArrayList();
				        }
			
				    triggerList.add(stateTrigger);
				    }
                }
	        }
        
		return triggerList;
		}
	
	/**
	 * Finds trigger entries associated with the specified condition.
	 * 
	 * @param condition the condition.
	 * 
	 * @return a list of trigger entries; null if no such conditions exist.
	 */
	
	protected ArrayList findTriggers(String condition) {
        return filterTriggers(stateTriggers, condition);
		}
	
	/**
	 * Finds trigger entries whose components belong to the specified frame.
	 * 
	 * @param frame frame whose trigger collection is to be queried.
	 * 
	 * @return a list of trigger entries; null if no such triggers exist.
	 */
	
	private ArrayList findFrameTriggers(SkinFrame frame) {
		ArrayList triggerList = null;
		
		synchronized(stateTriggers) {
			for(int i = stateTriggers.size() - 1; i >= 0; i--) {
				SkinStateTrigger stateTrigger = stateTriggers.get(i);
				
			    if(stateTrigger.getQuery() != null && SkinWindow.getSkinFrame(stateTrigger.getQuery().getBaseComponent()) == frame) {
				    if(triggerList == null) {
					    triggerList = new ArrayList();
				        }
				
				    triggerList.add(stateTrigger);
				    }
                }
	        }
	
		return triggerList;
		}
	
	/**
	 * Synchronizes the state of a specified frame with the states known by the skin.
	 * 
	 * @param frame the frame.
	 */
	
	protected void synchronizeFrameState(SkinFrame frame) {
		// Synchronize state.
		
		validateThread();

		bridge.synchronizeState(frame, findFrameTriggers(frame));
		}
	
	/**
	 * Synchronize an entire panel.
	 * 
	 * @param frame the frame container.
	 * @param triggers list of triggers for the container.
	 * @param value active condition value.
	 */
	
	public void synchronizeState(SkinFrame frame, ArrayList triggers, String value) {
		validateThread();
		
		if(triggers == null) {
			return;
			}
		
		ArrayList triggerList = filterTriggers(triggers, value);
		
		if(triggerList == null) {
			return;
			}
		
		for(int i = 0; i < triggerList.size(); i++) {
			SkinStateTrigger stateTrigger = (SkinStateTrigger)triggerList.get(i);
			
			frame.performAction(stateTrigger.getQuery(), stateTrigger.getAction(), null, true);
			LOG.log(Level.INFO, "Synchronize: \tAction: " + stateTrigger.getAction() + " \tCondition: " + stateTrigger.getCondition());
			}
		}
	
	// ********************************************************************************
	// property management methods
	// ********************************************************************************
	
	/**
	 * Searches a list of properties for an assigned value. If
	 * an assigned value is not found, the default property is
	 * returned.
	 * 
	 * @param name name of the property.
	 * @param defaultValue default value to return if no property
	 *	definition is not found.
	 * 
	 * return the value of the property; or the default value if
	 *	no property definition is not found.
	 */
	
	public boolean resolveBoolean(String name, boolean defaultValue) {
		String value = getProperty(name);
			
		if(value != null) {
			// Any present value other than "true", ignoring case, gives false rather than the
			// default.
			defaultValue = value.equalsIgnoreCase("true");
			}
		
		return defaultValue;
		}
	
	/**
	 * Searches a list of properties for an assigned value. If
	 * an assigned value is not found, the default property is
	 * returned.
	 * 
	 * @param name name of the property.
	 * @param defaultValue default value to return if no property
	 *	definition is not found.
	 * 
	 * return the value of the property; or the default value if
	 *	no property definition is not found.
	 */
	
	public String resolveString(String name, String defaultValue) {
		String value = getProperty(name);
			
		if(value != null) {
			defaultValue = value;
			}
		
		return defaultValue;
		}
	
	/**
	 * Searches a list of properties for an assigned value. If
	 * an assigned value is not found, the default property is
	 * returned.
	 * 
	 * @param name name of the property.
	 * @param defaultValue default value to return if no property
	 *	definition is not found.
	 * 
	 * return the value of the property; or the default value if
	 *	no property definition is not found.
	 */
	
	public int resolveInteger(String name, int defaultValue) {
		String value = getProperty(name);
			
		if(value != null) {
			try {
				// Surrounding whitespace is trimmed. An unparseable value prints a stack trace and
				// returns the default.
				defaultValue = Integer.parseInt(value.trim());
				}
			catch(Exception e) {
				e.printStackTrace();
				}
			}
		
		return defaultValue;
		}

	/**
	 * Searches a list of properties for an assigned value. If
	 * an assigned value is not found, the default property is
	 * returned.
	 * 
	 * @param name name of the property.
	 * @param defaultValue default value to return if no property
	 *	definition is not found.
	 * 
	 * return the value of the property; or the default value if
	 *	no property definition is not found.
	 */
	
	public Color resolveColor(String name, Color defaultValue) {
		String value = getProperty(name);
			
		if(value != null) {
			try {
				// An undecodable value prints a stack trace and returns the default.
				defaultValue = SAXHandler.parseEncodedColor(value);
				}
			catch(Exception e) {
				e.printStackTrace();
				}
			}

		return defaultValue;
		}

	// ********************************************************************************
	// confirmation and preview management methods
	// ********************************************************************************
	
	/**
	 * Returns the preview image of the skin.
	 * 
	 * @return the preview image of the skin; null if not defined.
	 */
	
	public ImageIcon getPreview() {
		return previewIcon;
		}
	
	/**
	 * Sets the preview image data.
	 * 
	 * @param imageData data of the preview image for the skin.
	 */
	
	protected void setPreviewImage(byte[] imageData) {
		// A null argument keeps the current preview icon.
		if(imageData != null) {
			this.previewIcon = findImage(imageData);
			}
		}
	
	/**
	 * Returns the icon which visually identifies the skin.
	 * 
	 * @return the icon which visually identifies the skin; null
	 * if not defined.
	 */
	
	public ImageIcon getIcon() {
		return icon;
		}
	
	/**
	 * Sets the icon data.
	 * 
	 * @param imageData data of the identifying image for the skin.
	 */
	
	protected void setIcon(byte[] imageData) {
		// A null argument keeps the current icon.
		if(imageData != null) {
			this.icon = findImage(imageData);
			}
		}
	
    /**
     * Returns the tooltip background color.
     *
     * @return the tooltip background color; null if not defined.
     */

	public Color getTooltipBackground() {
		return tooltipBackground;
		}
		
    /**
     * Returns the tooltip foreground color.
     *
     * @return the tooltip foreground color; null if not defined.
     */

	public Color getTooltipForeground() {
		return tooltipForeground;
		}
		
    /**
     * Returns the tooltip disabled background color.
     *
     * @return the tooltip disabled background color; null if not defined.
     */

	public Color getTooltipDisabledBackground() {
		return tooltipDisabledBackground;
		}
		
    /**
     * Returns the tooltip disabled foreground color.
     *
     * @return the tooltip disabled foreground color; null if not defined.
     */

	public Color getTooltipDisabledForeground() {
		return tooltipDisabledForeground;
		}
		
    /**
     * Returns the tooltip border.
     *
     * @return the tooltip border; null if not defined.
     */
    
	public Border getTooltipBorder() {
		return tooltipBorder;
		}
	
	/**
	 * Apply the look-and-feel information.
	 */
	
	private void applyLookAndFeel() {
		// Tooltip font.

		try {
			String fontName = getProperty("ToolTip.Font.Name");
			// A missing style or size makes parseInt throw, and the tooltip font is then left
			// unchanged. All three properties are needed.
			int fontStyle = Integer.parseInt(getProperty("ToolTip.Font.Style"));
			int fontSize = Integer.parseInt(getProperty("ToolTip.Font.Size"));
			
			UIManager.put("ToolTip.font", FontMapper.getInstance().createFont(fontName, fontStyle, fontSize));
			}
		catch(Exception e) {
			}
		
		// Tooltip background color.
		
		try {
		    // These are reassigned on every call, so on a subskin reload, colors the subskin does
		    // not define become null.
		    tooltipForeground = resolveColor("ToolTip.Foreground", null);
		    tooltipBackground = resolveColor("ToolTip.Background", null);

			// Tooltip disabled colors.
			
		    tooltipDisabledForeground = resolveColor("ToolTip.Disabled.Foreground", null);
		    tooltipDisabledBackground = resolveColor("ToolTip.Disabled.Background", null);
			}
		catch(Exception e) {
			}

		// Tooltip border.
		
		try {
			String propertyValue = getProperty("ToolTip.Border");
			
			// The tooltip border is only replaced when the property is present, so an earlier
			// border survives a reload that omits it.
			if(propertyValue != null) {
				tooltipBorder = new SkinBorder(findBorder(propertyValue));
			  	}
		    }
		catch(Exception e) {
			}
		
		// Rollover.
		
		rolloverColor = resolveColor("Focus.Rollover", new Color(255, 255, 255));
		// Rollover and selection colors default to white when the skin does not define them.
		rolloverBorderColor = resolveColor("Focus.Rollover.Border", new Color(255, 255, 255));
		rolloverBorder = BorderFactory.createLineBorder(rolloverBorderColor);

		// Selector.
		
		selectionColor = resolveColor("Focus.Selection", new Color(255, 255, 255));
	}
}
