package qnext.services.api;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinParser;
import com.zalrelix.skin.SkinRegisteredFrame;
import com.zalrelix.skin.SkinUtility;
import com.zalrelix.utility.QnextPermission;

import java.awt.Dimension;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JComponent;
import javax.swing.JFrame;

import qnext.client.ExternalClassLoader;
import qnext.client.server.QnextServerCore;
import qnext.client.zone.ZoneLoader;

/**
 * Allow creation of a skin dialog based on the same skin as the main application
 * Allow retrieval of the window reference of the main application for parenting
 * operations
 */
public final class SkinAPI
{
   private QnextServerCore server = null;
   /**
    * Main application frame
    */
   public static final int FRAME_MAIN = 0;
   /**
    * Pass these constants to getFrame, getSkinFrame and getWindowReference. Other values are
    * treated as FRAME_MAIN.
    */
   public static final int FRAME_LIVE = 1; // Represents the live zone window
   /**
    * Within LiveZoneWindow, represents the frame specific to the zone, not
    * layout
    */
   public static final int FRAME_ZONE = 2;

   public SkinAPI(QnextServerCore serverCore)
   {
      server = serverCore;
   }

   /**
    * Creates a skin dialog and caches it into the JVM. All other similar titled
    * dialogs must wait for the other load to finish
    * 
    * @param title
    *           String Loaded from string table, formatted so resource overrides
    *           can override
    * @param initiallyVisible
    *           boolean
    * @param minDimension
    *           Dimension If null then initial value is exact size of skin. Dialog
    *           will be evaluated and re-sized if necessary If larger values are
    *           given then those will be the starting values
    * @param parent
    *           JFrame Parent frame, use gui classes to retrieve frame
    * @return SkinDialog With all components loaded, optionally visible
    */
   public SkinDialog createTemplateSkinFrame(String title, boolean initiallyVisible, Dimension minDimension, JFrame parent)
   {
      // The caller's title goes in the second position, and "Default.Title" is passed as the
      // first.
      return getUtility().createTemplateSkinFrame("Default.Title", title, initiallyVisible, minDimension, parent);
   }

   /**
    * Creates a skin dialog and caches it into the JVM. All other similar titled
    * dialogs must wait for the other load to finish The main frame is set as
    * the parent Uses default title of "Default.Title"
    * 
    * @param title
    *           String Loaded from string table, formatted so resource overrides
    *           can override
    * @param initiallyVisible
    *           boolean
    * @param minDimension
    *           Dimension If null then initial value is exact size of skin. Dialog
    *           will be evaluated and re-sized if necessary If larger values are
    *           given then those will be the starting values
    * @return SkinDialog With all components loaded, optionally visible
    */
   public SkinDialog createTemplateSkinFrame(String title, boolean initiallyVisible, Dimension minDimension)
   {
      // With no parent given, the dialog is parented to server.getFrame(), the same frame
      // getFrame(FRAME_MAIN) returns.
      return getUtility().createTemplateSkinFrame("Default.Title", title, initiallyVisible, minDimension, server.getFrame());
   }

   /**
    * Creates a skin dialog and caches it into the JVM. All other similar titled
    * dialogs must wait for the other load to finish Uses default title of
    * "Default.Title"
    * 
    * @param title
    *           String Loaded from string table, formatted so resource overrides
    *           can override
    * @param initiallyVisible
    *           boolean
    * @param minDimension
    *           Dimension If null then initial value is exact size of skin. Dialog
    *           will be evaluated and re-sized if necessary If larger values are
    *           given then those will be the starting values
    * @param handler
    *           int One of the FRAME constants in this class
    * @return SkinDialog With all components loaded, optionally visible
    */
   public SkinDialog createTemplateSkinFrame(String title, boolean initiallyVisible, Dimension minDimension, int handler)
   {
      return getUtility().createTemplateSkinFrame("Default.Title", title, initiallyVisible, minDimension, getFrame(handler));
   }

