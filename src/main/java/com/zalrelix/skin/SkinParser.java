/*
 * Builds a Skin from skin XML. The Parser is given this handler and tokenNames, and it drives
 * preprocessStartElement, startElement, characters, preprocessEndElement and endElement as
 * elements and text arrive. Start handlers create the object for an element, usually only when
 * tokenPath finds the expected enclosing elements. Text fills that object in, and end handlers
 * hand it to the Skin, a frame template or a parent object before clearing the field. Three flags
 * narrow a run through the shared processing field: partialLoad keeps only the header, subskinLoad
 * keeps only frames/frame, and a false buildFrames skips frame components and frame regions.
 * Resource text is resolved by findResource and read by readBytes and loadBytes from the built-in
 * image table, a resource loader, the skin archive or previously linked jars.
 */
package com.zalrelix.skin;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.sax.Parser;
import com.zalrelix.sax.SAXHandler;
import com.zalrelix.sax.Utility;
import com.zalrelix.utility.Toolbox;

import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.SwingConstants;

import org.xml.sax.SAXException;

/**
 * Helpers such as tokenPath, parseBoolean, parseEncodedColor, parseVKey and parseVModifier are
 * inherited from SAXHandler and are not defined in this class. From the way they are used here,
 * tokenPath takes the chain of element tokens that must enclose the current element, ending with
 * the current element itself. The same element name can therefore mean different things depending
 * on where it sits, and most branches below differ only in that chain.
 */
public class SkinParser extends SAXHandler
{
    // Prefix marking a reference into the built-in image table

    private static final String IMAGE_REF_PREFIX = "!IMTBLREF!";
    
    /**
     * expandSubskinRefs tests only for this bare word before doing any work. Text that contains it
     * without the surrounding percent signs still goes through both replacements, which then
     * simply find nothing to replace.
     */
    private static final String SUBSKIN_TAG = "SUBSKIN";
    private static final String SUBSKIN_TOKEN = "%SUBSKIN%";     
    /**
     * Replaced by SUBSKIN_DIR_PREFIX followed by the skin's active path. For an active path of
     * blue, %SUBSKIN_PATH%/bg.png becomes subskins/blue/bg.png.
     */
    private static final String SUBSKIN_PATH_TOKEN = "%SUBSKIN_PATH%";
    /**
     * Holds the trailing slash, so the active path is placed directly after it, with no separator
     * added by expandSubskinRefs.
     */
    private static final String SUBSKIN_DIR_PREFIX = "subskins/";
    
    /**
     * Each TOKEN_ value equals the index of its name in tokenNames, the array handed to Parser.
     * For example, TOKEN_FRAME is 30 and tokenNames[30] is frame, and TOKEN_LINESTYLE is 197, the
     * last index. The switch cases and every tokenPath array compare against these numbers, so a
     * constant and its name must stay at matching positions.
     */
    private static final int TOKEN_SKIN = 0;
    private static final int TOKEN_HEADER = 1;
    private static final int TOKEN_NAME = 2;
    private static final int TOKEN_VERSION = 3;
    private static final int TOKEN_AUTHOR = 4;
    private static final int TOKEN_DESCRIPTION = 5;
    private static final int TOKEN_COMPONENTS = 6;
    private static final int TOKEN_TEMPLATES = 7;
    private static final int TOKEN_BUTTON = 8;
    private static final int TOKEN_ID = 9;
    private static final int TOKEN_ATTRIBUTES = 10;
    private static final int TOKEN_FONT = 11;
    private static final int TOKEN_STYLE = 12;
    private static final int TOKEN_SIZE = 13;
    private static final int TOKEN_FOREGROUND = 14;
    private static final int TOKEN_BACKGROUND = 15;
    private static final int TOKEN_OPAQUE = 16;
    private static final int TOKEN_RESOURCE = 17;
    private static final int TOKEN_IMAGE = 18;
    private static final int TOKEN_FRAMES = 19;
    private static final int TOKEN_CLIP = 20;
    private static final int TOKEN_TOP = 21;
    private static final int TOKEN_LEFT = 22;
    private static final int TOKEN_BOTTOM = 23;
    private static final int TOKEN_RIGHT = 24;
    private static final int TOKEN_INDICES = 25;
    private static final int TOKEN_NORMAL = 26;
    private static final int TOKEN_ROLLOVER = 27;
    private static final int TOKEN_PUSHED = 28;
    private static final int TOKEN_DISABLED = 29;
    private static final int TOKEN_FRAME = 30;
    private static final int TOKEN_WIDTH = 31;
    private static final int TOKEN_HEIGHT = 32;
    private static final int TOKEN_TEMPLATE = 33;
    private static final int TOKEN_BOUNDS = 34;
    private static final int TOKEN_X = 35;
    private static final int TOKEN_Y = 36;
    private static final int TOKEN_TEXT = 37;
    private static final int TOKEN_MNEMONIC = 38;
    private static final int TOKEN_DEFAULT = 39;
    private static final int TOKEN_FOCUSABLE = 40;
    private static final int TOKEN_COMPONENT = 41;
    private static final int TOKEN_INSTANCE = 42;
    private static final int TOKEN_EXTERNAL = 43;
    private static final int TOKEN_ICON = 44;
    private static final int TOKEN_OFFSET = 45;
    private static final int TOKEN_ACTION = 46;
    private static final int TOKEN_TRIGGER = 47;
    private static final int TOKEN_PERFORM = 48;
    private static final int TOKEN_STATIC = 49;
    private static final int TOKEN_LABEL = 50;
    private static final int TOKEN_DELAY = 51;
    private static final int TOKEN_COLOR = 52;
    private static final int TOKEN_FOCUS = 53;
    private static final int TOKEN_BORDER = 54;
    private static final int TOKEN_TEXTEDIT = 55;
    private static final int TOKEN_WRAP = 56;
    private static final int TOKEN_SELECTION = 57;
    private static final int TOKEN_PASSWORD = 58;
    private static final int TOKEN_COMBOBOX = 59;
    private static final int TOKEN_MARGINS = 60;
    private static final int TOKEN_JUSTIFICATION = 61;
    private static final int TOKEN_SCROLLBAR = 62;
    private static final int TOKEN_UP = 63;
    private static final int TOKEN_DOWN = 64;
    private static final int TOKEN_THUMB = 65;
    private static final int TOKEN_TRACK = 66;
    private static final int TOKEN_VERTICAL = 67;
    private static final int TOKEN_HORIZONTAL = 68;
    private static final int TOKEN_SCROLLPANE = 69;
    private static final int TOKEN_POLICY = 70;
    private static final int TOKEN_TAG = 71;
    private static final int TOKEN_CONSTANT = 72;
    private static final int TOKEN_VALUE = 73;
    private static final int TOKEN_TITLE = 74;
    private static final int TOKEN_TEXTFIELD = 75;
    private static final int TOKEN_TEXTPANE = 76;
    private static final int TOKEN_LIST = 77;
    private static final int TOKEN_TREE = 78;
    private static final int TOKEN_CHECKBOX = 79;
    private static final int TOKEN_ENABLEDON = 80;
    private static final int TOKEN_ENABLEDOFF = 81;
    private static final int TOKEN_DISABLEDON = 82;
    private static final int TOKEN_DISABLEDOFF = 83;
    private static final int TOKEN_RADIOBUTTON = 84;
    private static final int TOKEN_TOGGLE = 85;
    private static final int TOKEN_SPLITTER = 86;
    private static final int TOKEN_TILED = 87;
    private static final int TOKEN_TOOLICON = 88;
    private static final int TOKEN_TOGGLEICON = 89;
    private static final int TOKEN_TABLE = 90;
    private static final int TOKEN_GRID = 91;
    private static final int TOKEN_SPACING = 92;
    private static final int TOKEN_TAB = 93;
    private static final int TOKEN_EXTENSION = 94;
    private static final int TOKEN_PROPERTY = 95;
    private static final int TOKEN_PANEL = 96;
    private static final int TOKEN_PARENT = 97;
    private static final int TOKEN_MENUITEM = 98;
    /**
     * Indexes 99 and 100 of tokenNames hold menucheck and menuradio, which have no constant here.
     * The numbering therefore jumps from 98 to 101, and no case or path in this class refers to
     * those two names.
     */
    private static final int TOKEN_MENUSUB = 101;
    private static final int TOKEN_SIZEABLE = 102;
    private static final int TOKEN_TOOLTIP = 103;
    private static final int TOKEN_MINIMUM = 104;
    private static final int TOKEN_MAXIMUM = 105;
    private static final int TOKEN_FIT = 106;
    private static final int TOKEN_SHIFT = 107;
    private static final int TOKEN_EXPAND = 108;
    private static final int TOKEN_COLLAPSE = 109;
    private static final int TOKEN_CONTROLPANE = 110;
    private static final int TOKEN_ACCESSIBLE = 111;
    private static final int TOKEN_PATH = 112;
    private static final int TOKEN_LINK = 113;
    private static final int TOKEN_ITEM = 114;
    private static final int TOKEN_COLLECTION = 115;
    private static final int TOKEN_FOLDER = 116;
    private static final int TOKEN_OPEN = 117;
    private static final int TOKEN_CLOSE = 118;
    private static final int TOKEN_ACCELERATOR = 119;
    private static final int TOKEN_DROPDOWN = 120;
    private static final int TOKEN_LOOPDELAY = 121;
    private static final int TOKEN_LOOP = 122;
    private static final int TOKEN_PREVIEW = 123;
    private static final int TOKEN_REGION = 124;
    private static final int TOKEN_ISLAND = 125;
    private static final int TOKEN_MOVETO = 126;
    private static final int TOKEN_LINETO = 127;
    private static final int TOKEN_ARCTO = 128;
    private static final int TOKEN_X2 = 129;
    private static final int TOKEN_Y2 = 130;
    private static final int TOKEN_DYNAMIC = 131;
    private static final int TOKEN_CURSOR = 132;
    private static final int TOKEN_CIRCLETO = 133;
    private static final int TOKEN_EDITABLE = 134;
    private static final int TOKEN_URL = 135;
    private static final int TOKEN_INSETS = 136;
    private static final int TOKEN_ENABLED = 137;
    private static final int TOKEN_LENGTH = 138;
    private static final int TOKEN_SLIDER = 139;
    private static final int TOKEN_OVERHANG = 140;
    private static final int TOKEN_VISIBLE = 141;
    /**
     * Index 142 of tokenNames holds virtual, which has no constant, so the numbering goes from 141
     * straight to 143.
     */
    private static final int TOKEN_STRINGTABLE = 143;
    private static final int TOKEN_ENTRY = 144;
    private static final int TOKEN_LOCALE = 145;
    private static final int TOKEN_GAP = 146;
    private static final int TOKEN_ARROW = 147;
    private static final int TOKEN_LEADING = 148;
    private static final int TOKEN_TRAILING = 149;
    private static final int TOKEN_KEYSTROKE = 150;
    private static final int TOKEN_KEY = 151;
    private static final int TOKEN_MODIFIER = 152;
    private static final int TOKEN_ON = 153;
    private static final int TOKEN_OFF = 154;
    private static final int TOKEN_MENUS = 155;
    private static final int TOKEN_SOUNDTABLE = 156;
    private static final int TOKEN_SOUND = 157;
    private static final int TOKEN_TRANSITION = 158;
    private static final int TOKEN_TIME = 159;
    private static final int TOKEN_IMAGETABLE = 160;
    private static final int TOKEN_SHOWCLIPPED = 161;
    private static final int TOKEN_MODE = 162;
    private static final int TOKEN_PLACEMENT = 163;
    private static final int TOKEN_LANGUAGE = 164;
    private static final int TOKEN_CENTER = 165;
    private static final int TOKEN_CONTAINER = 166;
    private static final int TOKEN_SINGLETON = 167;
    private static final int TOKEN_LIMITS = 168;
    private static final int TOKEN_ANTIALIAS = 169;
    private static final int TOKEN_BGIMAGE = 170;
    private static final int TOKEN_AUTOSIZE = 171;
    private static final int TOKEN_EDITOR = 172;
    private static final int TOKEN_ADJUST = 173;
    private static final int TOKEN_FONTMAP = 174;
    private static final int TOKEN_COUNTRY = 175;
    private static final int TOKEN_OS = 176;
    private static final int TOKEN_FROM = 177;
    private static final int TOKEN_TO = 178;
    private static final int TOKEN_THEME = 179;
    private static final int TOKEN_POPUP = 180;
    private static final int TOKEN_DECORATED = 181;
    private static final int TOKEN_ROLLOVERON = 182;
    private static final int TOKEN_ROLLOVEROFF = 183;
    private static final int TOKEN_JAR = 184;
    private static final int TOKEN_PACKAGE = 185;
    private static final int TOKEN_ARMED = 186;
    private static final int TOKEN_ALTERNATE = 187;
    private static final int TOKEN_REGISTER = 188;
    private static final int TOKEN_SUBSKIN = 189;
    private static final int TOKEN_SSID = 190;
    private static final int TOKEN_WEIGHT = 191;
    private static final int TOKEN_GLUE = 192;
    private static final int TOKEN_ANCHOR = 193;
    private static final int TOKEN_START = 194;
    private static final int TOKEN_END = 195;
    private static final int TOKEN_HYPERLINK = 196;
    private static final int TOKEN_LINESTYLE = 197;

    /**
     * The position of each name is its token number. Inserting a name anywhere but the end would
     * shift every later name away from its TOKEN_ constant. Names are compared after
     * preprocessStartElement and preprocessEndElement have removed any ltr. or rtl. prefix.
     */
    private String[] tokenNames = { 
        "skin", "header", "name", "version", "author", "description", "components", "templates", 
        "button", "id", "attributes", "font", "style", "size", "foreground", "background", 
        "opaque", "resource", "image", "frames", "clip", "top", "left", "bottom", "right",
        "indices", "normal", "rollover", "pushed", "disabled", "frame", "width", "height",
        "template", "bounds", "x", "y", "text", "mnemonic", "default", "focusable", "component",
        "instance", "external", "icon", "offset", "action", "trigger", "perform", "static",
        "label", "delay", "color", "focus", "border", "textedit", "wrap", "selection", "password",
        "combobox", "margins", "justification", "scrollbar", "up", "down", "thumb", "track", 
        "vertical", "horizontal", "scrollpane", "policy", "tag", "constant", "value",
        "title", "textfield", "textpane", "list", "tree", "checkbox", "enabledon", "enabledoff",
        "disabledon", "disabledoff", "radiobutton", "toggle", "splitter", "tiled", "toolicon",
        "toggleicon", "table", "grid", "spacing", "tab", "extension", "property", 
        "panel", "parent", "menuitem", "menucheck", "menuradio", "menusub", "sizeable", "tooltip",
        "minimum", "maximum", "fit", "shift", "expand", "collapse", "controlpane", "accessible",
        "path", "link", "item", "collection", "folder", "open", "close", "accelerator", "dropdown",
        "loopdelay", "loop", "preview", "region", "island", "moveto", "lineto", "arcto", "x2", "y2",
        "dynamic", "cursor", "circleto", "editable", "url", "insets", "enabled", "length", "slider",
        "overhang", "visible", "virtual", "stringtable", "entry", "locale", "gap", "arrow", "leading",
        "trailing", "keystroke", "key", "modifier", "on", "off", "menus", "soundtable", "sound", 
        "transition", "time", "imagetable", "showclipped", "mode", "placement", "language", "center",
        "container", "singleton", "limits", "antialias", "bgimage", "autosize", "editor", "adjust",
        "fontmap", "country", "os", "from", "to", "theme", "popup", "decorated", "rolloveron", 
        "rolloveroff", "jar", "package", "armed", "alternate", "register", "subskin", "ssid",
        "weight", "glue", "anchor", "start", "end", "hyperlink", "linestyle" };

    /**
     * The target of every finished template, frame, table, constant and setting. Nested parsers
     * created for external documents in characters receive this same object, so their results are
     * merged into the one Skin.
     */
    private Skin skin = null;
    /**
     * Archive opened as a jar by readBytes when there is no resource loader. registerLocalInclude
     * looks for sibling jars in its directory, and the value is also passed on to FrameTemplate,
     * skin.registerFrame and nested parsers. The loader-based constructor passes null here.
     */
    private String archivePath = null;
    /**
     * Names the skin document itself. The path constructor gives it to Parser.parse, and the
     * loader constructor loads it with loadResource. Every FrameTemplate created during the parse
     * also receives it.
     */
    private String resourceBase = "";
    /**
     * Chooses how findResource joins relative hrefs. When it is null they join to
     * skin.getResourcePath(); otherwise they join to this directory, and a leading slash on the
     * href strips back to the archive root.
     */
    private String baseDir = null;
    
    /**
     * Filled from the children of skin/register and passed to skin.registerFrame at the register
     * end. The register start clears all three, so a register without one of these children passes
     * null for it rather than the previous entry's value.
     */
    private String registerName;
    private String registerPath;
    private String registerFrame;
    
    /**
     * Collected from skin/header/subskin children and passed to skin.addSubskin as id, path and
     * name at the end of that element. They are cleared at both its start and its end.
     */
    private String subskinId;
    private String subskinName;
    private String subskinPath;
    
    /**
     * When set, readBytes uses it to load every href before the archive is considered, and
     * findResource hands every non-image href to its resolveResource. In the path constructor it
     * is null.
     */
    private SkinResourceLoader resourceLoader = null;
    
    /**
     * Exists from the start of frames/frame to its end, and is then passed to
     * skin.addFrameTemplate and cleared. Frame components, the frame region and frame-level text
     * are written into it in between. Paths that use it outside a frame have nothing to write to.
     */
    private FrameTemplate frameTemplate = null;
    
    /**
     * Region, island and point under construction. Each is created at its element start and
     * attached to its parent only at its element end, so a region receives its islands, and an
     * island its points, after their coordinates are complete.
     */
    private SkinRegion currentRegion = null;
    private SkinRegion.RegionIsland currentIsland = null;
    private SkinRegion.RegionCode currentPoint = null;
    
    /**
     * Template being built between the start and end of a component under templates. The typed
     * fields below point at the same object for their type, so type-specific setters can be called
     * without casts, while shared settings such as name and attributes go through this field.
     */
    private ComponentTemplate currentComponent = null;
    private ComponentButton buttonComponent = null;
    private ComponentTextEdit textEditComponent = null;
    private ComponentComboBox comboBoxComponent = null;
    private ComponentTable tableComponent = null;
    private ComponentScrollBar scrollBarComponent = null;
    private ComponentScrollPane scrollPaneComponent = null;
    private ComponentList listComponent = null;
    private ComponentTree treeComponent = null;
    private ComponentCheckBox checkBoxComponent = null;
    private ComponentSplitter splitterComponent = null;
    private ComponentToolIcon toolIconComponent = null;
    private ComponentTab tabComponent = null;
    private ComponentMenuItem menuItemComponent = null;
    private ComponentSlider sliderComponent = null;
    private ComponentContainer containerComponent = null;
    
    /**
     * Same aliasing scheme for components inside a frame or under menus. Common instance
     * attributes go through currentFrameComponent, and at most one typed field points at the same
     * object for its subclass.
     */
    private FrameComponent currentFrameComponent = null;
    private FrameButton frameButton = null;
    private FrameImage frameImage = null;
    private FrameLabel frameLabel = null;
    private FrameTextEdit frameTextEdit = null;
    private FrameComboBox frameComboBox = null;
    private FrameTable frameTable = null;
    private FrameScrollBar frameScrollBar = null;
    private FrameScrollPane frameScrollPane = null;
    private FrameList frameList = null;
    private FrameTree frameTree = null;
    private FrameCheckBox frameCheckBox = null;
    private FrameSplitter frameSplitter = null;
    private FrameToolIcon frameToolIcon = null;
    private FrameMenuItem frameMenuItem = null;
    private FrameTab frameTab = null;
    private FrameExtension frameExtension = null;
    private FramePanel framePanel = null;
    private FrameBorder frameBorder = null;
    private FrameSlider frameSlider = null;
    private FrameContainer frameContainer = null;
    