   /**
    * Load a custom skinned component with same title as other dialogs Uses the
    * main skin frame
    * 
    * @param title
    *           String
    * @param initiallyVisible
    *           boolean
    * @param setComp
    *           JComponent Content pane to use
    * @return SkinDialog
    */
   public SkinDialog createTemplateSkinFrame(String title, boolean initiallyVisible, JComponent setComp)
   {
      return getUtility().createTemplateSkinFrame("Default.Title", title, initiallyVisible, setComp, server.getFrame());
   }

   /**
    * Load a custom skinned component with same title as other dialogs
    * 
    * @param title
    *           String
    * @param initiallyVisible
    *           boolean
    * @param setComp
    *           JComponent Content pane to use
    * @param parent
    *           JFrame Parent frame, use gui classes to retrieve frame
    * @return SkinDialog
    */
   public SkinDialog createTemplateSkinFrame(String title, boolean initiallyVisible, JComponent setComp, JFrame parent)
   {
      return getUtility().createTemplateSkinFrame("Default.Title", title, initiallyVisible, setComp, parent);
   }

   /**
    * Load a custom skinned component with the given title Uses the main skin
    * frame
    * 
    * @param title
    *           String
    * @param fileName
    *           String
    * @param initiallyVisible
    *           boolean
    * @param setComp
    *           JComponent Content pane to use
    * @return SkinDialog
    */
   public SkinDialog createTemplateSkinFrame(String title, String fileName, boolean initiallyVisible, JComponent setComp)
   {
      // This overload passes title and fileName through as given instead of substituting
      // "Default.Title".
      return getUtility().createTemplateSkinFrame(title, fileName, initiallyVisible, setComp, server.getFrame());
   }

   /**
    * Load a custom skinned component with same title as other dialogs
    * 
    * @param title
    *           String
    * @param initiallyVisible
    *           boolean
    * @param setComp
    *           JComponent Content pane to use
    * @param handler
    *           int One of the FRAME constants in this class
    * @return SkinDialog
    */
   public SkinDialog createTemplateSkinFrame(String title, boolean initiallyVisible, JComponent setComp, int handler)
   {
      return getUtility().createTemplateSkinFrame("Default.Title", title, initiallyVisible, setComp, getFrame(handler));
   }

   /**
    * Creates an uncached SkinFrame, must give all information about the layout
    * 
    * @param owner
    *           Object
    * @param title
    *           String Loaded from string table, formatted so resource overrides
    *           can override
    * @param initiallyVisible
    *           boolean
    * @param fileName
    *           String file name inside jar
    * @param resourcePrefix
    *           String path to the file up to the packages
    * @param layoutName
    *           String
    * @param setRefOnly
    *           Set to true if the frame should only be held by reference
    * @return SkinRegisteredFrame
    */
   public SkinRegisteredFrame createSkinRegisteredFrame(final Object owner, final String title, final boolean initiallyVisible, final String fileName, final String resourcePrefix, final String layoutName,
         final boolean setRefOnly)
   {
      // Frame creation runs inside doPrivileged, so the jar is read under this class's permissions
      // rather than the calling extension's.
      return AccessController.doPrivileged(new PrivilegedAction<SkinRegisteredFrame>()
      {
         public SkinRegisteredFrame run()
         {
            return createRegisteredFrame(owner, title, initiallyVisible, fileName, resourcePrefix, layoutName, setRefOnly);
         }
      });
   }
   
   /**
    * Get a standard SkinParser, the jar containing the standard dialogs will be the source of all resources
    * @param dialogSrc String base.xml file name, usually 'base.xml'
    * @return SkinParser A reference to the parser object. May return null if an exception has been caught
    */
   public SkinParser loadCommonDialogExtension(final String dialogSrc)
   {
      return AccessController.doPrivileged(new PrivilegedAction<SkinParser>()
      {
         public SkinParser run()
         {
            return loadCommonDialogParser(dialogSrc);
         }
      });
   }

   private SkinParser loadCommonDialogParser(String dialogSrc)
   {
      try
      {
         // The install path is joined directly to "services/commondialogs.jar", so it must end
         // with a separator. Resources are read under com/zalrelix/common/dialog.
         String fullPath = server.getInstallPath() + "services/commondialogs.jar";
         return new SkinParser(server.skin, fullPath, dialogSrc, "com/zalrelix/common/dialog", false, true, false);
      }
      catch (Exception ParseError)
      {
         ParseError.printStackTrace();
      }
      return null;
   }

   private SkinRegisteredFrame createRegisteredFrame(Object owner, String title, boolean visible, String fileName, String resourcePrefix, String layoutName, boolean setRefOnly)
   {
      // Only owners whose class came from an ExternalClassLoader get a frame, built from that
      // loader's jar. Any other owner, or a failure while building, gives null.
      if (owner.getClass().getClassLoader() instanceof ExternalClassLoader)
      {
         try
         {
            ExternalClassLoader loader = (ExternalClassLoader) owner.getClass().getClassLoader();
            return new SkinRegisteredFrame(title, visible, fileName, loader.getJarPath(), resourcePrefix, layoutName, setRefOnly);
         }
         catch (Exception FrameError)
         {
            FrameError.printStackTrace();
         }
      }
      return null;
   }
   
   /**
    * Get a standard SkinParser based on the layout jar
    * @param dialogSrc String base.xml file name, usually 'base.xml'
    * @param contentsFolder String path to contents folder
    * @return SkinParser A reference to the parser object. May return null if an exception has been caught
    */
   public SkinParser loadBaseSkinExtension(final String dialogSrc, final String contentsFolder)
   {
      return AccessController.doPrivileged(new PrivilegedAction<SkinParser>()
      {
         public SkinParser run()
         {
            return loadBaseSkinParser(dialogSrc, contentsFolder);
         }
      });
   }

   private SkinParser loadBaseSkinParser(String dialogSrc, String contentsFolder)
   {
      try
      {
         // Reads from the layout jar, with contentsFolder as the resource prefix. A parse failure
         // is printed and null is returned.
         return new SkinParser(server.skin, server.getLayoutJarPath(), dialogSrc, contentsFolder, false, true, false);
      }
      catch (Exception ParseError)
      {
         ParseError.printStackTrace();
      }
      return null;
   }

   /**
    * Get a standard SkinParser
    * @param owner Object extension that owns the skin resources
    * @param fileName String file name inside jar
    * @param resourcePrefix String path to the file up to the packages
    * @return SkinParser A reference to the parser object. May return null if an exception has been caught
    */
   public SkinParser loadSkinExtension(final Object owner, final String fileName, final String resourcePrefix)
   {
      return AccessController.doPrivileged(new PrivilegedAction<SkinParser>()
      {
         public SkinParser run()
         {
            return loadSkinParser(owner, fileName, resourcePrefix);
         }
      });
   }

   private SkinParser loadSkinParser(Object owner, String fileName, String resourcePrefix)
   {
      // Zone loaders are checked before ExternalClassLoader. An owner from any other loader gets
      // null.
      if (owner.getClass().getClassLoader() instanceof ZoneLoader.ZoneClassLoader)
      {
         try
         {
            ZoneLoader.ZoneClassLoader loader = (ZoneLoader.ZoneClassLoader) owner.getClass().getClassLoader();
            // For zone loaders, a fileName that repeats the prefix is made relative to it. For
            // example, prefix "com/x" with "com/x/skin.xml" gives "skin.xml", with leading "/" and
            // "\" removed.
            if (fileName.startsWith(resourcePrefix))
            {
               fileName = fileName.substring(resourcePrefix.length());
               while (fileName.startsWith("/") || fileName.startsWith("\\"))
               {
                  fileName = fileName.substring(1);
               }
            }
            return new SkinParser(server.skin, loader, fileName, resourcePrefix, false, true, false);
         }
         catch (Exception FrameError)
         {
            FrameError.printStackTrace();
         }
      }
      else if (owner.getClass().getClassLoader() instanceof ExternalClassLoader)
      {
         try
         {
            ExternalClassLoader loader = (ExternalClassLoader) owner.getClass().getClassLoader();
            // The ExternalClassLoader path uses fileName unchanged and reads from the loader's
            // jar.
            return new SkinParser(server.skin, loader.getJarPath(), fileName, resourcePrefix, false, true, false);
         }
         catch (Exception ParserError)
         {
            ParserError.printStackTrace();
         }
      }
      return null;
   }