    /**
     * One collection/item entry. At its end it is passed to frameComboBox when the collection sits
     * inside a combobox, and it is dropped in any other collection.
     */
    private FrameItem frameItem = null;
    
    /**
     * Set to SansSerif, Font.PLAIN and 11 at every font start and combined into a Font at the font
     * end. A font element that omits name, style or size gets those values for the missing parts.
     */
    private String fontName = "";
    private int fontStyle = 0;
    private int fontSize = 0;
    
    /**
     * Created at each fontmap start, filled from its country, language, os, from and to children,
     * and registered with FontMapper at the fontmap end.
     */
    private FontMapperEntry fontMapperEntry = null;
    
    /**
     * Named default at each stringtable start unless a locale child renames it. The finished table
     * is stored with skin.putStringTable, where string{key} references later reach it through
     * skin.findStringTableEntry.
     */
    private String stringTableName = null;
    private Hashtable<String,String> stringTable = null;
    
    /**
     * Tag and value of one skin/constant, cleared at its start and end and stored with
     * skin.addConstant in between.
     */
    private String constantTag = null;
    private String constantValue = null;
    
    /**
     * Trigger and perform strings for one action element. Repeated text is joined with semicolons,
     * and both strings are passed to addActions at the action end.
     */
    private String actionTrigger = null;
    private String actionPerform = null;
    
    /**
     * Name and value of one property element. At its end they go to the Skin when the property
     * sits directly in skin, or to the current frame component when it sits in an instance.
     */
    private String propertyName = null;
    private String propertyValue = null;
    
    /**
     * A new 0 by 0 Dimension at each minimum or maximum start under component or instance
     * attributes. Width and height children overwrite its parts, so a limit with only a width of
     * 120 yields 120 by 0.
     */
    private Dimension sizeLimit = null;
    
    /**
     * Created at skin/cursor start, filled with hotspot, image and name, then turned into a cursor
     * and added to the Skin at its end.
     */
    private SkinCursor currentCursor = null;
    
    /**
     * Created at every transition start, with no check of where the element sits. It is assigned
     * at the end to whichever of the eight button or tool icon owners matches, and cleared whether
     * or not one matched.
     */
    private Transition currentTransition = null;
    
    // Only the header section is loaded
    
    private boolean partialLoad = false;
    
    // Logic to determine whether to include frame information in
    // this skin
    
    private boolean buildFrames = true;
    
    // Only frame templates are loaded
    
    private boolean subskinLoad = false;
    
    // Flag that allows tag processing to be short circuited
    
    private boolean processing = true;
    
    // Set when the current element's orientation prefix does not match
    
    private boolean blocked = false;
    
    // Jar resources is a cache of registered jar resources...
    
    private static ArrayList<String[]> jarResources = new ArrayList<>();

	/**
	 * Package text from skin/link/external/package, trimmed. It is cleared at each external start,
	 * and registerLocalInclude rewrites it in place as a slash-separated directory.
	 */
	private String localIncludeDir;

	/**
	 * Jar text from skin/link/external/jar, trimmed. registerLocalInclude gives it a .jar suffix
	 * and replaces it with the canonical path of that jar beside the current archive.
	 */
	private String localIncludeJar;

	
    // Create a skin parser.
    
    private SkinParser(
        Skin skin, 
        String archivePath, 
        SkinResourceLoader resourceLoader, 
        String resourceBase, 
        String baseDir, 
        boolean partialLoad,
        boolean buildFrames,
        boolean subskinLoad) throws SAXException
    
    {
        // Only copies the arguments into fields. Both public constructors run this first and only
        // then create the Parser and parse, so every field is set before the first callback
        // arrives.
        this.skin = skin;
        this.archivePath = archivePath;
        this.resourceLoader = resourceLoader;
        this.resourceBase = resourceBase;
        this.baseDir = baseDir;
        this.partialLoad = partialLoad;
        this.buildFrames = buildFrames;
        this.subskinLoad = subskinLoad;
        
        // While processing is false, startElement ignores everything except a header in partial
        // mode or a frame in subskin mode, and characters drops all text. The header or frame case
        // then sets processing back to true.
        if (partialLoad || subskinLoad)
        {
            // If we're doing shell loading then we
            // block processing until a header tag is
            // hit. Similarly templates are blocked 
            // via the frame template tag.
            
            processing = false;
        }
    }
    
    // Create a skin parser.

    public SkinParser(Skin skin, String archivePath, String resourceBase, String baseDir, 
        boolean partialLoad,
        boolean buildFrames,
        boolean subskinLoad) throws SAXException
    
    {
        // The loader is passed as null, so readBytes opens archivePath as a jar for every resource
        // that is not an image table reference.
        this(skin, archivePath, 
             null, 
             resourceBase, baseDir, partialLoad, buildFrames, subskinLoad);
        
        try
        {
            // xmlParser is assigned before parse is called because registerLocalInclude runs from
            // an endElement callback during this same parse and calls addLocalInclude on it.
            this.xmlParser = new Parser(this, tokenNames);
            // The whole parse runs inside the constructor. When the constructor returns, every
            // callback has finished and the Skin holds the results, so callers use the Skin and
            // not this object.
            this.xmlParser.parse(archivePath, resourceBase);
        }
        catch (IOException ioe)
        {
            // Only IOException is caught and wrapped. Anything else thrown during the parse, such
            // as a NumberFormatException from characters, leaves the constructor as it is.
            throw new SAXException(ioe);
        }
    }
    
    // Create a skin parser.
    
    public SkinParser(Skin skin, 
        SkinResourceLoader resourceLoader, 
        String resourceBase, 
        String baseDir,
        boolean partialLoad,
        boolean buildFrames,
        boolean subskinLoad) throws SAXException
    
    {
        // archivePath is null in this mode, so readBytes never opens a jar, registerLocalInclude
        // returns at once, and loadBytes skips the linked-jar history.
        this(skin, null, 
             resourceLoader, 
             resourceBase, baseDir, partialLoad, buildFrames, subskinLoad);
        
        try
        {
            // The entire document is loaded into memory through the loader and parsed from the
            // byte array.
            byte[] buffer = resourceLoader.loadResource(resourceBase);
            this.xmlParser = new Parser(this, tokenNames);
            this.xmlParser.parse(buffer);
        }
        catch (Exception e)
        {
            // Every Exception is wrapped, including a SAXException thrown by a callback and a
            // failure from loadResource, so callers see a SAXException whose cause is the
            // original.
            throw new SAXException(e);
        }
    }
    
    /**
         * Load image data or other resource from the provided path. The resolution
         * is done based on current path content.
         */
        
    public byte[] loadInstanceBytes(String path)
    {
        // Resolves the path with findResource and makes a single readBytes attempt. Unlike
        // loadBytes it does not fall back to the linked-jar history, so a resource present only in
        // a linked jar returns null here.
        return readBytes(archivePath, resourceLoader, findResource(path));
    }

    /**
     * Load image data or other resource from the provided path. The resolution
     * is done based on current path content.
     */
    
    public static byte[] loadBytes(String path, SkinResourceLoader resourceLoader, String href)
    {
        // First attempt, using whichever source readBytes picks: the image table, the loader, or
        // the archive at path.
        byte[] bytes = readBytes(path, resourceLoader, href);
        
        if (bytes != null)
        {
            // Resource was found via the default image loading mechanisms
        
            return bytes;
        }
        
        // See if the reference is in the jar resource history...
        
        if (path != null)
        {
            // Reached only when path is non-null, so parsers built on a resource loader, whose
            // archivePath is null, never search the history. The list is static and shared by all
            // parsers, so jars linked by earlier documents are searched too. toArray gives a
            // snapshot to loop over.
            Object[] resources = jarResources.toArray();
            
            for (int i = 0; i < resources.length; i++)
            {
                // Each record is {jar name, resolved prefix} as stored by addJarResource, where
                // the prefix is findResource("") at the time of the link.
                String[] jarResource = (String[])resources[i];
                
                // A relative path, so it resolves against the process working directory. A link
                // named extras is looked for at skins/resources/extras.jar. When a resource loader
                // is present, readBytes ignores this path and asks the loader again.
                String skinPath = "skins/resources/" + jarResource[0] + ".jar";
                String resourcePath = href;
                
                // If this is a default resource path reference then
                // adjust it relative to the possible jar
                
                if (resourcePath.startsWith(jarResource[1]))
                {
                    // Drops the base prefix so the name becomes relative to the jar root. With the
                    // prefix skin/res/ and the href skin/res/btn.png, the entry looked up is
                    // btn.png. An href outside the prefix is used unchanged.
                    resourcePath = resourcePath.substring(jarResource[1].length());
                }
                
                // The first jar in link order that contains the entry wins, and later jars are not
                // opened.
                bytes = readBytes(skinPath, resourceLoader, resourcePath);
                
                if (bytes != null)
                {
                    // Resource was found
                    
                    return bytes;
                }
            }
        }
       
        // null means no source had the resource. Callers pass it on to setters or, as in
        // loadImageEntry, report the entry as missing.
        return null;
    }
    
    /**
     * Load image data or other resource from the provided path. The resolution
     * is done based on current path content.
     */
    
    private static byte[] readBytes(String path, SkinResourceLoader resourceLoader, String href)
    {
        // Sources in fixed order: the image table for prefixed references, then the loader if
        // there is one, otherwise the archive at path. With neither a loader nor a path, the
        // result is null.
        if (href.startsWith(IMAGE_REF_PREFIX))
        { 
            // The text after the prefix is the image table key. Keys are stored by loadImageEntry
            // through Skin.addImageData, so an image{name} reference can only find images whose
            // imagetable entry was read before it.
            return Skin.findImageData(href.substring(IMAGE_REF_PREFIX.length()));
        }
        else
        {
            if (resourceLoader != null)
            {
                // Use the resource loader to load the bytes
                
                try
                {
                    // Any Throwable from the loader counts as not found and falls through to the
                    // final null. While a loader is set the archive is never tried, even if the
                    // loader fails.
                    return resourceLoader.loadResource(href);
                }
                catch (Throwable uoe)
                {
                    // Resource simply not found 
                }
            }
            else
            if (path != null)
            {
                InputStream in = null;
                JarFile jarFile = null;
                
                try
                {
                    // Opened without signature verification, which is what the false argument asks
                    // for. The finally block closes the stream and the jar on every path,
                    // including the early return of the buffer.
                    jarFile = new JarFile(new File(path), false);
                    // href is used as the entry name exactly as given. It must be relative to the
                    // jar root without a leading slash, which is the form findResource's baseDir
                    // branch produces for hrefs that start with one.
                    JarEntry entry = jarFile.getJarEntry(href);

                    if (entry != null)
                    {
                        // The buffer size comes from the entry's declared size. An unknown size is
                        // reported as -1, which makes the allocation throw; the catch then
                        // swallows that, and the method returns null.
                        byte[] buffer = new byte[(int)entry.getSize()];
                        in = jarFile.getInputStream(entry);
                        
                        for (int index = 0; index != buffer.length;)
                        { 
                            // read can return fewer bytes than requested, so each pass asks only
                            // for the unfilled tail and advances index by the count actually read,
                            // until the buffer is full.
                            index = index + in.read(buffer, index, buffer.length - index);
                        }
                        
                        return buffer;
                    }
                }
                catch (Throwable e)
                {
                }
                finally
                {
                    // Errors while closing are swallowed so they cannot replace the value already
                    // being returned.
                    try
                    {
                        if (in != null)
                        {
                            in.close();
                        }
                        
                        if (jarFile != null)
                        {
                            jarFile.close();
                        }
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }
        
        return null;
    }
    
    // Tokens whose end element is still handled while frames are not being built
    
    private boolean isTokenKept(int token)
    {
        // The set is the twenty-two component tokens from the switch cases plus TOKEN_REGION. Only
        // their starts can set processing to false when buildFrames is false, so letting their end
        // tags through the gate in endElement is what turns processing back on.
        switch (token)
        {
        case TOKEN_BUTTON:
        case TOKEN_TOGGLE:
        case TOKEN_TOOLICON:
        case TOKEN_TOGGLEICON:
        case TOKEN_SCROLLBAR:
        case TOKEN_SLIDER:
        case TOKEN_SPLITTER:
        case TOKEN_TREE:
        case TOKEN_LIST:
        case TOKEN_SCROLLPANE:
        case TOKEN_RADIOBUTTON:
        case TOKEN_CHECKBOX:
        case TOKEN_TAB:
        case TOKEN_IMAGE:
        case TOKEN_REGION:
        case TOKEN_COMBOBOX:
        case TOKEN_CONTAINER:
        case TOKEN_TABLE:
        case TOKEN_LABEL:
        case TOKEN_STATIC:
        case TOKEN_TEXTEDIT:
        case TOKEN_EXTENSION:
        case TOKEN_PANEL:
            return true;
        }
        
        return false;
    }
    
    // Reports whether the current element is blocked by its orientation prefix.
    
    @Override
    public boolean isProcessingBlocked() throws SAXException
    { 
        // Holds the decision preprocessStartElement made for the most recent start tag. The SAX
        // layer reads it through this override.
        return blocked;
    }
        
    // Called after element name identification but before any additional characters or
    // attribute information is processed. Elements prefixed with "ltr." or "rtl." are
    // blocked unless they match the current component orientation.
    
    @Override
    public String preprocessStartElement(String elementName) throws SAXException
    {
        // Strip the orientation prefix and decide whether the element is blocked
        
        blocked = false;
        
        // blocked is reset just above, so an element without a prefix is never blocked. With a
        // left-to-right orientation, ltr.bounds is kept and rtl.bounds is blocked, and
        // substring(4) drops the four-character prefix in both cases so the token lookup sees
        // plain bounds.
        if (elementName.startsWith("ltr."))
        {
            blocked = !Skin.getComponentOrientation().isLeftToRight();
            elementName = elementName.substring(4);
        }
        else
        if (elementName.startsWith("rtl."))
        {
            blocked = Skin.getComponentOrientation().isLeftToRight();
            elementName = elementName.substring(4);
        }

        // The stripped name is returned even when the element is blocked, so it still maps to its
        // normal token.
        return elementName;
    }

    // Called for end elements prior to standard token processing. The processing logic
    // is simply used to strip any processing blocker prefixes.
    
    @Override
    public String preprocessEndElement(String elementName) throws SAXException
    {
        // End tags get the same prefix removed so each one maps to the token of its start tag.
        // blocked is not touched here, so it keeps the value set by the latest start tag.
        if (elementName.startsWith("ltr."))
        {
            elementName = elementName.substring(4);
        }
        else
        if (elementName.startsWith("rtl."))
        {
            elementName = elementName.substring(4);
        }

        return elementName;
    }
    
    // Resolve resource with respect to skin building 
    
    public String findResource(String href)
    {
        // Text such as image{close} or image {close} becomes IMAGE_REF_PREFIX followed by close,
        // which readBytes sends to the image table. An href like images/a.png also starts with
        // image, but after trimming it has no braces, so it falls through to normal resolution
        // with its full text.
        if (href.startsWith("image"))
        {
            // Utility.trimWhiteSpace allows spaces between the word image and the opening brace.
            String reference = Utility.trimWhiteSpace(href.substring(5));
            
            // Adjust for possible built-in image table reference 
            
            if (reference.startsWith("{") && reference.endsWith("}"))
            {
                return IMAGE_REF_PREFIX + reference.substring(1, reference.length() - 1);
            }
        }
        
        // With a loader, every other href is resolved by the loader alone, and baseDir and the
        // skin resource path play no part.
        if (resourceLoader != null)
        {
            return resourceLoader.resolveResource(href);
        }
        else
        {
            // Without baseDir, the text last given to the header resource element is the base.
            // With a resource path of art, btn.png becomes art/btn.png.
            if (baseDir == null)
            {
                // Without an explicit base directory, resources resolve against
                // the skin's resource path
                
                return skin.getResourcePath() + "/" + href;
            }
            else
            {
                // A leading slash makes the href relative to the archive root instead of baseDir,
                // so /common/a.png becomes common/a.png.
                if (href.startsWith("/"))
                {
                    return href.substring(1);
                }
                else
                {
                    // With baseDir skins/blue, img/a.png becomes skins/blue/img/a.png. An empty
                    // href yields skins/blue/, which is the prefix the link handlers store for
                    // each linked jar.
                    return baseDir + "/" + href;
                }
            }
        }
    }
    
    /**
     * Created in the public constructors and kept as a field so registerLocalInclude can add
     * includes to the parse that is still running.
     */
    private Parser xmlParser;

    private void registerLocalInclude()
    {
    	// All three values are required. In loader mode archivePath is null, so linked externals
    	// are never registered, and a link external missing its jar or package child registers
    	// nothing.
    	if ((localIncludeDir == null) || (localIncludeJar == null) || (archivePath == null))
    	{
    		return;
    	}
    	
    	// convert the package name to a directory path
    	
    	localIncludeDir = Toolbox.replaceAll(localIncludeDir, ".", "/");
    	
    	// force trailing slashes and extensions
    	
    	if (!localIncludeDir.endsWith("/"))
    	{
    		// Worked example: package skins.extra.ui with jar widgets becomes the directory
    		// skins/extra/ui/ and the file widgets.jar.
    		localIncludeDir += "/";
    	}
    	
    	// The suffix test ignores case, so Widgets.JAR is kept as written rather than gaining a
    	// second suffix.
    	if (!localIncludeJar.toLowerCase().endsWith(".jar"))
    	{
    		localIncludeJar += ".jar";
    	}
    	
    	// combine into absolute path
    	
    	try
    	{
	    	// The jar is looked for beside the current archive. For an archive at
	    	// /opt/app/main.jar and the jar widgets.jar, the canonical result is
	    	// /opt/app/widgets.jar.
	    	File file = new File(archivePath);
	    	File parent = file.getParentFile();
	    	file = new File(parent, localIncludeJar);
	    	// The field is replaced only after getCanonicalPath succeeds. If anything in the block
	    	// throws, the trace is printed and the unresolved file name is registered instead.
	    	localIncludeJar = file.getCanonicalPath();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	// register include
    	
    	xmlParser.addLocalInclude(localIncludeJar, localIncludeDir);
    }

    // Start element processing
    
    @Override
    public void startElement(int token) throws SAXException
    {
        // Gate for partial loads. Before the header nothing passes, and because the header end
        // sets processing false again, everything after the header is skipped as well.
        if (partialLoad)
        {
            // We're doing partial (shell) loading, so only look for the header
            // element
            
            if (processing || token == TOKEN_HEADER)
            {
                // Continue processing as normal
            }
            else
            {
                // Ignore everything until the header tag
                
                return;
            }
        }
        else
        {
        
            // In subskin loading mode nothing is processed outside a frame template
        
            if (subskinLoad && !processing)
            {
                // In a subskin load with no frame open, only frame elements get through. The frame
                // case below checks that the frame sits in frames before it turns processing on.
                if (token != TOKEN_FRAME)
                {
                    return;
                }
            }
            
            // Without frame building, skipped sections stay skipped
            
            if (!buildFrames && !processing)
            {
                // With buildFrames false, this skips every element nested in a frame component or
                // frame region whose start set processing false. In subskin mode processing is
                // also false before any frame opens, so with buildFrames false even the frame
                // element returns here.
                return;
            }
        }
        
        switch (token)
        {
            case TOKEN_HEADER:
            {
                int[] tokenPath = { TOKEN_SKIN, TOKEN_HEADER };
                
                if (partialLoad)
                {
                    // processing becomes true only when the header sits directly in skin, so a
                    // header anywhere else does not start collecting.
                    processing = tokenPath(tokenPath);
                }
                
                break;
            }
            
            case TOKEN_FRAME:
            {
                int[] tokenPath = { TOKEN_FRAMES, TOKEN_FRAME };
               
                // Only a frame directly in frames starts a template. The template is created even
                // when buildFrames is false: it receives that flag itself and still collects
                // frame-level text, while its components and region are skipped below.
                if (tokenPath(tokenPath))
                {
                    if (subskinLoad)
                    {
                       // In subskin mode this is what lets the frame's contents through the gates
                       // of startElement, characters and endElement.
                       processing = true;
                    }
                    
                    frameTemplate = new FrameTemplate(archivePath, resourceLoader, resourceBase, baseDir, buildFrames);
                }
                
                break;
            }
            
            case TOKEN_EXTERNAL:
            {
                // Reset the local include jar and package of a linked external
                
                int[] tokenPath = { TOKEN_SKIN, TOKEN_LINK, TOKEN_EXTERNAL };
                
                if (tokenPath(tokenPath))
                {
                    // Clearing at the start keeps a jar or package from an earlier link external
                    // from being registered again with this one. The children that follow set them
                    // anew, and the external end registers them.
                    localIncludeDir = null;
                    localIncludeJar = null;
                }
                
                break;
            }
            
            case TOKEN_BUTTON:
            case TOKEN_TOGGLE:
            case TOKEN_TOOLICON:
            case TOKEN_TOGGLEICON:
            case TOKEN_SCROLLBAR:
            case TOKEN_SLIDER:
            case TOKEN_SPLITTER:
            case TOKEN_TREE:
            case TOKEN_LIST:
            case TOKEN_SCROLLPANE:
            case TOKEN_RADIOBUTTON:
            case TOKEN_CHECKBOX:
            case TOKEN_TAB:
            case TOKEN_IMAGE:
            case TOKEN_COMBOBOX:
            case TOKEN_STATIC:
            case TOKEN_CONTAINER:
            case TOKEN_TABLE:
            case TOKEN_LABEL:
            case TOKEN_TEXTEDIT:
            case TOKEN_EXTENSION:
            case TOKEN_PANEL:
            {
                // This is a modern format component
                
                int[] tokenPath = { TOKEN_TEMPLATES, token };
                // The same element name starts a template when its parent is templates and a frame
                // component when its parent is frame. Both tests run, and they fill separate
                // fields.
                int[] framePath = { TOKEN_FRAME, token };
                
                if (tokenPath(tokenPath))
                {
                    // Pairings: button and toggle share ComponentButton, toolicon and toggleicon
                    // share ComponentToolIcon, and checkbox and radiobutton share
                    // ComponentCheckBox. The element name only matters for later paths, which
                    // select the right typed field by their second token.
                    if (token == TOKEN_BUTTON || token == TOKEN_TOGGLE)
                    {
                        buttonComponent = new ComponentButton();
                        currentComponent = buttonComponent;
                    }
                    
                    if (token == TOKEN_TAB)
                    {
                        tabComponent = new ComponentTab();
                        currentComponent = tabComponent;
                    }
                    
                    if (token == TOKEN_TEXTEDIT)
                    {
                        textEditComponent = new ComponentTextEdit();
                        currentComponent = textEditComponent;
                    }
                    
                    if (token == TOKEN_COMBOBOX)
                    {
                        comboBoxComponent = new ComponentComboBox();
                        currentComponent = comboBoxComponent;
                    }
                    
                    if (token == TOKEN_TABLE)
                    {
                        tableComponent = new ComponentTable();
                        currentComponent = tableComponent;
                    }
                    
                    if (token == TOKEN_CONTAINER)
                    {
                        containerComponent = new ComponentContainer();
                        currentComponent = containerComponent;
                    }
                    
                    if (token == TOKEN_TOOLICON || token == TOKEN_TOGGLEICON)
                    {
                        toolIconComponent = new ComponentToolIcon();
                        currentComponent = toolIconComponent;
                    }
                    
                    if (token == TOKEN_SPLITTER)
                    {
                        splitterComponent = new ComponentSplitter();
                        currentComponent = splitterComponent;
                    }
                    
                    if (token == TOKEN_CHECKBOX || token == TOKEN_RADIOBUTTON)
                    {
                        checkBoxComponent = new ComponentCheckBox();
                        currentComponent = checkBoxComponent;
                    }
                    
                    if (token == TOKEN_LIST)
                    {
                        listComponent = new ComponentList();
                        currentComponent = listComponent;
                    }
                    
                    if (token == TOKEN_TREE)
                    {
                        treeComponent = new ComponentTree();
                        currentComponent = treeComponent;
                    }
                    
                    if (token == TOKEN_SCROLLBAR)
                    {
                        scrollBarComponent = new ComponentScrollBar();
                        currentComponent = scrollBarComponent;
                    }
                    
                    if (token == TOKEN_SLIDER)
                    {
                        sliderComponent = new ComponentSlider();
                        currentComponent = sliderComponent;
                    }
                    
                    if (token == TOKEN_SCROLLPANE)
                    {
                        scrollPaneComponent = new ComponentScrollPane();
                        currentComponent = scrollPaneComponent;
                    }
                    
                    if (token == TOKEN_STATIC)
                    {
                        // static has no typed field. Its template is a plain ComponentTemplate,
                        // reached only through currentComponent.
                        currentComponent = new ComponentTemplate();
                    }
                }
                
                if (tokenPath(framePath))
                {
                    // With buildFrames false, no frame component is created and processing goes
                    // false. startElement and characters then ignore the component's contents
                    // until endElement sees this token under frame again and sets processing back
                    // to true.
                    if (buildFrames == false)
                    {
                        // Short circuit for code only (no UI) frame creation
                        
                        processing = false;
                        break;
                    }
                    
                    if (token == TOKEN_BUTTON || token == TOKEN_TOGGLE)
                    {
                        frameButton = new FrameButton();
                        // The toggle flag is the only difference between a button and a toggle
                        // instance. The same pattern marks toggleicon below with setToggle and
                        // radiobutton with setRadioButton.
                        frameButton.setToggle(token == TOKEN_TOGGLE);
                        currentFrameComponent = frameButton;
                    }
                    
                    if (token == TOKEN_TAB)
                    {
                        frameTab = new FrameTab();
                        currentFrameComponent = frameTab;
                    }
                    
                    if (token == TOKEN_TEXTEDIT)
                    {
                        frameTextEdit = new FrameTextEdit();
                        currentFrameComponent = frameTextEdit;
                    }
                    
                    if (token == TOKEN_COMBOBOX)
                    {
                        frameComboBox = new FrameComboBox();
                        currentFrameComponent = frameComboBox;
                    }
                    
                    if (token == TOKEN_TABLE)
                    {
                        frameTable = new FrameTable();
                        currentFrameComponent = frameTable;
                    }
                    
                    if (token == TOKEN_CONTAINER)
                    {
                        frameContainer = new FrameContainer();
                        currentFrameComponent = frameContainer;
                    }
                    
                    if (token == TOKEN_TOOLICON || token == TOKEN_TOGGLEICON)
                    {
                        frameToolIcon = new FrameToolIcon();
                        frameToolIcon.setToggle(token == TOKEN_TOGGLEICON);
                        currentFrameComponent = frameToolIcon;
                    }
                    
                    if (token == TOKEN_SPLITTER)
                    {
                        frameSplitter = new FrameSplitter();
                        currentFrameComponent = frameSplitter;
                    }
                    
                    if (token == TOKEN_EXTENSION)
                    {
                        // Extension and panel get frame objects here but no template object in the
                        // template branch above.
                        frameExtension = new FrameExtension();
                        currentFrameComponent = frameExtension;
                    }
                    
                    if (token == TOKEN_PANEL)
                    {
                        framePanel = new FramePanel();
                        currentFrameComponent = framePanel;
                    }
                    
                    if (token == TOKEN_CHECKBOX || token == TOKEN_RADIOBUTTON)
                    {
                        frameCheckBox = new FrameCheckBox();
                        frameCheckBox.setRadioButton(token == TOKEN_RADIOBUTTON);
                        currentFrameComponent = frameCheckBox;
                    }
                    
                    if (token == TOKEN_LIST)
                    {
                        frameList = new FrameList();
                        currentFrameComponent = frameList;
                    }
                    
                    if (token == TOKEN_TREE)
                    {
                        frameTree = new FrameTree();
                        currentFrameComponent = frameTree;
                    }
                    
                    if (token == TOKEN_SCROLLBAR)
                    {
                        frameScrollBar = new FrameScrollBar();
                        currentFrameComponent = frameScrollBar;
                    }
                    
                    if (token == TOKEN_SLIDER)
                    {
                        frameSlider = new FrameSlider();
                        currentFrameComponent = frameSlider;
                    }
                    
                    if (token == TOKEN_SCROLLPANE)
                    {
                        frameScrollPane = new FrameScrollPane();
                        currentFrameComponent = frameScrollPane;
                    }
                    
                    if (token == TOKEN_IMAGE)
                    {
                        // Frame images take their picture, glue, tiling, animation and clip
                        // settings from the image paths in characters.
                        frameImage = new FrameImage();
                        currentFrameComponent = frameImage;
                    }
                    
                    if (token == TOKEN_LABEL)
                    {
                        frameLabel = new FrameLabel();
                        currentFrameComponent = frameLabel;
                    }
                }
                
                break;
            }
            
            case TOKEN_FONT:
                // Defaults for a font element. A style value is read later as an integer, and with
                // java.awt.Font constants 0 is plain, 1 bold, 2 italic and 3 bold italic.
                fontName = "SansSerif";
                fontStyle = Font.PLAIN;
                fontSize = 11;
                break;
            
            case TOKEN_CURSOR:
            {
                // Used to load cursor elements out of the CURSOR section
                
                if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_CURSOR }))
                {
                    // Only a cursor directly in skin creates a cursor. A cursor element inside
                    // instance attributes is plain text handled by characters.
                    currentCursor = new SkinCursor();
                }
                
                break;
            }
            
            case TOKEN_REGION:
            {
                // Remember this is the drawing region for the skin
                
                if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_REGION }))
                {
                    // The frame region is skipped like a frame component when buildFrames is
                    // false. Processing resumes at the region end.
                    if (buildFrames == false)
                    {
                        // Short circuit for code only (no UI) frame creation
                        
                        processing = false;
                        break;
                    }
                    
                    currentRegion = new SkinRegion();
                }
                
                if (tokenPath(new int[] { TOKEN_COMPONENT, TOKEN_ATTRIBUTES, TOKEN_REGION }))
                {
                    // A region inside component attributes is built whatever buildFrames says,
                    // since only the frame-level branch stops processing.
                    currentRegion = new SkinRegion();
                }
                
                break;
            }
            
            case TOKEN_ISLAND:
            {
                // The island is a bubble, sometimes in combination with other bubbles
                // which define the interation regions for a skin
                
                if (tokenPath(new int[] { TOKEN_REGION, TOKEN_ISLAND }))
                {
                    // The island comes from currentRegion.createIsland, so it must be nested in a
                    // region whose start created that region. It is added with addIsland only at
                    // the island end.
                    currentIsland = currentRegion.createIsland();
                }
                
                break;
            }
            
            case TOKEN_MOVETO:
            case TOKEN_LINETO:
            case TOKEN_ARCTO:
            case TOKEN_CIRCLETO:
            {
                if (tokenPath(new int[] { TOKEN_REGION, TOKEN_ISLAND, token }))
                {
                    switch (token)
                    {
                        case TOKEN_MOVETO:
                            // The element name selects the code passed to createPoint. Coordinates
                            // arrive afterwards through characters, and the point is added to the
                            // island at its end.
                            currentPoint = currentIsland.createPoint(SkinRegion.CODE_MOVETO);
                            break;
                            
                        case TOKEN_LINETO:
                            currentPoint = currentIsland.createPoint(SkinRegion.CODE_LINETO);
                            break;
                            
                        case TOKEN_ARCTO:
                            currentPoint = currentIsland.createPoint(SkinRegion.CODE_ARCTO);
                            break;
                           
                        case TOKEN_CIRCLETO:
                            currentPoint = currentIsland.createPoint(SkinRegion.CODE_CIRCLETO);
                            break;
                    }
                }
                
                break;
            }
            
            // There is no path check at the start. Every transition element gets a new object, and
            // the owner is chosen at the transition end from the enclosing button or tool icon
            // element.
            case TOKEN_TRANSITION:
            {
                // Prepare to load a frame transition
                
                currentTransition = new Transition();
                
                break;
            }
            
            case TOKEN_ITEM:
            {
                if (tokenPath(new int[] { TOKEN_COLLECTION, TOKEN_ITEM }))
                {
                    // Items are created only directly in a collection. Their text, icon and value
                    // children fill the object before the item end.
                    frameItem = new FrameItem();
                }
                
                break;
            }
            
            // A new entry for each fontmap element, with no path check. Its children set the
            // matching criteria and the source and target font families.
            case TOKEN_FONTMAP:
            {
                // An font mapping item adjustment
                
                fontMapperEntry = new FontMapperEntry();
                
                break;
            }
            
            case TOKEN_ACTION:
            {
                // Load the trigger next
                
                actionTrigger = null;
                // Clearing at the start keeps each action's joined trigger and perform strings
                // apart from those of the previous action.
                actionPerform = null;
                break;
            }
            
            case TOKEN_PROPERTY:
            {
                propertyName = null;
                // Both parts start as null, so a property missing one child passes null for it at
                // the end.
                propertyValue = null;
                break;
            }
            
            case TOKEN_REGISTER:
            {
                registerPath = null;
                registerName = null;
                // Cleared so each register entry passes only its own children, or null for any
                // that are absent.
                registerFrame = null;
                break;
            }
            