   /**
    * Retrieve a reference to any of the frames
    * 
    * @param skinFrame
    *           int One of the FRAME constants in this class
    * @return JFrame
    */
   public JFrame getFrame(int skinFrame)
   {
      // FRAME_LIVE maps to getFrame2 and FRAME_ZONE to getMainFrame. FRAME_MAIN and every unknown
      // value fall through to getFrame.
      switch (skinFrame)
      {
         case FRAME_LIVE:
            return server.getFrame2();
         case FRAME_ZONE:
            return server.getMainFrame();
         default:
            break;
      }
      return server.getFrame();
   }

   /**
    * Returns native window reference of the skin frame DO NOT SAVE THIS
    * REFERENCE Use this reference to parent other windows in the same process
    * 
    * @param skinFrame
    *           int One of the FRAME constants in this class
    * @throws SecurityException
    *            Security exception occurs as this frame is not visible to normal
    *            service security
    * @return int 0 or window handle that this value represents
    */
   public int getWindowReference(int skinFrame)
   {

      // Goes through getSkinFrame, so the same permission check applies here.
      return getWindowReference(getSkinFrame(skinFrame));
   }

   /**
    * Returns native window reference of the skin frame DO NOT SAVE THIS
    * REFERENCE Use this reference to parent other windows in the same process
    * 
    * @param skinFrame SkinFrame
    * @return int 0 or window handle that this value represents
    */
   public int getWindowReference(SkinFrame skinFrame)
   {
      if (skinFrame != null)
      {
         // 0 is returned when there is no frame. Otherwise the handle comes from the frame's
         // content pane.
         return skinFrame.getSkinContentPane().getNativeWindowHandle();
      }
      else
      {
         return 0;
      }
   }

   /**
    * Retrieve a reference to a skin frame
    * 
    * @param skinFrame
    * @throws SecurityException
    *            Security exception occurs as this frame is not visible to normal
    *            service security
    * @return SkinFrame
    */
   public SkinFrame getSkinFrame(int skinFrame)
   {
      java.lang.SecurityManager sm = System.getSecurityManager();
      // The permission check runs before any lookup. Callers without the getSkinFrame permission
      // get a SecurityException.
      sm.checkPermission(new QnextPermission("getSkinFrame"));
      switch (skinFrame)
      {
         // Only FRAME_ZONE gets the zone window. Every other value, FRAME_LIVE included, returns
         // the main window.
         case FRAME_ZONE:
            return server.getZoneWindow();
         default:
            break;
      }
      return server.qnextApp;
   }

   /**
    * Get the skin engine, most skins will not require it unless they have a
    * dependency on an external class not loaded by the application
    * 
    * @return Skin Reference to skin
    */
   public Skin getSkin()
   {
      return server.skin;
   }

   /**
    * Retrieve the utility class, the utility is used to create skin elements
    * based on the image data of the skin.xml file itself
    * 
    * @return SkinUtility Reference to skin utility
    */
   public SkinUtility getUtility()
   {
      return server.skin.utility;
   }

   /**
    * Turn a skin dialog into a tool window
    * 
    */
   public void dialogToToolWindow(SkinDialog target)
   {
      server.serverBridge.disableResizing(target);
   }
}