            case TOKEN_SUBSKIN:
            {
                if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_HEADER, TOKEN_SUBSKIN }))
                {
                    // Only a subskin in skin/header starts an entry. A subskin directly in skin is
                    // a document reference, handled in characters.
                    subskinId = null;
                    subskinPath = null;
                    subskinName = null;
                }
                break;
            }
            
            case TOKEN_BORDER:
            {
                // Load the skin-wide border template...
                
                if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BORDER }))
                {
                    // Border templates live in templates. Their name and image are read under
                    // components/templates/border, and their clip and insets under
                    // templates/border.
                    frameBorder = new FrameBorder();
                }
                
                break;
            }

            case TOKEN_CONSTANT:
            {
                // Load the constant token, then the value
                
                constantTag = null;
                // A constant without a tag or value child is stored with null for that part.
                constantValue = null;
                
                break;
            }
            
            // Four paths are accepted. A minimum or maximum elsewhere, such as
            // frames/frame/sizeable/minimum, leaves sizeLimit alone, and its width and height go
            // straight to the frame template.
            case TOKEN_MINIMUM:
            case TOKEN_MAXIMUM:
            {
                // Load minimum / maximum size limits
                
                if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_MINIMUM })
                 || tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_MAXIMUM })
                 || tokenPath(new int[] { TOKEN_COMPONENT, TOKEN_ATTRIBUTES, TOKEN_MINIMUM })
                 || tokenPath(new int[] { TOKEN_COMPONENT, TOKEN_ATTRIBUTES, TOKEN_MAXIMUM }))
                {
                    sizeLimit = new Dimension(0, 0);
                }
                
                break;
            }
            
            case TOKEN_MENUITEM:
            {
                int[] componentPath = { TOKEN_TEMPLATES, TOKEN_MENUITEM };
                // Menu items follow the template-or-instance split. Instances sit under menus
                // rather than in a frame, and at their end they go to the Skin instead of a frame
                // template.
                int[] framePath = { TOKEN_MENUS, TOKEN_MENUITEM };
                
                if (tokenPath(componentPath))
                {
                	menuItemComponent = new ComponentMenuItem();
                    currentComponent = menuItemComponent;
                }

                if (tokenPath(framePath))
                {
                    frameMenuItem = new FrameMenuItem();
                    currentFrameComponent = frameMenuItem;
                }

                break;
            }

            case TOKEN_STRINGTABLE:
            {
                // Load the entire string table
                
                stringTableName = "default";
                stringTable = new Hashtable<String,String>();
                
                break;
            }

        }
    }
    
    // End element processing...
    
    @Override
    public void endElement(int token) throws SAXException
    {
    	// The gates repeat those of startElement so that end tags are skipped when their starts
    	// were, with one exception in the buildFrames check below.
    	if (partialLoad)
        {
            // We're doing partial (shell) loading, so only look for the header
            // element
            
        	if (processing || token == TOKEN_HEADER)
            {
                // Continue processing as normal
            }
            else
            {
                // Ignore everything until the header tag
            	
                return;
            }
        }
        else
        {
            // In subskin loading mode nothing is processed outside a frame template
        
            if (subskinLoad && !processing)
            {
                if (token != TOKEN_FRAME)
                {
                    return;
                }
            }
        	
        	// Without frame building, only the end of a skipped section is handled
            
            if (!buildFrames && !processing)
            {
            	// Unlike startElement, the end of a kept token still runs here, which is how the
            	// frame component or region that set processing false sets it true again. The ends
            	// of other elements inside the skipped section stay ignored.
            	if (!isTokenKept(token))
            	{
            		return;
            	}
            }
        }
        
        switch (token)
        {
        case TOKEN_HEADER:
            // The header end is where a partial load finishes: processing goes false and stays
            // false for the rest of the document.
            if (partialLoad)
            {
                // Shell load finishes post header data collection
                
                processing = false;
            }
            
            break;

        case TOKEN_FRAME:
        {
            int[] tokenPath = { TOKEN_FRAMES, TOKEN_FRAME };
            
            if (tokenPath(tokenPath))
            {
                // The finished template is handed to the Skin and the field cleared. In subskin
                // mode processing then stops until the next frames/frame start.
                skin.addFrameTemplate(frameTemplate);
                frameTemplate = null;
                
                if (subskinLoad)
                {
                    processing = false;
                }
            }
            
            break;
        }
        
        case TOKEN_EXTERNAL:
        {
            // Register the local include of a linked external
            
            int[] tokenPath = { TOKEN_SKIN, TOKEN_LINK, TOKEN_EXTERNAL };
            
            if (tokenPath(tokenPath))
            {
            	// Registration waits for the external end because the jar and package children
            	// arrive as text in between.
            	registerLocalInclude();
            }
            
            break;
        }
        
        case TOKEN_BUTTON:
        case TOKEN_TOGGLE:
        case TOKEN_TOOLICON:
        case TOKEN_TOGGLEICON:
        case TOKEN_SCROLLBAR:
        case TOKEN_SLIDER:
        case TOKEN_SPLITTER:
        case TOKEN_TREE:
        case TOKEN_LIST:
        case TOKEN_SCROLLPANE:
        case TOKEN_RADIOBUTTON:
        case TOKEN_CHECKBOX:
        case TOKEN_TAB:
        case TOKEN_IMAGE:
        case TOKEN_COMBOBOX:
        case TOKEN_STATIC:
        case TOKEN_CONTAINER:
        case TOKEN_TABLE:
        case TOKEN_LABEL:
        case TOKEN_TEXTEDIT:
        case TOKEN_EXTENSION:
        case TOKEN_PANEL:
        {
            // This is a modern format component
            
            int[] tokenPath = { TOKEN_TEMPLATES, token };
            int[] framePath = { TOKEN_FRAME, token };
            
            if (tokenPath(tokenPath))
            {
                // The finished template is handed to the Skin, and every template-side field is
                // then cleared, except menuItemComponent, which the menuitem case manages.
                skin.addComponentTemplate(currentComponent);
                buttonComponent = null;
                tabComponent = null;
                textEditComponent = null;
                comboBoxComponent = null;
                tableComponent = null;
                toolIconComponent = null;
                checkBoxComponent = null;
                scrollBarComponent = null;
                sliderComponent = null;
                listComponent = null;
                treeComponent = null;
                splitterComponent = null;
                scrollPaneComponent = null;
                containerComponent = null;
                currentComponent = null;
            }
            
            if (tokenPath(framePath))
            {
                if (buildFrames == false)
                {
                    // Processing resumes once the skipped component ends
                    
                    processing = true;
                    // Processing resumes at the end of the skipped component. The break means no
                    // component is added to the frame template for it.
                    break;
                }
                
                // Every typed frame field is cleared together with currentFrameComponent, so paths
                // that use a typed field do not reach a component that is already stored.
                frameTemplate.addComponent(currentFrameComponent);
                frameButton = null;
                frameTab = null;
                frameImage = null;
                frameLabel = null;
                frameTextEdit = null;
                frameComboBox = null;
                frameTable = null;
                frameToolIcon = null;
                frameSplitter = null;
                frameCheckBox = null;
                frameExtension = null;
                framePanel = null;
                frameList = null;
                frameTree = null;
                frameScrollBar = null;
                frameSlider = null;
                frameScrollPane = null;
                frameContainer = null;
                currentFrameComponent = null;
            }
            
            break;
        }
       
        case TOKEN_FONT:
        {
            // The font is created even when none of the four paths below matches. The name, style
            // and size fields keep their values until the next font start resets them.
            Font font = FontMapper.getInstance().createFont(fontName, fontStyle, fontSize);
            
            // Possible owners: component template attributes, instance attributes, a menu item
            // accelerator, or a table title.
            if (tokenPath(new int[] { TOKEN_COMPONENT, TOKEN_ATTRIBUTES, TOKEN_FONT }))
            {
                currentComponent.getAttributes().setFont(font);
            }
            
            if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_FONT }))
            {
                currentFrameComponent.setFont(font);
            }
            
            if (tokenPath(new int[] { TOKEN_MENUITEM, TOKEN_ACCELERATOR, TOKEN_FONT }))
            {
                menuItemComponent.setAcceleratorFont(font);
            }
            
            if (tokenPath(new int[] { TOKEN_TABLE, TOKEN_TITLE, TOKEN_FONT }))
            {
                tableComponent.setTitleFont(font);
            }
            
            break;
        }

        // Runs wherever a stringtable element closes. The table is stored under the name from its
        // last locale child, or default, and string{key} text read afterwards is looked up through
        // skin.findStringTableEntry.
        case TOKEN_STRINGTABLE:
        {
            // Save the newly created string table
            
            skin.putStringTable(stringTableName, stringTable);
            stringTableName = null;
            stringTable = null;
            
            break;
        }

        case TOKEN_TRANSITION:
        {
            // Save the newly created frame transition
            
            if (tokenPath(new int[] { TOKEN_BUTTON, TOKEN_COMPONENT, TOKEN_TRANSITION }))
            {
                // Template-side owners reached through component paths. Button and toggle both use
                // buttonComponent, and toolicon and toggleicon both use toolIconComponent.
                buttonComponent.setTransition(currentTransition);
            }
            
            if (tokenPath(new int[] { TOKEN_TOGGLE, TOKEN_COMPONENT, TOKEN_TRANSITION }))
            {
                buttonComponent.setTransition(currentTransition);
            }
            
            if (tokenPath(new int[] { TOKEN_TOOLICON, TOKEN_COMPONENT, TOKEN_TRANSITION }))
            {
                toolIconComponent.setTransition(currentTransition);
            }
            
            if (tokenPath(new int[] { TOKEN_TOGGLEICON, TOKEN_COMPONENT, TOKEN_TRANSITION }))
            {
                toolIconComponent.setTransition(currentTransition);
            }
            
            if (tokenPath(new int[] { TOKEN_BUTTON, TOKEN_INSTANCE, TOKEN_TRANSITION }))
            {
                // Instance-side owners reached through instance paths use frameButton and
                // frameToolIcon instead of the template fields.
                frameButton.setTransition(currentTransition);
            }
            
            if (tokenPath(new int[] { TOKEN_TOGGLE, TOKEN_INSTANCE, TOKEN_TRANSITION }))
            {
                frameButton.setTransition(currentTransition);
            }
            
            if (tokenPath(new int[] { TOKEN_TOOLICON, TOKEN_INSTANCE, TOKEN_TRANSITION }))
            {
                frameToolIcon.setTransition(currentTransition);
            }
            
            if (tokenPath(new int[] { TOKEN_TOGGLEICON, TOKEN_INSTANCE, TOKEN_TRANSITION }))
            {
                frameToolIcon.setTransition(currentTransition);
            }
            
            // Cleared whether or not an owner matched, so a transition elsewhere is built and then
            // dropped.
            currentTransition = null;
            
            break;
        }

        case TOKEN_ITEM:
        {
            if (tokenPath(new int[] { TOKEN_COLLECTION, TOKEN_ITEM }))
            {
            	// Only items in a combobox collection are attached. The item is cleared under any
            	// collection, so items elsewhere are created and then discarded.
            	if (tokenPath(new int[] { TOKEN_COMBOBOX, TOKEN_COLLECTION, TOKEN_ITEM }))
            	{
            		frameComboBox.addFrameItem(frameItem);
            	}

            	frameItem = null;
            }
            
            break;
        }
        
        case TOKEN_ACTION:
            // Runs at every action end, with no path check. A trigger or perform child that never
            // appeared leaves its string null in the call.
            currentFrameComponent.addActions(actionTrigger, actionPerform);
            actionTrigger = null;
            actionPerform = null;
            break;

        case TOKEN_PROPERTY:
        {
            if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_PROPERTY }))
            {
                // A property directly in skin becomes a skin-wide property, one in an instance
                // goes to the open frame component, and the fields are cleared in both cases.
                skin.putProperty(propertyName, propertyValue);
            }
            
            if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_PROPERTY }))
            {
                currentFrameComponent.putProperty(propertyName, propertyValue);
            }
            
            propertyName = null;
            propertyValue = null;
            break;
        }

        case TOKEN_REGISTER:
        {
            // Runs at every register end with whatever children were read. archivePath identifies
            // the archive that declared the registration.
            skin.registerFrame(archivePath, registerPath, registerName, registerFrame);
            
            registerPath = null;
            registerName = null;
            registerFrame = null;
            
            break;
        }
        
        case TOKEN_SUBSKIN:
        {
            if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_HEADER, TOKEN_SUBSKIN }))
            {
                // Adds the subskin and clears the three fields, so a later subskin starts clean
                // even before its own start clears them again.
                skin.addSubskin(subskinId, subskinPath, subskinName);
                
                subskinId = null;
                subskinPath = null;
                subskinName = null;
            }
            
            break;
        }

        case TOKEN_BORDER:
        {
            // Register the newly created border template
            
            if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BORDER }))
            {
                // Registered only for templates/border. A border element elsewhere, such as
                // instance attributes text, does not reach this branch's object.
                skin.addFrameBorder(frameBorder);
                frameBorder = null;
            }
            
            
            break;
        }

        // Runs at any constant end. Because expandConstants resolves constant{tag} while text is
        // read, a constant must appear earlier in the document than any text that uses it.
        case TOKEN_CONSTANT:
        {
            // Store the constant
            
            skin.addConstant(constantTag, constantValue);
            constantTag = null;
            constantValue = null;
            
            break;
        }

        case TOKEN_MINIMUM:
        {
            // Store size setting
            
            if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_MINIMUM }))
            {
                currentFrameComponent.setMinimumSize(sizeLimit);
                // The break stops the component test once the instance path has matched. Only one
                // of the two paths can match in any case, since they differ in the first token.
                break;
            }
            
            if (tokenPath(new int[] { TOKEN_COMPONENT, TOKEN_ATTRIBUTES, TOKEN_MINIMUM }))
            {
                currentComponent.getAttributes().setMinimumSize(sizeLimit);
            }
            
            break;
        }

        case TOKEN_MAXIMUM:
        {
            // Store size setting
            
            if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_MAXIMUM }))
            {
                currentFrameComponent.setMaximumSize(sizeLimit);
                // Maximum mirrors minimum: the same sizeLimit object is assigned as a maximum
                // instead of a minimum.
                break;
            }
            
            if (tokenPath(new int[] { TOKEN_COMPONENT, TOKEN_ATTRIBUTES, TOKEN_MAXIMUM }))
            {
                currentComponent.getAttributes().setMaximumSize(sizeLimit);
            }
            
            break;
        }

        case TOKEN_MENUITEM:
        {
            int[] componentPath = { TOKEN_TEMPLATES, TOKEN_MENUITEM };
            int[] framePath = { TOKEN_MENUS, TOKEN_MENUITEM };
            
            if (tokenPath(componentPath))
            {
                skin.addComponentTemplate(currentComponent);
                menuItemComponent = null;
                currentComponent = null;
            }

            if (tokenPath(framePath))
            {
                // Menu instances are stored on the Skin directly and both of their fields cleared.
                // A menu item is never added to a frame template.
                skin.addMenuItem(frameMenuItem);
                frameMenuItem = null;
                currentFrameComponent = null;
            }

            break;
        }

        case TOKEN_CURSOR:
        {
            // Save the new cursor
            
            if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_CURSOR }))
            {
                // createCursor runs only after the hotspot, image and name children have been set,
                // so the cursor is built from complete data.
                currentCursor.createCursor();
                skin.addCursor(currentCursor);
                currentCursor = null;
            }
            
            break;
        }
        
        case TOKEN_REGION:
        {
            // Save the newly created drawing region
            
            if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_REGION }))
            {
                if (buildFrames == false)
                {
                    // Processing resumes once the skipped region ends
                    
                    processing = true;
                    // Processing resumes at the end of the skipped frame region, and the region is
                    // not given to the frame template.
                    break;
                }
                
                frameTemplate.setSkinRegion(currentRegion);
                currentRegion = null;
            }
            
            if (tokenPath(new int[] { TOKEN_COMPONENT, TOKEN_ATTRIBUTES, TOKEN_REGION }))
            {
                // A region in component attributes goes to the template attributes instead of the
                // frame template.
                currentComponent.getAttributes().setRegion(currentRegion);
                currentRegion = null;
            }
            
            break;
        }
        
        case TOKEN_ISLAND:
        {
            // Save the newly created drawing island
            
            if (tokenPath(new int[] { TOKEN_REGION, TOKEN_ISLAND }))
            {
                // The island is attached only once all of its points have been added.
                currentRegion.addIsland(currentIsland);
                currentIsland = null;
            }
            
            break;
        }
        
        case TOKEN_MOVETO:
        case TOKEN_LINETO:
        case TOKEN_ARCTO:
        case TOKEN_CIRCLETO:
        {
            // Save the newly created drawing point(s)
            
            if (tokenPath(new int[] { TOKEN_REGION, TOKEN_ISLAND, token }))
            {
                // Points are added in document order, which is the order the island receives them.
                currentIsland.addPoint(currentPoint);
                currentPoint = null;
            }
            
            break;
        }
        
        // Each fontmap end registers the entry its start created with the shared FontMapper
        // instance, with no path check.
        case TOKEN_FONTMAP:
        {
            // Register the font mapping adjustment
            
            FontMapper.getInstance().addFontMapping(fontMapperEntry);
            
            break;
        }
        
        }
    }
    
    // Expand constant or string table references...
    
    private String expandConstants(String value, String prefix, boolean constant)
    {
        // Two quick tests come before any work: the prefix word anywhere in the text, then the
        // prefix followed by a brace in the trimmed text. Failing either returns the original,
        // untrimmed value.
        if (value.indexOf(prefix) < 0)
        {
            // Quick check for constants or string table references
            
            return value;
        }
        
        String trimmed = Utility.trimWhiteSpace(value);
        
        if (trimmed.indexOf(prefix + "{") < 0)
        {
            // Quick check for constants or string table references
            
            return value;
        }
        
        // From here the working copy is trimmed, so surrounding whitespace is lost only when a
        // reference is actually present.
        value = trimmed;
        
        for (;;)
        {
            // Each pass replaces the first reference still in the text and rescans from the start.
            // A substituted value that itself contains a reference with the same prefix is
            // expanded in its turn.
            int start = value.indexOf(prefix + "{");
        
            if (start < 0)
            {
                // No constants remain...
                
                return value;
            }
            
            // end is the first closing brace at or after start, turned back into a position in the
            // whole string. With no brace, indexOf returns -1 and end becomes start - 1.
            int end = value.substring(start).indexOf("}") + start;
            
            // The key starts at start + prefix.length() + 1, so end at or before that means an
            // empty key or no closing brace. For constant{} end equals start + 9, and the value is
            // returned with the reference still in it.
            if (end <= (start + prefix.length() + 1))
            {
                // Handle syntax error...
                
                return value;
            }
            
            if (constant)
            {
                // Worked example: for constant{w}px, start is 0, the key runs from index 9 to 10
                // and is w, and the new value is findConstant(w) followed by px.
                value = value.substring(0, start) + skin.findConstant(value.substring(start + prefix.length() + 1, end)) + value.substring(end + 1);
            }
            else
            {
                // Same splice for string{key}, with the replacement taken from the Skin's string
                // tables.
                value = value.substring(0, start) + skin.findStringTableEntry(value.substring(start + prefix.length() + 1, end)) + value.substring(end + 1);
            }
        }
    }

    
    // Store string table entry...
    
    private void putStringTableEntry(String entry)
    {
        // Splits at the first equals sign. ok=Accept maps ok to Accept, and a=b=c maps a to b=c.
        // Text with no key, such as =x, or with no equals sign at all, is ignored.
        int equals = entry.indexOf("=");
        
        if (equals > 0)
        {
            // A repeated key replaces the earlier entry in the Hashtable.
            stringTable.put(entry.substring(0, equals), entry.substring(equals + 1));
        }
    }
    
    // Load and store a sound effect...
    
    private void loadSoundEffect(String entry)
    {
        try
        {
            // Uses the same name=resource form as string entries. The resource goes through
            // findResource and loadBytes, so linked jars are searched as well.
            int equals = entry.indexOf("=");
            
            if (equals > 0)
            {
                String name = entry.substring(0, equals);
                String resource = entry.substring(equals + 1);

                byte[] buffer = loadBytes(archivePath, resourceLoader, findResource(resource)); 
                
                // A missing sound is skipped without a message, unlike a missing image. Exceptions
                // are printed and do not stop the parse.
                if (buffer != null)
                {
                	SoundEffects.put(name, buffer);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    // Load and store an image reference
    
    private void loadImageEntry(String entry)
    {
        try
        {
            int equals = entry.indexOf("=");
            
            if (equals > 0)
            {
                String name = entry.substring(0, equals);
                String resource = entry.substring(equals + 1);
                byte[] buffer = null;
                
                // The word none stores a zero-length array, so the name exists in the table but
                // holds no data.
                if (resource.equals("none"))
                {
                    // "none" stores an empty image entry
                    
                    Skin.addImageData(name, new byte[0]);
                }
                else
                {
                    buffer = loadBytes(archivePath, resourceLoader, findResource(resource)); 
                    
                    if (buffer != null)
                    {
                        // Skin.addImageData is static, so the table is shared by every skin. These
                        // names are what image{name} references reach through findResource and
                        // readBytes.
                        Skin.addImageData(name, buffer);
                    }
                    else
                    {
                        // The missing-image message is suppressed while the Skin reports that a
                        // subskin is loading.
                        if (!skin.isLoadingSubskin())
                        {
                        	System.err.println("No image for image table entry: " + entry + "\n" +
                        	                   "\t jar: " + archivePath);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    // Add a jar resource
    
    private void addJarResource(String[] jarPack)
    {
        // First check to see if we already have this, if so
        // exit...
        
        Object[] resources = jarResources.toArray();
        
        for (int i = 0; i < resources.length; i++)
        {
            String[] jarResource = (String[])resources[i];
            
            // A duplicate needs a jar name that matches without regard to case and a prefix that
            // matches exactly. The same jar linked from two different bases is therefore recorded
            // twice.
            if (jarResource[0].equalsIgnoreCase(jarPack[0]) && jarResource[1].equals(jarPack[1]))
            {
                // Already have this definition
                
                return;
            }
        }
        
        // Appended to the static list. Nothing in this class removes entries, so later loadBytes
        // calls from any parser search them.
        jarResources.add(jarPack);
    }
    
    // Method that expands %SUBSKIN% references to values set as the
    // active subskin...
    
    private String expandSubskinRefs(String text)
    {
        if (text.indexOf(SUBSKIN_TAG) >= 0)
        {
            String activePath = skin.getActivePath();
            // Worked example: with an active path of blue, %SUBSKIN_PATH%/bg.png becomes
            // subskins/blue/bg.png, and then %SUBSKIN%.png would become blue.png.
            text = Toolbox.replaceAll(text, SUBSKIN_PATH_TOKEN, SUBSKIN_DIR_PREFIX + activePath);
            text = Toolbox.replaceAll(text, SUBSKIN_TOKEN, activePath);
        }
        
        return text;
    }
    
    // Receive characters that occur within an element.

    @Override
    public void characters(String text) throws SAXException
    {
        // All text is dropped while processing is false: outside the header in partial loads,
        // outside frames in subskin loads, and inside skipped frame components or regions.
        if (processing == false)
        {
            return;
        }
       
        // Expansion order: subskin tokens, then constant{...}, then string{...}. A constant's
        // value may contain string references, which the second call expands, but a string entry
        // that holds constant{...} is left as written.
        text = expandConstants(expandSubskinRefs(text), "constant", true);
        text = expandConstants(text, "string", false);
        
        // The if chain stops at the first path that matches. A new branch placed earlier whose
        // path also fits an existing element would take that element's text.
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_SUBSKIN }))
        {
            String base = (baseDir == null) ? skin.getResourcePath() : baseDir;
            // A subskin directly in skin is handed to a SkinUpdateParser at once, with the text
            // joined to baseDir or, when baseDir is null, to the skin resource path.
            new SkinUpdateParser(skin, archivePath, base + "/" + text).load();
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_EXTERNAL }))
        {
            // An external directly in skin parses another document right away, before this parser
            // continues. It uses the same Skin and the same three flags, so its frames, templates
            // and constants land in the same place.
            String base = (baseDir == null) ? skin.getResourcePath() : baseDir;
            
        	if (resourceLoader != null)
        	{
        		// In loader mode the text is the resource name and baseDir is passed on unchanged.
        		new SkinParser(skin, resourceLoader, text, baseDir, partialLoad, buildFrames, subskinLoad);
        	}
        	else
        	{
            	// Without a loader, the text is joined to the base and the nested parser gets no
            	// baseDir, so its relative hrefs resolve against the skin resource path rather
            	// than this parser's base.
            	new SkinParser(skin, archivePath, base + "/" + text, null, 
        	                    partialLoad, buildFrames, subskinLoad);
        	}
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_LINK }))
        {
            // Push the linked jar onto the jar list
            
            addJarResource(new String[] { text, findResource("")});
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_LINK, TOKEN_RESOURCE }))
        {
            // Push the linked jar onto the jar list
            
            addJarResource(new String[] { text, findResource("")});
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_LINK, TOKEN_EXTERNAL, TOKEN_JAR }))
        {
            // Remember the jar in which to look for other resources/templates
        	
        	localIncludeJar = text.trim();
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_LINK, TOKEN_EXTERNAL, TOKEN_PACKAGE }))
        {
            // Remember the package in which to look for other resources/templates
        	
        	localIncludeDir = text.trim();
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_LANGUAGE }))
        {
            // Require the specified language table
            
            skin.loadLanguageFile(text, this);
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_REGISTER, TOKEN_FRAME }))
        {
            // A frame name to be associated with the registered subskin
            
            registerFrame = text;
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_REGISTER, TOKEN_NAME }))
        {
            // A subskin name for tracking
            
            registerName = text;
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_REGISTER, TOKEN_PATH }))
        {
            // A relative path to the subskin
            
            registerPath = text;
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_HEADER, TOKEN_SUBSKIN, TOKEN_NAME }))
        {
            // A subskin name for tracking
            
            subskinName = text;
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_HEADER, TOKEN_SUBSKIN, TOKEN_PATH }))
        {
            // A relative path to the subskin
            
            subskinPath = text;
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_HEADER, TOKEN_SUBSKIN, TOKEN_ID }))
        {
            // The subskin id
            
            subskinId = text;
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_CONSTANT, TOKEN_TAG }))
        {
            // Load the constant definition tag
            
            constantTag = text;
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_CONSTANT, TOKEN_VALUE }))
        {
            // Load the constant value
            
            constantValue = text;
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_STRINGTABLE, TOKEN_LOCALE }))
        {
            // Load the string table locale
            
            stringTableName = text;
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_STRINGTABLE, TOKEN_ENTRY }))
        {
            // Load the individual string entry. The form is name=string.
            
            putStringTableEntry(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_SOUNDTABLE, TOKEN_SOUND }))
        {
            // Import the defined sound file
            
            loadSoundEffect(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_IMAGETABLE, TOKEN_IMAGE }))
        {
            // Import the defined image file
            
            loadImageEntry(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_HEADER, TOKEN_NAME }))
        {
            // The skin name
            
            skin.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_HEADER, TOKEN_VERSION }))
        {
            // The skin version
            
            skin.setVersion(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_HEADER, TOKEN_PREVIEW }))
        {
            // The preview image
            
            skin.setPreviewImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_HEADER, TOKEN_ICON }))
        {
            // The skin icon image
            
            skin.setIcon(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_HEADER, TOKEN_AUTHOR }))
        {
            // The skin author
            
            skin.setAuthor(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_HEADER, TOKEN_DESCRIPTION }))
        {
            // The skin description
            
            skin.setDescription(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_HEADER, TOKEN_RESOURCE }))
        {
            // Load skin-wide default resource path
            
            skin.setResourcePath(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_HEADER, TOKEN_COLOR, TOKEN_FOCUS }))
        {
            // The global skin focus color
            
            skin.setFocusColor(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_HEADER, TOKEN_COLOR, TOKEN_LINK, TOKEN_NORMAL }))
        {
            // Globally loaded hyperlink colors
            
            Skin.setHyperlinkColor(Skin.HYPER_NORMAL, parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_HEADER, TOKEN_COLOR, TOKEN_LINK, TOKEN_ROLLOVER }))
        {
            // Globally loaded hyperlink colors
            
            Skin.setHyperlinkColor(Skin.HYPER_ROLLOVER, parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_HEADER, TOKEN_COLOR, TOKEN_LINK, TOKEN_PUSHED }))
        {
            // Globally loaded hyperlink colors
            
            Skin.setHyperlinkColor(Skin.HYPER_PUSHED, parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_HEADER, TOKEN_LIMITS, TOKEN_BUTTON, TOKEN_WIDTH }))
        {
            // Specify the minimum default button width
            
            InstanceButton.setMinimumButtonWidth(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_COMPONENTS, TOKEN_TEMPLATES, TOKEN_BORDER, TOKEN_NAME }))
        {
            // Load the name of the theme border...
            
            frameBorder.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_COMPONENTS, TOKEN_TEMPLATES, TOKEN_BORDER, TOKEN_IMAGE }))
        {
            // Load border image
            
            frameBorder.setImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BORDER, TOKEN_CLIP, TOKEN_LEFT }))
        {
            // Under a border template, clip values go to setDrawClip while the insets branches
            // below use setEdgeClip. Component templates such as button and combobox send their
            // clip values to setEdgeClip instead.
            frameBorder.setDrawClip(SkinBorder.EDGE_LEFT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BORDER, TOKEN_CLIP, TOKEN_TOP }))
        {
            frameBorder.setDrawClip(SkinBorder.EDGE_TOP, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BORDER, TOKEN_CLIP, TOKEN_RIGHT }))
        {
            // Integer.parseInt on the trimmed text throws NumberFormatException for anything but a
            // whole number. Nothing in characters catches it, so it escapes the callback, and the
            // path constructor lets it through unchanged.
            frameBorder.setDrawClip(SkinBorder.EDGE_RIGHT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BORDER, TOKEN_CLIP, TOKEN_BOTTOM }))
        {
            frameBorder.setDrawClip(SkinBorder.EDGE_BOTTOM, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BORDER, TOKEN_INSETS, TOKEN_LEFT }))
        {
            // Insets use the same SkinBorder edge constants, so a border's drawing clip and its
            // edge insets are set separately for each side.
            frameBorder.setEdgeClip(SkinBorder.EDGE_LEFT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BORDER, TOKEN_INSETS, TOKEN_TOP }))
        {
            frameBorder.setEdgeClip(SkinBorder.EDGE_TOP, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BORDER, TOKEN_INSETS, TOKEN_RIGHT }))
        {
            frameBorder.setEdgeClip(SkinBorder.EDGE_RIGHT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BORDER, TOKEN_INSETS, TOKEN_BOTTOM }))
        {
            frameBorder.setEdgeClip(SkinBorder.EDGE_BOTTOM, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TRANSITION, TOKEN_FRAMES }))
        {
            // Load the number of transition frames
            currentTransition.setFrames(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TRANSITION, TOKEN_TIME }))
        {
            // Load the transition time period for the time based animation
            currentTransition.setTime(Long.parseLong(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TRANSITION, TOKEN_TEXT }))
        {
            // Load the transition text animation state
            currentTransition.setTextAnimate(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FONTMAP, TOKEN_COUNTRY }))
        {
            // Load the font adjustment country parameter
            
            fontMapperEntry.setCountry(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_FONTMAP, TOKEN_LANGUAGE }))
        {
            // Load the font adjustment language parameter
            
            fontMapperEntry.setLanguage(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_FONTMAP, TOKEN_OS }))
        {
            // Load the font adjustment operating system parameter
            
            fontMapperEntry.setOS(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_FONTMAP, TOKEN_FROM }))
        {
            // Load the font adjustment source font family
            
            fontMapperEntry.setFontFrom(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_FONTMAP, TOKEN_TO }))
        {
            // Load the font adjustment destination font family
            
            fontMapperEntry.setFontTo(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_FONT, TOKEN_NAME }))
        {
            // Load the font family
            
            fontName = text;
        }
        else
        if (tokenPath(new int[] { TOKEN_FONT, TOKEN_STYLE }))
        {
            // Load the font style
            
            fontStyle = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_FONT, TOKEN_SIZE }))
        {
            // Load the font point size
            
            fontSize = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_COMPONENT, TOKEN_ATTRIBUTES, TOKEN_FOREGROUND }))
        {
            // Load the foreground color for the template...
            
            currentComponent.getAttributes().setForeground(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_COMPONENT, TOKEN_ATTRIBUTES, TOKEN_ALTERNATE }))
        {
            // The alternate color sits beside foreground, background and disabled in the template
            // attributes and is parsed the same way.
            currentComponent.getAttributes().setAlternate(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_COMPONENT, TOKEN_ATTRIBUTES, TOKEN_MINIMUM, TOKEN_WIDTH }))
        {
            // sizeLimit exists here because startElement created it when the enclosing minimum
            // started under component attributes.
            sizeLimit.width = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_COMPONENT, TOKEN_ATTRIBUTES, TOKEN_MINIMUM, TOKEN_HEIGHT }))
        {
            sizeLimit.height = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_COMPONENT, TOKEN_ATTRIBUTES, TOKEN_MAXIMUM, TOKEN_WIDTH }))
        {
            // Minimum and maximum share one sizeLimit object. Only the end of the enclosing
            // element decides which limit it becomes, and the next start replaces it.
            sizeLimit.width = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_COMPONENT, TOKEN_ATTRIBUTES, TOKEN_MAXIMUM, TOKEN_HEIGHT }))
        {
            sizeLimit.height = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_COMPONENT, TOKEN_ATTRIBUTES, TOKEN_BACKGROUND }))
        {
            // Load the background color for the template...
            
            currentComponent.getAttributes().setBackground(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_COMPONENT, TOKEN_ATTRIBUTES, TOKEN_DISABLED }))
        {
            // Load the disabled color for the template...
            
            currentComponent.getAttributes().setDisabledColor(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_COMPONENT, TOKEN_ATTRIBUTES, TOKEN_OPAQUE }))
        {
            // Load the opaque flag for the template...
            
            currentComponent.getAttributes().setOpaque(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_COMPONENT, TOKEN_ATTRIBUTES, TOKEN_BORDER }))
        {
            // Load the border template for the component
            
            currentComponent.getAttributes().setBorder(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_COMPONENT, TOKEN_ATTRIBUTES, TOKEN_MARGINS, TOKEN_LEFT }))
        {
            // Load the margin insets for the component
            
            currentComponent.getAttributes().getMargins().left = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_COMPONENT, TOKEN_ATTRIBUTES, TOKEN_MARGINS, TOKEN_TOP }))
        {
            // Load the margin insets for the component
            
            currentComponent.getAttributes().getMargins().top = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_COMPONENT, TOKEN_ATTRIBUTES, TOKEN_MARGINS, TOKEN_RIGHT }))
        {
            // Load the margin insets for the component
            
            currentComponent.getAttributes().getMargins().right = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_COMPONENT, TOKEN_ATTRIBUTES, TOKEN_MARGINS, TOKEN_BOTTOM }))
        {
            // Load the margin insets for the component
            
            currentComponent.getAttributes().getMargins().bottom = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_STATIC, TOKEN_NAME }))
        {
            // Load the template name
            
            currentComponent.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLPANE, TOKEN_NAME }))
        {
            // Load the template name
            
            currentComponent.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLPANE, TOKEN_VERTICAL, TOKEN_SCROLLBAR }))
        {
            // The scroll pane's vertical and horizontal scrollbar settings name other templates as
            // text, while policy, width and height are parsed as integers.
            scrollPaneComponent.setVertical(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLPANE, TOKEN_VERTICAL, TOKEN_POLICY }))
        {
            scrollPaneComponent.setVerticalPolicy(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLPANE, TOKEN_VERTICAL, TOKEN_WIDTH }))
        {
            scrollPaneComponent.setVerticalWidth(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLPANE, TOKEN_HORIZONTAL, TOKEN_SCROLLBAR }))
        {
        	// The horizontal scrollbar name is stored as text, like the vertical one, and is not
        	// resolved to a template here.
        	scrollPaneComponent.setHorizontal(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLPANE, TOKEN_HORIZONTAL, TOKEN_POLICY }))
        {
            scrollPaneComponent.setHorizontalPolicy(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLPANE, TOKEN_HORIZONTAL, TOKEN_HEIGHT }))
        {
            scrollPaneComponent.setHorizontalHeight(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLBAR, TOKEN_NAME }))
        {
            // Load the template name
            
            currentComponent.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLBAR, TOKEN_UP }))
        {
            // Load the template for the up button
            
            scrollBarComponent.setUp(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLBAR, TOKEN_DOWN }))
        {
            // Load the template for the down button
            
            scrollBarComponent.setDown(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLBAR, TOKEN_LEFT }))
        {
            // Load the template for the left button
            
            scrollBarComponent.setLeft(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLBAR, TOKEN_RIGHT }))
        {
            // Load the template for the right button
            
            scrollBarComponent.setRight(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLBAR, TOKEN_VERTICAL, TOKEN_THUMB }))
        {
            // Load the template for the vertical thumb
            
            scrollBarComponent.setVerticalThumb(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLBAR, TOKEN_HORIZONTAL, TOKEN_THUMB }))
        {
            // Load the template for the horizontal thumb
            
            scrollBarComponent.setHorizontalThumb(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLBAR, TOKEN_VERTICAL, TOKEN_TRACK, TOKEN_NAME }))
        {
            // Load the image for the vertical track
            
            scrollBarComponent.setVerticalImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLBAR, TOKEN_VERTICAL, TOKEN_TRACK, TOKEN_FRAMES }))
        {
            // Load the frame count for the vertical track
            
            scrollBarComponent.setVerticalFrames(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLBAR, TOKEN_VERTICAL, TOKEN_TRACK, TOKEN_DELAY }))
        {
            // Load the frame delay for the vertical track
            
            scrollBarComponent.setVerticalDelay(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLBAR, TOKEN_VERTICAL, TOKEN_TRACK, TOKEN_CLIP, TOKEN_LEFT }))
        {
            // Edge clips for the scrollbar's vertical track image. The horizontal track and both
            // slider tracks repeat this pattern with their own setters.
            scrollBarComponent.setVerticalEdgeClip(SkinBorder.EDGE_LEFT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLBAR, TOKEN_VERTICAL, TOKEN_TRACK, TOKEN_CLIP, TOKEN_TOP }))
        {
            scrollBarComponent.setVerticalEdgeClip(SkinBorder.EDGE_TOP, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLBAR, TOKEN_VERTICAL, TOKEN_TRACK, TOKEN_CLIP, TOKEN_RIGHT }))
        {
            scrollBarComponent.setVerticalEdgeClip(SkinBorder.EDGE_RIGHT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLBAR, TOKEN_VERTICAL, TOKEN_TRACK, TOKEN_CLIP, TOKEN_BOTTOM }))
        {
            scrollBarComponent.setVerticalEdgeClip(SkinBorder.EDGE_BOTTOM, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLBAR, TOKEN_HORIZONTAL, TOKEN_TRACK, TOKEN_NAME }))
        {
            // Load the image for the horizontal track
            
            scrollBarComponent.setHorizontalImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLBAR, TOKEN_HORIZONTAL, TOKEN_TRACK, TOKEN_FRAMES }))
        {
            // Load the frame count for the horizontal track
            
            scrollBarComponent.setHorizontalFrames(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLBAR, TOKEN_HORIZONTAL, TOKEN_TRACK, TOKEN_DELAY }))
        {
            // Load the frame delay for the horizontal track
            
            scrollBarComponent.setHorizontalDelay(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLBAR, TOKEN_HORIZONTAL, TOKEN_TRACK, TOKEN_CLIP, TOKEN_LEFT }))
        {
            // Horizontal track clips go to the scrollbar's horizontal setter, so the two tracks
            // keep separate clip values.
            scrollBarComponent.setHorizontalEdgeClip(SkinBorder.EDGE_LEFT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLBAR, TOKEN_HORIZONTAL, TOKEN_TRACK, TOKEN_CLIP, TOKEN_TOP }))
        {
            scrollBarComponent.setHorizontalEdgeClip(SkinBorder.EDGE_TOP, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLBAR, TOKEN_HORIZONTAL, TOKEN_TRACK, TOKEN_CLIP, TOKEN_RIGHT }))
        {
            scrollBarComponent.setHorizontalEdgeClip(SkinBorder.EDGE_RIGHT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SCROLLBAR, TOKEN_HORIZONTAL, TOKEN_TRACK, TOKEN_CLIP, TOKEN_BOTTOM }))
        {
            scrollBarComponent.setHorizontalEdgeClip(SkinBorder.EDGE_BOTTOM, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SLIDER, TOKEN_NAME }))
        {
            // Load the template name
            
            currentComponent.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SLIDER, TOKEN_OVERHANG }))
        {
            // Load the amount of thumb overhang of the edges of the slider
            
            sliderComponent.setOverhang(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SLIDER, TOKEN_VERTICAL, TOKEN_THUMB }))
        {
            // Load the name of the Slider's Vertical Thumb
            
            sliderComponent.setVerticalThumb(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SLIDER, TOKEN_HORIZONTAL, TOKEN_THUMB }))
        {
            // Load the name of the Slider's Horizontal Thumb
            
            sliderComponent.setHorizontalThumb(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SLIDER, TOKEN_VERTICAL, TOKEN_TRACK, TOKEN_NAME }))
        {
            // Load the vertical Slider's Track image
            
            sliderComponent.setVerticalImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SLIDER, TOKEN_VERTICAL, TOKEN_TRACK, TOKEN_SELECTION }))
        {
            // Load the vertical Slider's track selection image
            sliderComponent.setVerticalSelection(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SLIDER, TOKEN_VERTICAL, TOKEN_TRACK, TOKEN_FRAMES }))
        {
            // Load the frame count for the vertical track
            
            sliderComponent.setVerticalFrames(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SLIDER, TOKEN_VERTICAL, TOKEN_TRACK, TOKEN_DELAY }))
        {
            // Load the frame delay for the slider's Vertical Track
            
            sliderComponent.setVerticalDelay(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SLIDER, TOKEN_VERTICAL, TOKEN_TRACK, TOKEN_CLIP, TOKEN_LEFT }))
        {
            // Slider tracks take the same clip settings as scrollbar tracks. They also have
            // separate selection images, loaded in the branches above.
            sliderComponent.setVerticalEdgeClip(SkinBorder.EDGE_LEFT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SLIDER, TOKEN_VERTICAL, TOKEN_TRACK, TOKEN_CLIP, TOKEN_TOP }))
        {
            sliderComponent.setVerticalEdgeClip(SkinBorder.EDGE_TOP, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SLIDER, TOKEN_VERTICAL, TOKEN_TRACK, TOKEN_CLIP, TOKEN_RIGHT }))
        {
            sliderComponent.setVerticalEdgeClip(SkinBorder.EDGE_RIGHT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SLIDER, TOKEN_VERTICAL, TOKEN_TRACK, TOKEN_CLIP, TOKEN_BOTTOM }))
        {
            sliderComponent.setVerticalEdgeClip(SkinBorder.EDGE_BOTTOM, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SLIDER, TOKEN_HORIZONTAL, TOKEN_TRACK, TOKEN_NAME }))
        {
            // Load the slider Horizontal Track image
            
            sliderComponent.setHorizontalImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SLIDER, TOKEN_HORIZONTAL, TOKEN_TRACK, TOKEN_SELECTION }))
        {
            // Load the slider Horizontal Track Selection
            
            sliderComponent.setHorizontalSelection(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SLIDER, TOKEN_HORIZONTAL, TOKEN_TRACK, TOKEN_FRAMES }))
        {
            // Load the frame count for the horizontal track
            
            sliderComponent.setHorizontalFrames(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SLIDER, TOKEN_HORIZONTAL, TOKEN_TRACK, TOKEN_DELAY }))
        {
            // Load the frame delay for the horizontal track
            
            sliderComponent.setHorizontalDelay(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SLIDER, TOKEN_HORIZONTAL, TOKEN_TRACK, TOKEN_CLIP, TOKEN_LEFT }))
        {
            // The horizontal slider track's clips, kept separate from its vertical clips.
            sliderComponent.setHorizontalEdgeClip(SkinBorder.EDGE_LEFT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SLIDER, TOKEN_HORIZONTAL, TOKEN_TRACK, TOKEN_CLIP, TOKEN_TOP }))
        {
            sliderComponent.setHorizontalEdgeClip(SkinBorder.EDGE_TOP, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SLIDER, TOKEN_HORIZONTAL, TOKEN_TRACK, TOKEN_CLIP, TOKEN_RIGHT }))
        {
            sliderComponent.setHorizontalEdgeClip(SkinBorder.EDGE_RIGHT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SLIDER, TOKEN_HORIZONTAL, TOKEN_TRACK, TOKEN_CLIP, TOKEN_BOTTOM }))
        {
            sliderComponent.setHorizontalEdgeClip(SkinBorder.EDGE_BOTTOM, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SPLITTER, TOKEN_NAME }))
        {
            // Load the template name
            
            currentComponent.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SPLITTER, TOKEN_CENTER }))
        {
            // The center child of a splitter template is read as a boolean and passed to
            // setVerticalTileSet.
            splitterComponent.setVerticalTileSet(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SPLITTER, TOKEN_UP }))
        {
            // Load the template for the up button
            
            splitterComponent.setUp(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SPLITTER, TOKEN_DOWN }))
        {
            // Load the template for the down button
            
            splitterComponent.setDown(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SPLITTER, TOKEN_LEFT }))
        {
            // Load the template for the left button
            
            splitterComponent.setLeft(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SPLITTER, TOKEN_RIGHT }))
        {
            // Load the template for the right button
            
            splitterComponent.setRight(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SPLITTER, TOKEN_VERTICAL, TOKEN_IMAGE, TOKEN_NAME }))
        {
            // Load the image for the vertical track
            
            splitterComponent.setVerticalImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SPLITTER, TOKEN_VERTICAL, TOKEN_IMAGE, TOKEN_TILED }))
        {
            // Load the tiling flag for the vertical track
            
            splitterComponent.setVerticalTile(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SPLITTER, TOKEN_VERTICAL, TOKEN_IMAGE, TOKEN_FRAMES }))
        {
            // Load the frame count for the vertical track
            
            splitterComponent.setVerticalFrames(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SPLITTER, TOKEN_VERTICAL, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_NORMAL }))
        {
            // Load the normal image index for the vertical track
            
            splitterComponent.setVerticalImageIndex(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SPLITTER, TOKEN_VERTICAL, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_ROLLOVER }))
        {
            // Load the rollover image index for the vertical track
            
            splitterComponent.setVerticalImageIndex(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SPLITTER, TOKEN_VERTICAL, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_PUSHED }))
        {
            // Load the pushed image index for the vertical track
            
            splitterComponent.setVerticalImageIndex(2, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SPLITTER, TOKEN_VERTICAL, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_DISABLED }))
        {
            // Load the disabled image index for the vertical track
            
            splitterComponent.setVerticalImageIndex(3, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SPLITTER, TOKEN_HORIZONTAL, TOKEN_IMAGE, TOKEN_NAME }))
        {
            // Load the image for the horizontal track
            
            splitterComponent.setHorizontalImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SPLITTER, TOKEN_HORIZONTAL, TOKEN_IMAGE, TOKEN_TILED }))
        {
            // Load the tiling flag for the horizontal track
            
            splitterComponent.setHorizontalTile(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SPLITTER, TOKEN_HORIZONTAL, TOKEN_IMAGE, TOKEN_FRAMES }))
        {
            // Load the frame count for the horizontal track
            
            splitterComponent.setHorizontalFrames(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SPLITTER, TOKEN_HORIZONTAL, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_NORMAL }))
        {
            // Load the normal image index for the horizontal track
            
            splitterComponent.setHorizontalImageIndex(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SPLITTER, TOKEN_HORIZONTAL, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_ROLLOVER }))
        {
            // Load the rollover image index for the horizontal track
            
            splitterComponent.setHorizontalImageIndex(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SPLITTER, TOKEN_HORIZONTAL, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_PUSHED }))
        {
            // Load the pushed image index for the horizontal track
            
            splitterComponent.setHorizontalImageIndex(2, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_SPLITTER, TOKEN_HORIZONTAL, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_DISABLED }))
        {
            // Load the disabled image index for the horizontal track
            
            splitterComponent.setHorizontalImageIndex(3, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_NAME }))
        {
            // Load the template name
            
            currentComponent.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_TEXT, TOKEN_OPAQUE }))
        {
            // Load the opaque flag for the comboBox text
            
            comboBoxComponent.setTextOpaque(parseBoolean(text));
        }
		else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_BUTTON }))
        {
            // Load the button component template
            
            comboBoxComponent.setButton(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_EDITOR, TOKEN_BORDER }))
        {
            // Load the border template identifier...
            
            comboBoxComponent.setEditBorder(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_MARGINS, TOKEN_LEFT }))
        {
            // Load the left margin inset..
            
            comboBoxComponent.getMargins().left = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_MARGINS, TOKEN_TOP }))
        {
            // Load the top margin inset..
            
            comboBoxComponent.getMargins().top = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_MARGINS, TOKEN_RIGHT }))
        {
            // Load the right margin inset..
            
            comboBoxComponent.getMargins().right = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_MARGINS, TOKEN_BOTTOM }))
        {
            // Load the bottom margin inset..
            
            comboBoxComponent.getMargins().bottom = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_DROPDOWN, TOKEN_MARGINS, TOKEN_LEFT }))
        {
            // Load the left margin inset..
            
            comboBoxComponent.getDropMargins().left = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_DROPDOWN, TOKEN_MARGINS, TOKEN_TOP }))
        {
            // Load the top margin inset..
            
            comboBoxComponent.getDropMargins().top = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_DROPDOWN, TOKEN_MARGINS, TOKEN_RIGHT }))
        {
            // Load the right margin inset..
            
            comboBoxComponent.getDropMargins().right = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_DROPDOWN, TOKEN_MARGINS, TOKEN_BOTTOM }))
        {
            // Load the bottom margin inset..
            
            comboBoxComponent.getDropMargins().bottom = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_SELECTION, TOKEN_FOREGROUND }))
        {
            // Load the select foreground color 
            
            comboBoxComponent.setSelectForeground(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_SELECTION, TOKEN_BACKGROUND }))
        {
            // Load the select background color 
            
            comboBoxComponent.setSelectBackground(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_IMAGE, TOKEN_NAME }))
        {
            // Load the background image for the template
            
            comboBoxComponent.loadBaseImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_IMAGE, TOKEN_FIT }))
        {
            // Load the stretch flag for the component template
            
            comboBoxComponent.setButtonStretched(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_IMAGE, TOKEN_FRAMES }))
        {
            // Load the frame count for the background image
            
            comboBoxComponent.setBaseImageCount(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_NORMAL }))
        {
            // Load the normal image index
            
            comboBoxComponent.setImageIndex(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_ROLLOVER }))
        {
            // Load the rollover image index
            
            comboBoxComponent.setImageIndex(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_PUSHED }))
        {
            // Load the pushed image index
            
            comboBoxComponent.setImageIndex(2, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_DISABLED }))
        {
            // Load the disabled image index
            
            comboBoxComponent.setImageIndex(3, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_LEFT }))
        {
            // Clip edges for the combobox background image loaded under image/name.
            comboBoxComponent.setEdgeClip(SkinBorder.EDGE_LEFT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_TOP }))
        {
            comboBoxComponent.setEdgeClip(SkinBorder.EDGE_TOP, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_RIGHT }))
        {
            comboBoxComponent.setEdgeClip(SkinBorder.EDGE_RIGHT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_COMBOBOX, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_BOTTOM }))
        {
            comboBoxComponent.setEdgeClip(SkinBorder.EDGE_BOTTOM, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TEXTEDIT, TOKEN_NAME }))
        {
            // Load the template name
            
            currentComponent.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TEXTEDIT, TOKEN_SELECTION, TOKEN_FOREGROUND }))
        {
            // Load the select foreground color 
            
            textEditComponent.setSelectForeground(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TEXTEDIT, TOKEN_SELECTION, TOKEN_BACKGROUND }))
        {
            // Load the select background color 
            
            textEditComponent.setSelectBackground(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TEXTEDIT, TOKEN_DISABLED, TOKEN_BACKGROUND }))
        {
            // Load the disabled background color 
            
            textEditComponent.setDisabledBackground(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_LIST, TOKEN_NAME }))
        {
            // Load the template name
            
            currentComponent.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_LIST, TOKEN_SELECTION, TOKEN_FOREGROUND }))
        {
            // Load the select foreground color 
            
            listComponent.setSelectForeground(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_LIST, TOKEN_SELECTION, TOKEN_BACKGROUND }))
        {
            // Load the select background color 
            
            listComponent.setSelectBackground(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TREE, TOKEN_NAME }))
        {
            // Load the template name
            
            currentComponent.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TREE, TOKEN_LINESTYLE }))
        {
            // Load the tree line style
            
            treeComponent.setLabel(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TREE, TOKEN_EXPAND }))
        {
            // Load the image for the expand clicker
            
            treeComponent.setExpandImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TREE, TOKEN_COLLAPSE }))
        {
            // Load the image for the collapse clicker
            
            treeComponent.setCollapseImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TREE, TOKEN_FOLDER, TOKEN_OPEN }))
        {
            // Load the image for the open folder
            
            treeComponent.setFolderOpenImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TREE, TOKEN_FOLDER, TOKEN_CLOSE }))
        {
            // Load the image for the closed folder
            
            treeComponent.setFolderClosedImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TREE, TOKEN_SELECTION, TOKEN_FOREGROUND }))
        {
            // Load the select foreground color 
            
            treeComponent.setSelectForeground(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TREE, TOKEN_SELECTION, TOKEN_BACKGROUND }))
        {
            // Load the select background color 
            
            treeComponent.setSelectBackground(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TABLE, TOKEN_NAME }))
        {
            // Load the template name
            
            currentComponent.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TABLE, TOKEN_SELECTION, TOKEN_FOREGROUND }))
        {
            // Load the select foreground color 
            
            tableComponent.setSelectForeground(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TABLE, TOKEN_SELECTION, TOKEN_BACKGROUND }))
        {
            // Load the select background color 
            
            tableComponent.setSelectBackground(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TABLE, TOKEN_TITLE, TOKEN_FOREGROUND }))
        {
            // Load the title foreground color 
            
            tableComponent.setTitleForeground(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TABLE, TOKEN_TITLE, TOKEN_BACKGROUND }))
        {
            // Load the title background color 
            
            tableComponent.setTitleBackground(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TABLE, TOKEN_TITLE, TOKEN_IMAGE, TOKEN_NAME }))
        {
            // Load the title background image
            
            tableComponent.setTitleImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TABLE, TOKEN_TITLE, TOKEN_ROLLOVER, TOKEN_NAME }))
        {
            // Load the title rollover background image
            
            tableComponent.setTitleRolloverImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TABLE, TOKEN_TITLE, TOKEN_BORDER }))
        {
            // Load the title border template name
            
            tableComponent.setTitleBorder(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TABLE, TOKEN_GRID, TOKEN_COLOR }))
        {
            // Load the grid color
            
            tableComponent.setGridColor(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TABLE, TOKEN_GRID, TOKEN_VERTICAL }))
        {
            // Load the vertical flag
            
            tableComponent.setShowVertical(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TABLE, TOKEN_GRID, TOKEN_HORIZONTAL }))
        {
            // Load the horizontal flag
            
            tableComponent.setShowHorizontal(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TABLE, TOKEN_GRID, TOKEN_SPACING, TOKEN_X }))
        {
            // Load the grid horizontal spacing
            
            tableComponent.setIntercellSpacingX(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TABLE, TOKEN_GRID, TOKEN_SPACING, TOKEN_Y }))
        {
            // Load the grid vertical spacing
            
            tableComponent.setIntercellSpacingY(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_NAME }))
        {
            // Load the name
            
            currentComponent.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_OFFSET, TOKEN_X }))
        {
            // Load the horizontal image draw offset...
            
            buttonComponent.setOffset(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_OFFSET, TOKEN_Y }))
        {
            // Load the vertical image draw offset...
            
            buttonComponent.setOffset(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_IMAGE, TOKEN_NAME }))
        {
            // Load the background image for the template
            
            buttonComponent.loadBaseImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_IMAGE, TOKEN_FRAMES }))
        {
            // Load the frame count for the background image
            
            buttonComponent.setBaseImageCount(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_LEFT }))
        {
            // Clip edges for the button background image. Toggle templates write the same
            // ComponentButton fields through their own paths further down.
            buttonComponent.setEdgeClip(SkinBorder.EDGE_LEFT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_TOP }))
        {
            buttonComponent.setEdgeClip(SkinBorder.EDGE_TOP, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_RIGHT }))
        {
            buttonComponent.setEdgeClip(SkinBorder.EDGE_RIGHT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_BOTTOM }))
        {
            buttonComponent.setEdgeClip(SkinBorder.EDGE_BOTTOM, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_NORMAL }))
        {
            // Load the normal image index
            
            buttonComponent.setImageIndex(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_ROLLOVER }))
        {
            // Load the rollover image index
            
            buttonComponent.setImageIndex(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_ARMED }))
        {
            // Load the armed image index
            
            buttonComponent.setImageIndex(5, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_PUSHED }))
        {
            // Load the pushed image index
            
            buttonComponent.setImageIndex(2, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_DISABLED }))
        {
            // Load the disabled image index
            
            buttonComponent.setImageIndex(3, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_DEFAULT }))
        {
            // Load the default image index
            
            buttonComponent.setImageIndex(4, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_DEFAULT, TOKEN_ENABLED }))
        {
            // Load the flag that dictates whether or not this is a default 
            buttonComponent.setDefaultEnabled(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_DEFAULT, TOKEN_NAME }))
        {
            // Load the default background image for the template
            
            buttonComponent.loadDefaultImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_DEFAULT, TOKEN_FRAMES }))
        {
            // Load the frame count for the default background image
            
            buttonComponent.setDefaultImageCount(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_DEFAULT, TOKEN_INDICES, TOKEN_NORMAL }))
        {
            // Load the default normal image index
            
            buttonComponent.setDefaultImageIndex(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_DEFAULT, TOKEN_INDICES, TOKEN_ROLLOVER }))
        {
            // Load the default rollover image index
            
            buttonComponent.setDefaultImageIndex(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_DEFAULT, TOKEN_INDICES, TOKEN_PUSHED }))
        {
            // Load the default pushed image index
            
            buttonComponent.setDefaultImageIndex(2, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_DEFAULT, TOKEN_INDICES, TOKEN_DEFAULT }))
        {
            // Load the default default image index
            
            buttonComponent.setDefaultImageIndex(4, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_BUTTON, TOKEN_DEFAULT, TOKEN_INDICES, TOKEN_DISABLED }))
        {
            // Load the default disabled image index
            
            buttonComponent.setDefaultImageIndex(3, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_CONTAINER, TOKEN_NAME }))
        {
            // Load the name
            
            currentComponent.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_CONTAINER, TOKEN_IMAGE, TOKEN_NAME }))
        {
            // Load the background image for the template
            
            containerComponent.loadBaseImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_CONTAINER, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_LEFT }))
        {
            // Container templates take a background image and its clip edges, with no frame count
            // or indices.
            containerComponent.setEdgeClip(SkinBorder.EDGE_LEFT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_CONTAINER, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_TOP }))
        {
            containerComponent.setEdgeClip(SkinBorder.EDGE_TOP, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_CONTAINER, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_RIGHT }))
        {
            containerComponent.setEdgeClip(SkinBorder.EDGE_RIGHT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_CONTAINER, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_BOTTOM }))
        {
            containerComponent.setEdgeClip(SkinBorder.EDGE_BOTTOM, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TAB, TOKEN_NAME }))
        {
            // Load the name
            
            currentComponent.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TAB, TOKEN_BORDER }))
        {
            // Load the inner border reference...
            
            tabComponent.setBorder(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TAB, TOKEN_SHIFT }))
        {
            // Load the shift modifier setting...
            
            tabComponent.setShift(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TAB, TOKEN_OFFSET, TOKEN_X }))
        {
            // Load the horizontal image draw offset...
            
            tabComponent.setOffset(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TAB, TOKEN_OFFSET, TOKEN_Y }))
        {
            // Load the vertical image draw offset...
            
            tabComponent.setOffset(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TAB, TOKEN_IMAGE, TOKEN_NAME }))
        {
            // Load the background image for the template
            
            tabComponent.setBaseImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TAB, TOKEN_IMAGE, TOKEN_OFFSET, TOKEN_X }))
        {
            // Load the horizontal tab image offset...
            
            tabComponent.setTabOffset(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TAB, TOKEN_IMAGE, TOKEN_OFFSET, TOKEN_Y }))
        {
            // Load the vertical tab image offset...
            
            tabComponent.setTabOffset(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TAB, TOKEN_IMAGE, TOKEN_FRAMES }))
        {
            // Load the frame count for the background image
            
            tabComponent.setBaseImageCount(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TAB, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_LEFT }))
        {
            // Tab background clips, applied beside the separate tab image offsets and draw offsets
            // set above.
            tabComponent.setEdgeClip(SkinBorder.EDGE_LEFT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TAB, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_TOP }))
        {
            tabComponent.setEdgeClip(SkinBorder.EDGE_TOP, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TAB, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_RIGHT }))
        {
            tabComponent.setEdgeClip(SkinBorder.EDGE_RIGHT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TAB, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_BOTTOM }))
        {
            tabComponent.setEdgeClip(SkinBorder.EDGE_BOTTOM, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TAB, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_NORMAL }))
        {
            // Load the normal image index
            
            tabComponent.setImageIndex(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TAB, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_ROLLOVER }))
        {
            // Load the rollover image index
            
            tabComponent.setImageIndex(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TAB, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_PUSHED }))
        {
            // Load the pushed image index
            
            tabComponent.setImageIndex(2, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TAB, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_DISABLED }))
        {
            // Load the disabled image index
            
            tabComponent.setImageIndex(3, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOOLICON, TOKEN_NAME }))
        {
            // Load the name
            
            currentComponent.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOOLICON, TOKEN_OFFSET, TOKEN_X }))
        {
            // Load the horizontal image draw offset...
            
            toolIconComponent.setOffset(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOOLICON, TOKEN_OFFSET, TOKEN_Y }))
        {
            // Load the vertical image draw offset...
            
            toolIconComponent.setOffset(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOOLICON, TOKEN_TEXT, TOKEN_OFFSET, TOKEN_X }))
        {
            // Load the horizontal button text offset...
            
            toolIconComponent.setTextOffset(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOOLICON, TOKEN_TEXT, TOKEN_OFFSET, TOKEN_Y }))
        {
            // Load the vertical button text offset...
            
            toolIconComponent.setTextOffset(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOOLICON, TOKEN_IMAGE, TOKEN_NAME }))
        {
            // Load the background image for the template
            
            toolIconComponent.setBaseImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOOLICON, TOKEN_IMAGE, TOKEN_FRAMES }))
        {
            // Load the frame count for the background image
            
            toolIconComponent.setBaseImageCount(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOOLICON, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_NORMAL }))
        {
            // Load the normal image index
            
            toolIconComponent.setImageIndex(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOOLICON, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_ROLLOVER }))
        {
            // Load the rollover image index
            
            toolIconComponent.setImageIndex(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOOLICON, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_PUSHED }))
        {
            // Load the pushed image index
            
            toolIconComponent.setImageIndex(2, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOOLICON, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_DISABLED }))
        {
            // Load the disabled image index
            
            toolIconComponent.setImageIndex(3, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_NAME }))
        {
            // Load the name
            
            currentComponent.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_CHECKBOX, TOKEN_ON }))
        {
            // Load the selected/on check image 
            
            menuItemComponent.setCheckImageOn(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_CHECKBOX, TOKEN_OFF }))
        {
            // Load the unselected/off check image 
            
            menuItemComponent.setCheckImageOff(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_GAP, TOKEN_LEFT }))
        {
            // Load the icon/text distance
            
            menuItemComponent.setLeftGap(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_GAP, TOKEN_RIGHT }))
        {
            // Load the text/accelerator distance
            
            menuItemComponent.setRightGap(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_GAP, TOKEN_TEXT }))
        {
            // Load the padding around the textual label
            
            menuItemComponent.setTextGap(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_GAP, TOKEN_LEADING }))
        {
            // Load the leading hierarchical arrow gap
            
            menuItemComponent.setALeadingGap(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_GAP, TOKEN_TRAILING }))
        {
            // Load the trailing hierarchical arrow gap
            
            menuItemComponent.setATrailingGap(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_GAP, TOKEN_ARROW }))
        {
            // Load the hierarchical arrow gap
            
            menuItemComponent.setArrowGap(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_ACCELERATOR, TOKEN_FOREGROUND }))
        {
            // Load the accelerator text color
            
            menuItemComponent.setAcceleratorColor(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_SELECTION, TOKEN_FOREGROUND }))
        {
            // Load the select foreground color 
            
            menuItemComponent.setSelectForeground(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_SELECTION, TOKEN_BACKGROUND }))
        {
            // Load the select background color 
            
            menuItemComponent.setSelectBackground(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_SELECTION, TOKEN_BORDER }))
        {
            // Load the selection border template identifier...
            
            menuItemComponent.setSelectionBorder(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_SELECTION, TOKEN_MARGINS, TOKEN_LEFT }))
        {
            // Load the left margin inset..
            
            menuItemComponent.getSelectionMargins().left = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_SELECTION, TOKEN_MARGINS, TOKEN_TOP }))
        {
            // Load the top margin inset..
            
            menuItemComponent.getSelectionMargins().top = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_SELECTION, TOKEN_MARGINS, TOKEN_RIGHT }))
        {
            // Load the right margin inset..
            
            menuItemComponent.getSelectionMargins().right = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_SELECTION, TOKEN_MARGINS, TOKEN_BOTTOM }))
        {
            // Load the bottom margin inset..
            
            menuItemComponent.getSelectionMargins().bottom = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_IMAGE, TOKEN_NAME }))
        {
            // Load the background image for the template
            
            menuItemComponent.setBaseImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_IMAGE, TOKEN_FRAMES }))
        {
            // Load the frame count for the background image
            
            menuItemComponent.setBaseImageCount(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_NORMAL }))
        {
            // Load the normal image index
            
            menuItemComponent.setImageIndex(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_ROLLOVER }))
        {
            // Load the rollover image index
            
            menuItemComponent.setImageIndex(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_PUSHED }))
        {
            // Load the pushed image index
            
            menuItemComponent.setImageIndex(2, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_DISABLED }))
        {
            // Load the disabled image index
            
            menuItemComponent.setImageIndex(3, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_LEFT }))
        {
            // Menu item background clips. The submenu image is loaded and indexed separately under
            // menusub.
            menuItemComponent.setEdgeClip(SkinBorder.EDGE_LEFT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_TOP }))
        {
            menuItemComponent.setEdgeClip(SkinBorder.EDGE_TOP, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_RIGHT }))
        {
            menuItemComponent.setEdgeClip(SkinBorder.EDGE_RIGHT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_BOTTOM }))
        {
            menuItemComponent.setEdgeClip(SkinBorder.EDGE_BOTTOM, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_MENUSUB, TOKEN_NAME }))
        {
            // Load the submenu image for the template
            
            menuItemComponent.setSubImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_MENUSUB, TOKEN_FRAMES }))
        {
            // Load the frame count for the submenu image
            
            menuItemComponent.setSubImageCount(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_MENUSUB, TOKEN_INDICES, TOKEN_NORMAL }))
        {
            // Load the normal image index
            
            menuItemComponent.setSubImageIndex(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_MENUSUB, TOKEN_INDICES, TOKEN_ROLLOVER }))
        {
            // Load the rollover image index
            
            menuItemComponent.setSubImageIndex(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_MENUSUB, TOKEN_INDICES, TOKEN_PUSHED }))
        {
            // Load the pushed image index
            
            menuItemComponent.setSubImageIndex(2, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_MENUITEM, TOKEN_MENUSUB, TOKEN_INDICES, TOKEN_DISABLED }))
        {
            // Load the disabled image index
            
            menuItemComponent.setSubImageIndex(3, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLEICON, TOKEN_NAME }))
        {
            // Load the name
            
            currentComponent.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLEICON, TOKEN_OFFSET, TOKEN_X }))
        {
            // Load the horizontal image draw offset...
            
            toolIconComponent.setOffset(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLEICON, TOKEN_OFFSET, TOKEN_Y }))
        {
            // Load the vertical image draw offset...
            
            toolIconComponent.setOffset(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLEICON, TOKEN_IMAGE, TOKEN_NAME }))
        {
            // Load the background image for the template
            
            toolIconComponent.setBaseImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLEICON, TOKEN_IMAGE, TOKEN_FRAMES }))
        {
            // Load the frame count for the background image
            
            toolIconComponent.setBaseImageCount(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLEICON, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_NORMAL }))
        {
            // Load the normal image index
            
            toolIconComponent.setImageIndex(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLEICON, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_ROLLOVER }))
        {
            // Load the rollover image index
            
            toolIconComponent.setImageIndex(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLEICON, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_PUSHED }))
        {
            // Load the pushed image index
            
            toolIconComponent.setImageIndex(2, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLEICON, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_DISABLED }))
        {
            // Load the disabled image index
            
            toolIconComponent.setImageIndex(3, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLE, TOKEN_NAME }))
        {
            // Load the name
            
            currentComponent.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLE, TOKEN_OFFSET, TOKEN_X }))
        {
            // Load the horizontal image draw offset...
            
            buttonComponent.setOffset(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLE, TOKEN_OFFSET, TOKEN_Y }))
        {
            // Load the vertical image draw offset...
            
            buttonComponent.setOffset(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLE, TOKEN_IMAGE, TOKEN_NAME }))
        {
            // Load the background image for the template
            
            buttonComponent.loadBaseImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLE, TOKEN_IMAGE, TOKEN_FRAMES }))
        {
            // Load the frame count for the background image
            
            buttonComponent.setBaseImageCount(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLE, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_LEFT }))
        {
            // Toggle templates reuse buttonComponent, which startElement creates for both button
            // and toggle, so these setters are the button setters.
            buttonComponent.setEdgeClip(SkinBorder.EDGE_LEFT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLE, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_TOP }))
        {
            buttonComponent.setEdgeClip(SkinBorder.EDGE_TOP, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLE, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_RIGHT }))
        {
            buttonComponent.setEdgeClip(SkinBorder.EDGE_RIGHT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLE, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_BOTTOM }))
        {
            buttonComponent.setEdgeClip(SkinBorder.EDGE_BOTTOM, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLE, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_NORMAL }))
        {
            // Load the normal image index
            
            buttonComponent.setImageIndex(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLE, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_ROLLOVER }))
        {
            // Load the rollover image index
            
            buttonComponent.setImageIndex(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLE, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_PUSHED }))
        {
            // Load the pushed image index
            
            buttonComponent.setImageIndex(2, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_TOGGLE, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_DISABLED }))
        {
            // Load the disabled image index
            
            buttonComponent.setImageIndex(3, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_CHECKBOX, TOKEN_NAME }))
        {
            // Load the name
            
            currentComponent.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_CHECKBOX, TOKEN_IMAGE, TOKEN_NAME }))
        {
            // Load the box image
            
            checkBoxComponent.loadBaseImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_CHECKBOX, TOKEN_IMAGE, TOKEN_FRAMES }))
        {
            // Load the frame count for the box image
            
            checkBoxComponent.setBaseImageCount(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_CHECKBOX, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_ENABLEDON }))
        {
            // Load the enabled on image index
            
            checkBoxComponent.setImageIndex(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_CHECKBOX, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_ENABLEDOFF }))
        {
            // Load the enabled off image index
            
            checkBoxComponent.setImageIndex(2, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_CHECKBOX, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_DISABLEDON }))
        {
            // Load the disabled on image index
            
            checkBoxComponent.setImageIndex(3, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_CHECKBOX, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_DISABLEDOFF }))
        {
            // Load the disabled off image index
            
            checkBoxComponent.setImageIndex(4, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_CHECKBOX, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_ROLLOVERON }))
        {
            // Load the rollover on image index
            
            checkBoxComponent.setImageIndex(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_CHECKBOX, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_ROLLOVEROFF }))
        {
            // Load the rollover off image index
            
            checkBoxComponent.setImageIndex(5, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_RADIOBUTTON, TOKEN_NAME }))
        {
            // Load the template name
            
            currentComponent.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_RADIOBUTTON, TOKEN_IMAGE, TOKEN_NAME }))
        {
            // Load the background image for the radio button
            
            checkBoxComponent.loadBaseImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_RADIOBUTTON, TOKEN_IMAGE, TOKEN_FRAMES }))
        {
            // Load the frame count for the background image
            
            checkBoxComponent.setBaseImageCount(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_RADIOBUTTON, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_ENABLEDON }))
        {
            // Load the enabled on image index
            
            checkBoxComponent.setImageIndex(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_RADIOBUTTON, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_ENABLEDOFF }))
        {
            // Load the enabled off image index
            
            checkBoxComponent.setImageIndex(2, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_RADIOBUTTON, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_DISABLEDON }))
        {
            // Load the disabled on image index
            
            checkBoxComponent.setImageIndex(3, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_RADIOBUTTON, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_DISABLEDOFF }))
        {
            // Load the disabled off image index
            
            checkBoxComponent.setImageIndex(4, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_RADIOBUTTON, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_ROLLOVERON }))
        {
            // Load the rollover on image index
            
            checkBoxComponent.setImageIndex(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_TEMPLATES, TOKEN_RADIOBUTTON, TOKEN_IMAGE, TOKEN_INDICES, TOKEN_ROLLOVEROFF }))
        {
            // Load the rollover off image index
            
            checkBoxComponent.setImageIndex(5, Integer.parseInt(text.trim()));
        }
        
        // Frame template settings
        
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_ID }))
        {
            // The frame's id text becomes the template's name.
            frameTemplate.setName(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_SINGLETON }))
        {
            frameTemplate.setSingleton(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_CONTROLPANE, TOKEN_PATH }))
        {
            // Every controlpane child turns the control pane on, so giving only a link, an icon or
            // an accessible value is enough to enable it.
            frameTemplate.setControlPane(true);
            frameTemplate.setControlPath(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_CONTROLPANE, TOKEN_LINK }))
        {
            frameTemplate.setControlPane(true);
            // Each link element adds one link, so several links accumulate on the template.
            frameTemplate.addLink(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_CONTROLPANE, TOKEN_ICON }))
        {
            frameTemplate.setControlPane(true);
            frameTemplate.setControlImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_CONTROLPANE, TOKEN_ACCESSIBLE }))
        {
            frameTemplate.setControlPane(true);
            // The accessible value is parsed as an integer, with the same NumberFormatException
            // behaviour as other numbers.
            frameTemplate.setAccessible(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_AUTOSIZE, TOKEN_WIDTH }))
        {
            // Autosize width and height are stored as raw text; this class does not parse them.
            frameTemplate.setAutoSizeWidth(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_AUTOSIZE, TOKEN_HEIGHT }))
        {
            frameTemplate.setAutoSizeHeight(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_SIZEABLE, TOKEN_SIZE }))
        {
            frameTemplate.setSizeable(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_SIZEABLE, TOKEN_DYNAMIC }))
        {
            frameTemplate.setDynamicSizing(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_DECORATED }))
        {
            frameTemplate.setDecorated(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_POPUP }))
        {
            frameTemplate.setPopup(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_SIZEABLE, TOKEN_MINIMUM, TOKEN_WIDTH }))
        {
            // Frame size limits are parsed straight into the template. The sizeLimit Dimension is
            // only used for component and instance limits.
            frameTemplate.setMinWidth(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_SIZEABLE, TOKEN_MINIMUM, TOKEN_HEIGHT }))
        {
            frameTemplate.setMinHeight(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_SIZEABLE, TOKEN_MAXIMUM, TOKEN_WIDTH }))
        {
            frameTemplate.setMaxWidth(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_SIZEABLE, TOKEN_MAXIMUM, TOKEN_HEIGHT }))
        {
            frameTemplate.setMaxHeight(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_MARGINS, TOKEN_LEFT }))
        {
            // Frame margins use the SkinBorder edge constants to pick the side, one element per
            // side.
            frameTemplate.setMargin(SkinBorder.EDGE_LEFT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_MARGINS, TOKEN_TOP }))
        {
            frameTemplate.setMargin(SkinBorder.EDGE_TOP, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_MARGINS, TOKEN_RIGHT }))
        {
            frameTemplate.setMargin(SkinBorder.EDGE_RIGHT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_MARGINS, TOKEN_BOTTOM }))
        {
            frameTemplate.setMargin(SkinBorder.EDGE_BOTTOM, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_WIDTH }))
        {
            // Component width and height of the frame are integers, unlike the text values of
            // autosize.
            frameTemplate.setComponentWidth(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_HEIGHT }))
        {
            frameTemplate.setComponentHeight(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_BORDER }))
        {
            frameTemplate.setBorder(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_TITLE }))
        {
            frameTemplate.setTitle(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_TEXT }))
        {
            // Text may arrive in several chunks, so it is appended
            
            if (frameTemplate.getTitleText() == null)
            {
                // The first chunk sets the title text and later chunks are appended, so text split
                // across several characters calls is joined in order.
                frameTemplate.setTitleText(text);
            }
            else
            {
                frameTemplate.setTitleText(frameTemplate.getTitleText() + text);
            }
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_BACKGROUND }))
        {
            // background and color are separate settings: background calls setBackground, while
            // color calls setFrameBackground.
            frameTemplate.setBackground(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_COLOR }))
        {
            frameTemplate.setFrameBackground(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_BGIMAGE, TOKEN_NAME }))
        {
            frameTemplate.setBackgroundImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAMES, TOKEN_FRAME, TOKEN_BGIMAGE, TOKEN_TILED }))
        {
            // The tiled flag applies to the frame background image loaded under bgimage/name.
            frameTemplate.setBackgroundImageTiled(parseBoolean(text));
        }
            
        // Instance settings
            
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_TEMPLATE }))
        {
            // Instance paths apply to whichever frame component is open; currentFrameComponent is
            // set at the start of each frame component and of each menu item under menus.
            currentFrameComponent.setTemplate(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_TOOLTIP }))
        {
            currentFrameComponent.setToolTip(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_BOUNDS, TOKEN_ADJUST, TOKEN_WIDTH }))
        {
            // The adjust width and height flags are booleans stored on the bounds object, beside
            // the x, y, width and height text.
            currentFrameComponent.getBounds().setAdjustZeroWidth(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_BOUNDS, TOKEN_ADJUST, TOKEN_HEIGHT }))
        {
            currentFrameComponent.getBounds().setAdjustZeroHeight(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_BOUNDS, TOKEN_X }))
        {
            // Bounds values are passed as text, not parsed as integers here.
            currentFrameComponent.getBounds().setX(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_BOUNDS, TOKEN_Y }))
        {
            currentFrameComponent.getBounds().setY(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_BOUNDS, TOKEN_WIDTH }))
        {
            currentFrameComponent.getBounds().setWidth(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_BOUNDS, TOKEN_HEIGHT }))
        {
            currentFrameComponent.getBounds().setHeight(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_MINIMUM, TOKEN_WIDTH }))
        {
            // The same shared sizeLimit as the template paths. The instance minimum or maximum
            // start created it, and that element's end assigns it.
            sizeLimit.width = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_MINIMUM, TOKEN_HEIGHT }))
        {
            sizeLimit.height = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_MAXIMUM, TOKEN_WIDTH }))
        {
            sizeLimit.width = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_MAXIMUM, TOKEN_HEIGHT }))
        {
            sizeLimit.height = Integer.parseInt(text.trim());
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_ENABLED }))
        {
            // Load the enabled 
            
            currentFrameComponent.setEnabled(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_VISIBLE }))
        {
            // Load the visible 
            
            currentFrameComponent.setVisible(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_TEXT }))
        {
            // Text may arrive in several chunks, so it is appended
            
            currentFrameComponent.setText(currentFrameComponent.getText() + text);
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_CURSOR }))
        {
            // Load the requested cursor
            
            currentFrameComponent.setCursor(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_TAG }))
        {
            // Load the tag 
            
            currentFrameComponent.setTag(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_THEME }))
        {
            // Load the window theme
            
            currentFrameComponent.setThemeWindowID(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_PARENT }))
        {
            // Load the parent 
            
            currentFrameComponent.setParent(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_FOCUSABLE }))
        {
            // Load the focusable flag
            
            currentFrameComponent.setFocusable(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_ID }))
        {
            // Load the id
            
            currentFrameComponent.setID(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_SSID }))
        {
            // Load the subskin id
            
            currentFrameComponent.setSSID(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_FOREGROUND }))
        {
            // Instance colors go directly on the frame component, not on a template's attributes.
            currentFrameComponent.setForeground(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_BACKGROUND }))
        {
            currentFrameComponent.setBackground(parseEncodedColor(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_OPAQUE }))
        {
            // Opaque is parsed with the inherited parseBoolean, like the other flags.
            currentFrameComponent.setOpaque(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_BORDER }))
        {
            // Blank border text leaves the border as it was, and other text is stored trimmed.
            if (text.trim().length() > 0)
            {
                // Blank border text leaves the border unset
                
                currentFrameComponent.setBorder(text.trim());
            }
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_BORDER, TOKEN_LEFT }))
        {
            // Per-edge flags under border turn single sides of the component border on or off,
            // using FrameComponent edge constants rather than SkinBorder ones.
            currentFrameComponent.setEdgeEnabled(FrameComponent.EDGE_LEFT, parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_BORDER, TOKEN_TOP }))
        {
            currentFrameComponent.setEdgeEnabled(FrameComponent.EDGE_TOP, parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_BORDER, TOKEN_RIGHT }))
        {
            currentFrameComponent.setEdgeEnabled(FrameComponent.EDGE_RIGHT, parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_BORDER, TOKEN_BOTTOM }))
        {
            currentFrameComponent.setEdgeEnabled(FrameComponent.EDGE_BOTTOM, parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_IMAGE, TOKEN_NAME }))
        {
            // The background image and its mode and justifications are held in the component's
            // background image settings object. Mode and both justifications are integers.
            currentFrameComponent.getBackgroundImageSettings().setBackgroundImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_IMAGE, TOKEN_MODE }))
        {
            currentFrameComponent.getBackgroundImageSettings().setBackgroundMode(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_IMAGE, TOKEN_VERTICAL }))
        {
            currentFrameComponent.getBackgroundImageSettings().setBackgroundVJustify(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ATTRIBUTES, TOKEN_IMAGE, TOKEN_HORIZONTAL }))
        {
            currentFrameComponent.getBackgroundImageSettings().setBackgroundHJustify(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ACTION, TOKEN_TRIGGER }))
        {
            // Load the action trigger, delimiting multiples with semis...
            
            if (actionTrigger == null)
            {
                // Worked example: trigger text click and then release leave actionTrigger as
                // click;release. Every later text delivery in a trigger is joined with a
                // semicolon.
                actionTrigger = text;
            }
            else
            {
                actionTrigger += ";" + text;
            }
        }
        else
        if (tokenPath(new int[] { TOKEN_INSTANCE, TOKEN_ACTION, TOKEN_PERFORM }))
        {
            if (actionPerform == null)
            {
                // Perform text is joined the same way, so several perform children build one
                // semicolon-separated string.
                actionPerform = text;
            }
            else
            {
                actionPerform += ";" + text;
            }
        }
        else
        if (tokenPath(new int[] { TOKEN_PROPERTY, TOKEN_NAME }))
        {
            // Property name and value are only collected here. The property end stores them, on
            // the Skin or on the current frame component depending on nesting.
            propertyName = text;
        }
        else
        if (tokenPath(new int[] { TOKEN_PROPERTY, TOKEN_VALUE }))
        {
            propertyValue = text;
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_BUTTON, TOKEN_MNEMONIC }))
        {
            // Mnemonic text is parsed by the button's own mnemonic object. Toggle, tool icon,
            // toggle icon, checkbox, radio button and menu items do the same with theirs.
            frameButton.getMnemonic().parseMnemonic(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_BUTTON, TOKEN_DEFAULT }))
        {
            // The default flag is read only for button instances; toggles have no default branch
            // here.
            frameButton.setDefaultButton(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_BUTTON, TOKEN_ICON, TOKEN_NAME }))
        {
            // Icon images load through findResource and loadBytes like other resources. A missing
            // image passes null to the setter.
            frameButton.setIconImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_BUTTON, TOKEN_ICON, TOKEN_FRAMES }))
        {
            // Load the frame count for the icon image
            
            frameButton.setIconImageCount(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_BUTTON, TOKEN_ICON, TOKEN_INDICES, TOKEN_NORMAL }))
        {
            // Load the normal image index
            
            frameButton.setIconImageIndex(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_BUTTON, TOKEN_ICON, TOKEN_INDICES, TOKEN_ROLLOVER }))
        {
            // Load the rollover image index
            
            frameButton.setIconImageIndex(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_BUTTON, TOKEN_ICON, TOKEN_INDICES, TOKEN_PUSHED }))
        {
            // Load the pushed image index
            
            frameButton.setIconImageIndex(2, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_BUTTON, TOKEN_ICON, TOKEN_INDICES, TOKEN_DISABLED }))
        {
            // Load the disabled image index
            
            frameButton.setIconImageIndex(3, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOOLICON, TOKEN_MNEMONIC }))
        {
            frameToolIcon.getMnemonic().parseMnemonic(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOOLICON, TOKEN_SHOWCLIPPED }))
        {
            // showclipped is read only for toolicon instances; toggleicon has no branch for it.
            frameToolIcon.setShowClipped(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOOLICON, TOKEN_ICON, TOKEN_NAME }))
        {
            frameToolIcon.setIconImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOOLICON, TOKEN_ICON, TOKEN_FRAMES }))
        {
            // Load the frame count for the icon image
            
            frameToolIcon.setIconImageCount(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOOLICON, TOKEN_ICON, TOKEN_INDICES, TOKEN_NORMAL }))
        {
            // Load the normal image index
            
            frameToolIcon.setIconImageIndex(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOOLICON, TOKEN_ICON, TOKEN_INDICES, TOKEN_ROLLOVER }))
        {
            // Load the rollover image index
            
            frameToolIcon.setIconImageIndex(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOOLICON, TOKEN_ICON, TOKEN_INDICES, TOKEN_PUSHED }))
        {
            // Load the pushed image index
            
            frameToolIcon.setIconImageIndex(2, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOOLICON, TOKEN_ICON, TOKEN_INDICES, TOKEN_DISABLED }))
        {
            // Load the disabled image index
            
            frameToolIcon.setIconImageIndex(3, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_MENUS, TOKEN_MENUITEM, TOKEN_MNEMONIC }))
        {
            // Menu item instances are reached through frameMenuItem, which exists between the
            // menus/menuitem start and end.
            frameMenuItem.getMnemonic().parseMnemonic(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_MENUS, TOKEN_MENUITEM, TOKEN_KEYSTROKE, TOKEN_KEY }))
        {
            // Set the primary key
            
            if (text.length() > 0)
            {
                // The key text is trimmed and converted by parseVKey. An element with no text
                // leaves the key unchanged.
                frameMenuItem.setKeystrokeKey(parseVKey(text.trim()));
            }
        }
        else
        if (tokenPath(new int[] { TOKEN_MENUS, TOKEN_MENUITEM, TOKEN_KEYSTROKE, TOKEN_MODIFIER }))
        {
            // Add the next modifier to the set
            
            if (text.length() > 0)
            {
                // Modifiers accumulate with a bitwise OR, so two modifier elements, for example
                // one for control and one for shift, leave both bits set on the keystroke.
                frameMenuItem.setKeystrokeModifier(frameMenuItem.getKeystrokeModifier() | parseVModifier(text.trim()));
            }
        }
        else
        if (tokenPath(new int[] { TOKEN_MENUS, TOKEN_MENUITEM, TOKEN_CHECKBOX }))
        {
            frameMenuItem.setCheckBox(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_MENUS, TOKEN_MENUITEM, TOKEN_ICON, TOKEN_OFF }))
        {
            // The off icon is the primary image and the on icon the alternate; the selection icon
            // is a third, separate image.
            frameMenuItem.setIconImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_MENUS, TOKEN_MENUITEM, TOKEN_ICON, TOKEN_ON }))
        {
            frameMenuItem.setAlternateImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_MENUS, TOKEN_MENUITEM, TOKEN_ICON, TOKEN_SELECTION }))
        {
            // Load the check/selection image
            
            frameMenuItem.setSelectionImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOGGLEICON, TOKEN_MNEMONIC }))
        {
            frameToolIcon.getMnemonic().parseMnemonic(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOGGLEICON, TOKEN_ICON, TOKEN_NAME }))
        {
            // Toggle icon instances share frameToolIcon with tool icons, so they use the same
            // setters.
            frameToolIcon.setIconImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOGGLEICON, TOKEN_ICON, TOKEN_FRAMES }))
        {
            // Load the frame count for the icon image
            
            frameToolIcon.setIconImageCount(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOGGLEICON, TOKEN_ICON, TOKEN_INDICES, TOKEN_NORMAL }))
        {
            // Load the normal image index
            
            frameToolIcon.setIconImageIndex(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOGGLEICON, TOKEN_ICON, TOKEN_INDICES, TOKEN_ROLLOVER }))
        {
            // Load the rollover image index
            
            frameToolIcon.setIconImageIndex(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOGGLEICON, TOKEN_ICON, TOKEN_INDICES, TOKEN_PUSHED }))
        {
            // Load the pushed image index
            
            frameToolIcon.setIconImageIndex(2, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOGGLEICON, TOKEN_ICON, TOKEN_INDICES, TOKEN_DISABLED }))
        {
            // Load the disabled image index
            
            frameToolIcon.setIconImageIndex(3, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOGGLE, TOKEN_MNEMONIC }))
        {
            frameButton.getMnemonic().parseMnemonic(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOGGLE, TOKEN_ICON, TOKEN_NAME }))
        {
            // Toggle instances use frameButton, which startElement created with setToggle(true).
            frameButton.setIconImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOGGLE, TOKEN_ICON, TOKEN_FRAMES }))
        {
            // Load the frame count for the icon image
            
            frameButton.setIconImageCount(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOGGLE, TOKEN_ICON, TOKEN_INDICES, TOKEN_NORMAL }))
        {
            // Load the normal image index
            
            frameButton.setIconImageIndex(0, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOGGLE, TOKEN_ICON, TOKEN_INDICES, TOKEN_ROLLOVER }))
        {
            // Load the rollover image index
            
            frameButton.setIconImageIndex(1, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOGGLE, TOKEN_ICON, TOKEN_INDICES, TOKEN_PUSHED }))
        {
            // Load the pushed image index
            
            frameButton.setIconImageIndex(2, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TOGGLE, TOKEN_ICON, TOKEN_INDICES, TOKEN_DISABLED }))
        {
            // Load the disabled image index
            
            frameButton.setIconImageIndex(3, Integer.parseInt(text.trim()));
        }            
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_IMAGE, TOKEN_NAME }))
        {
            // Load the frame image
            
            frameImage.setImage(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_IMAGE, TOKEN_GLUE, TOKEN_VERTICAL }))
        {
            // Load the glue orientation
            
            frameImage.getGlue().setVertical(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_IMAGE, TOKEN_GLUE, TOKEN_ANCHOR }))
        {
            // The glue anchor, start and end are integers; the vertical flag is a boolean.
            frameImage.getGlue().setAnchor(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_IMAGE, TOKEN_GLUE, TOKEN_START }))
        {
            // Load the stretch glue start
            
            frameImage.getGlue().setStart(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_IMAGE, TOKEN_GLUE, TOKEN_END }))
        {
            // Load the stretch glue ending
            
            frameImage.getGlue().setEnd(Integer.parseInt(text.trim()));
        }            
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_IMAGE, TOKEN_HORIZONTAL, TOKEN_TILED }))
        {
            // Load the horizontal tiling flag setting
            
            frameImage.getTileSet().setTileX(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_IMAGE, TOKEN_VERTICAL, TOKEN_TILED }))
        {
            // Load the vertical tiling flag setting
            
            frameImage.getTileSet().setTileY(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_IMAGE, TOKEN_FRAMES }))
        {
            // Load the number of animation frames
            
            frameImage.getAnimateSet().setFrames(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_IMAGE, TOKEN_DELAY }))
        {
            // Load the animation frame delay
            
            frameImage.getAnimateSet().setDelay(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_IMAGE, TOKEN_LOOP }))
        {
            // Load the animation loop
            
            frameImage.getAnimateSet().setLoop(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_IMAGE, TOKEN_LOOPDELAY }))
        {
            // Load the animation loop frame delay
            
            frameImage.getAnimateSet().setLoopDelay(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_LEFT }))
        {
            // Frame image clip edges, set on the frame image object rather than on a template.
            frameImage.setEdgeClip(SkinBorder.EDGE_LEFT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_TOP }))
        {
            frameImage.setEdgeClip(SkinBorder.EDGE_TOP, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_RIGHT }))
        {
            frameImage.setEdgeClip(SkinBorder.EDGE_RIGHT, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_IMAGE, TOKEN_CLIP, TOKEN_BOTTOM }))
        {
            frameImage.setEdgeClip(SkinBorder.EDGE_BOTTOM, Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TEXTEDIT, TOKEN_PASSWORD }))
        {
            // Text edit flags are all booleans. Length and minimum are integers, and template,
            // scrollpane and url are stored as text.
            frameTextEdit.setPassword(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TEXTEDIT, TOKEN_TEXTFIELD }))
        {
            frameTextEdit.setTextField(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TEXTEDIT, TOKEN_TEXTPANE }))
        {
            frameTextEdit.setTextPane(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TEXTEDIT, TOKEN_LENGTH }))
        {
            frameTextEdit.setLength(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TEXTEDIT, TOKEN_TEMPLATE }))
        {
            frameTextEdit.setTextTemplate(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TEXTEDIT, TOKEN_MINIMUM }))
        {
            frameTextEdit.setMinimum(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TEXTEDIT, TOKEN_SCROLLPANE }))
        {
            frameTextEdit.setScrollPane(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TEXTEDIT, TOKEN_WRAP }))
        {
            frameTextEdit.setWrap(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TEXTEDIT, TOKEN_EDITABLE }))
        {
            frameTextEdit.setEditable(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TEXTEDIT, TOKEN_URL }))
        {
            frameTextEdit.setURL(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_LIST, TOKEN_SCROLLPANE }))
        {
            // List, tree and table instances only take a scroll pane template name here.
            frameList.setScrollPane(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TREE, TOKEN_SCROLLPANE }))
        {
            frameTree.setScrollPane(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TABLE, TOKEN_SCROLLPANE }))
        {
            frameTable.setScrollPane(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TAB, TOKEN_BORDER}))
        {
            // The tab's inner border name is stored trimmed.
            frameTab.setInnerBorder(text.trim());
            
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_TAB, TOKEN_PLACEMENT}))
        {
            // Placement names are matched without regard to case and mapped to SwingConstants. Any
            // other word leaves the placement at its previous value.
            if (text.trim().equalsIgnoreCase("top"))
            {
                frameTab.setPlacement(SwingConstants.TOP);
            }
            else
            if (text.trim().equalsIgnoreCase("bottom"))
            {
                frameTab.setPlacement(SwingConstants.BOTTOM);
            }
            else
            if (text.trim().equalsIgnoreCase("left"))
            {
                frameTab.setPlacement(SwingConstants.LEFT);
            }
            else
            if (text.trim().equalsIgnoreCase("right"))
            {
                frameTab.setPlacement(SwingConstants.RIGHT);
            }
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_LABEL, TOKEN_JUSTIFICATION }))
        {
            // Label justification is an integer; wrap is a boolean; scrollpane is a template name.
            frameLabel.setJustification(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_LABEL, TOKEN_WRAP }))
        {
            frameLabel.setWrap(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_LABEL, TOKEN_SCROLLPANE }))
        {
            frameLabel.setScrollPane(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_LABEL, TOKEN_HYPERLINK, TOKEN_NORMAL }))
        {
            // Per-label hyperlink colors, using the same three Skin.HYPER_ states as the skin-wide
            // header colors.
            frameLabel.setHyperlinkColor(parseEncodedColor(text), Skin.HYPER_NORMAL);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_LABEL, TOKEN_HYPERLINK, TOKEN_ROLLOVER }))
        {
            frameLabel.setHyperlinkColor(parseEncodedColor(text), Skin.HYPER_ROLLOVER);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_LABEL, TOKEN_HYPERLINK, TOKEN_PUSHED }))
        {
            frameLabel.setHyperlinkColor(parseEncodedColor(text), Skin.HYPER_PUSHED);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_SCROLLBAR, TOKEN_VERTICAL }))
        {
            // Load the vertical/horizontal definition of the scrollbar
            
            frameScrollBar.setVertical(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_SLIDER, TOKEN_VERTICAL }))
        {
            // Load the vertical/horizontal definition of the slider
            
            frameSlider.setVertical(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_CHECKBOX, TOKEN_MNEMONIC }))
        {
            // Checkbox and radio button instances share frameCheckBox, so mnemonic and
            // justification use the same setters for both.
            frameCheckBox.getMnemonic().parseMnemonic(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_CHECKBOX, TOKEN_JUSTIFICATION }))
        {
            frameCheckBox.setJustification(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_RADIOBUTTON, TOKEN_MNEMONIC }))
        {
            frameCheckBox.getMnemonic().parseMnemonic(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_RADIOBUTTON, TOKEN_JUSTIFICATION }))
        {
            frameCheckBox.setJustification(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_SPLITTER, TOKEN_VERTICAL}))
        {
            // Load the vertical flag
            
            frameSplitter.setVertical(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_SPLITTER, TOKEN_DYNAMIC}))
        {
            // Load the dynamic resize flag
            
            frameSplitter.setDynamicSizing(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_SPLITTER, TOKEN_WEIGHT}))
        {
            // Load the extra space weighting
            
            frameSplitter.setWeight(Double.parseDouble(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_FRAME, TOKEN_COMBOBOX, TOKEN_EDITABLE }))
        {
            // Load the editable flag
            
            frameComboBox.setEditable(parseBoolean(text));
        }
        else
        if (tokenPath(new int[] { TOKEN_COLLECTION, TOKEN_ITEM, TOKEN_TEXT }))
        {
            // Items take a label, an icon and an integer value. frameItem exists only between the
            // collection/item start and end.
            frameItem.setLabel(text);
        }
        else
        if (tokenPath(new int[] { TOKEN_COLLECTION, TOKEN_ITEM, TOKEN_ICON }))
        {
            frameItem.setIcon(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_COLLECTION, TOKEN_ITEM, TOKEN_VALUE }))
        {
            // The item value is parsed as an integer, so a non-numeric value throws
            // NumberFormatException.
            frameItem.setValue(Integer.parseInt(text.trim()));
        }
        
        // Handle region vector elements...
        
        else
        if (tokenPath(new int[] { TOKEN_REGION, TOKEN_ISLAND, TOKEN_MOVETO, TOKEN_X }))
        {
            // Vector point X...
            
            currentPoint.setX(0, text);
        }
        else
        if (tokenPath(new int[] { TOKEN_REGION, TOKEN_ISLAND, TOKEN_MOVETO, TOKEN_Y }))
        {
            // Vector point Y...
            
            currentPoint.setY(0, text);
        }
        else
        if (tokenPath(new int[] { TOKEN_REGION, TOKEN_ISLAND, TOKEN_LINETO, TOKEN_X }))
        {
            // Vector point X...
            
            currentPoint.setX(0, text);
        }
        else
        if (tokenPath(new int[] { TOKEN_REGION, TOKEN_ISLAND, TOKEN_LINETO, TOKEN_Y }))
        {
            // Vector point Y...
            
            currentPoint.setY(0, text);
        }
        else
        if (tokenPath(new int[] { TOKEN_REGION, TOKEN_ISLAND, TOKEN_ARCTO, TOKEN_X }))
        {
            // Vector point X...
            
            currentPoint.setX(0, text);
        }
        else
        if (tokenPath(new int[] { TOKEN_REGION, TOKEN_ISLAND, TOKEN_ARCTO, TOKEN_Y }))
        {
            // Vector point Y...
            
            currentPoint.setY(0, text);
        }
        else
        if (tokenPath(new int[] { TOKEN_REGION, TOKEN_ISLAND, TOKEN_CIRCLETO, TOKEN_X }))
        {
            // Circle point X...
            
            currentPoint.setX(0, text);
        }
        else
        if (tokenPath(new int[] { TOKEN_REGION, TOKEN_ISLAND, TOKEN_CIRCLETO, TOKEN_Y }))
        {
            // Circle point Y...
            
            currentPoint.setY(0, text);
        }
        else
        if (tokenPath(new int[] { TOKEN_REGION, TOKEN_ISLAND, TOKEN_ARCTO, TOKEN_X2 }))
        {
            // Second arc point X...
            
            currentPoint.setX(1, text);
        }
        else
        if (tokenPath(new int[] { TOKEN_REGION, TOKEN_ISLAND, TOKEN_ARCTO, TOKEN_Y2 }))
        {
            // Second arc point Y...
            
            currentPoint.setY(1, text);
        }
        
        // Handle the cursor settings...
        
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_CURSOR, TOKEN_X }))
        {
            // Hot spot X...
            
            currentCursor.setHotSpotX(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_CURSOR, TOKEN_Y }))
        {
            // Hot spot Y...
            
            currentCursor.setHotSpotY(Integer.parseInt(text.trim()));
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_CURSOR, TOKEN_IMAGE }))
        {
            // Load the cursor image
            
            currentCursor.setImageData(loadBytes(archivePath, resourceLoader, findResource(text)));
        }
        else
        if (tokenPath(new int[] { TOKEN_SKIN, TOKEN_CURSOR, TOKEN_NAME }))
        {
            // Load the cursor name
            
            currentCursor.setName(text);
        }
        
    }
}
