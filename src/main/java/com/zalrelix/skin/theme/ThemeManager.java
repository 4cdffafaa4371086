package com.zalrelix.skin.theme;

import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.utility.QnextPermission;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JViewport;

import org.xml.sax.SAXException;

/**
 * Manages a set of themes and their corresponding skin frames.
 */
public final class ThemeManager implements ComponentListener {

  /* Minimum time between two nudges */
  private final static long nudgeCooldownMs = 15000;

  /* Built-in nudge effect name */
  private final static String nudgeEffectName = "nudge";

  /* Skin object */
  private Skin skin = null;

  /* Hashtable of theme files and Theme objects */
  private Hashtable<String, Theme> themesByName = new Hashtable<String, Theme>();

  /* The active theme */
  private Theme activeTheme = null;

  /* ArrayList of registered windows */
  private ArrayList<Window> registeredWindows = new ArrayList<Window>();

  /* Hashtable of rendered frames (Components) and FrameInstances */
  private Hashtable<Window, ArrayList<FrameInstance>> frameInstances = new Hashtable<Window, ArrayList<FrameInstance>>();

  /* Frames recently nudged */
  private Hashtable<SkinFrame, Long> lastNudgeTimes = new Hashtable<SkinFrame, Long>();

  /**
   * With a security manager installed, construction needs this permission.
   */
  public ThemeManager(Skin skin) {
    if (System.getSecurityManager() != null)
      System.getSecurityManager().checkPermission(new QnextPermission("ThemeManager new"));
    this.skin = skin;
  }

  /**
   * Loads a local theme file.
   * @param xml The full path of the theme xml file.
   * @param headerOnly Load the header info only
   * @return The loaded theme
   * @throws SAXException Throws an exception if the theme file cannot be parsed
   */
  public synchronized Theme loadTheme(String xml, boolean headerOnly) throws SAXException {
    /* If loading the header and it is already loaded, then there is nothing to do */
    if (headerOnly && themesByName.get(xml) != null) {
      // Callers get null, not the cached header, when this path already has a header, so a null
      // return is not a parse failure.
      return null;
    }
    /* Create a new theme */
    Theme theme = new Theme(skin, xml, headerOnly);
    /* If loading the header, then add it to the hashtable */
    if (headerOnly) {
      // Only header loads are cached, keyed by file path; a full load always parses again and is
      // never stored here, so getThemeHeaders lists headers only.
      themesByName.put(xml, theme);
    }
    return theme;
  }

  /**
   * Returns an array of theme headers only.
   * @return Array of theme headers
   */
  public Theme[] getThemeHeaders() {
    // The array follows Hashtable enumeration order, not load order, and is empty when no header
    // has been loaded.
    Theme[] themes = new Theme[themesByName.size()];
    int i = 0;
    for (Enumeration e = themesByName.elements(); e.hasMoreElements(); ) {
      themes[i++] = (Theme) e.nextElement();
    }
    return themes;
  }

  /**
   * Clears the active theme and removes any active renderer objects.
   */
  public synchronized void clearActiveTheme() {
    /* Loop through registered frames and remove renderer hooks */
    for (int i = 0; i < registeredWindows.size(); i++) {
      // The frame instances of each window are stopped and their opacity restored.
      removeFrameInstances(registeredWindows.get(i));
    }
    activeTheme = null;
  }

  /**
   * Sets the active theme.
   * @param theme The theme to set active.
   */
  public synchronized void setActiveTheme(Theme theme) {
    /* If the theme is already active, get out */
    if (theme == activeTheme) {
      // Identity comparison: passing the current theme again does not rebuild or repaint any
      // window.
      return;
    }
    /* Clear the active theme */
    clearActiveTheme();
    /* Set the active theme */
    activeTheme = theme;
    /* Loop through registered frames and add renderer hooks */
    for (int i = 0; i < registeredWindows.size(); i++) {
      Window window = registeredWindows.get(i);
      // The regular pass rebuilds this window's frame instances for the new theme; applyTheme
      // casts the window to SkinFrame, so every registered window must be one.
      applyTheme(window, false);
      window.repaint();
    }
  }

  /**
   * Returns the active theme.
   * @return The active theme, null if none
   */
  public synchronized Theme getActiveTheme() {
    return activeTheme;
  }

  /**
   * Prepares a component for theme rendering by notifying the active theme that there
   * is something to render.
   * @param frame SkinFrame
   * @param query InstanceQuery
   * @param panelGraphics current graphics context of this skin frame
   * @param viewportInsets Insets of the skin frame contentpane
   * @return Object to pass to restoreComponent
   */
  public ThemeGraphics prepareComponent(SkinFrame frame, InstanceQuery query, Graphics panelGraphics, Insets viewportInsets) {
    // Not synchronized. The caller must accept null here and at every early return below, meaning
    // nothing themed is drawn for this component.
    if (activeTheme == null) {
      return null;
    }
    if (frame == null) {
      return null;
    }
    /* If this object has no theme window id, then skip */
    if (query.getThemeWindowID() == null) {
      return null;
    }
    /* Get the FrameInstances associated with this component */
    ArrayList list = frameInstances.get(frame.getWindow());
    // The lookup key is frame.getWindow(), which must be the same object that was registered and
    // passed to applyTheme.
    if (list == null) {
      return null;
    }
    boolean first = true;
    ThemeGraphics retn = null;
    /* First we have to turn off opaque mode so that the component does not draw its background */
    for (int i = 0; i < list.size(); i++) {
      FrameInstance frameInstance = (FrameInstance) list.get(i);
      // Matches by identity. A table inside a themed scrollpane never matches here, because its
      // FrameInstance holds the scrollpane query instead.
      if (frameInstance.getQuery() == query) {
        // Opacity is saved and cleared once, even when several frame instances share the query.
        // The saved value is not used to restore it; removeFrameInstances restores from the
        // component template.
        if (first) {
          first = false;
          /* Create a return object and initialize it */
          retn = new ThemeGraphics();
          /* Store the current opaque mode */
          retn.enabled = query.getBaseComponent().isOpaque();
          /* Set the component opacity */
          query.getBaseComponent().setOpaque(false);
        }
        /* Tell the frame instance to paint */
        frameInstance.paint(frame, panelGraphics, viewportInsets);
      }
    }
    // Null when no frame instance matched this query.
    return retn;
  }

  /**
   * Restores a component after it has been notified for theme render. Currently does nothing.
   * @param query InstanceQuery
   * @param retn Object from prepareComponent to restore rendering state
   */
  public void restoreComponent(InstanceQuery query, Object retn) {
  }

  /**
   * Returns the parent scrollpane if the query object is a table inside a themed scrollpane,
   * otherwise the query object itself.
   * @param query The query object
   * @return the scrollpane or the query object
   */
  private InstanceQuery resolveScrollPane(InstanceQuery query) {
    if (query instanceof InstanceTable) {
      if (query.getBaseComponent().getParent() instanceof JViewport) {
        if (query.getBaseComponent().getParent().getParent() instanceof InstanceScrollPane) {
          // The table's theme id is copied to the scrollpane, so the frame is bound to the
          // scrollpane and it draws the decoration behind the whole view. This changes the
          // components while frames are still being collected.
          InstanceScrollPane scrollPane = (InstanceScrollPane) query.getBaseComponent().getParent().getParent();
          /* Remove the opaque state of the table and viewport because the themed scrollpane will do the drawing */
          query.getBaseComponent().setOpaque(false);
          scrollPane.getViewport().setOpaque(false);
          /* Get the theme id of this table */
          String themeId = query.getThemeWindowID();
          /* Set the theme id of the parent scrollpane */
          scrollPane.setThemeWindowID(themeId);
          /* Return the scrollpane */
          return scrollPane;
        }
      }
    }
    /* Return the original query object */
    return query;
  }

  /**
   * Resets the theme state of a scrollpane and its table contents.
   * @param query Query object
   */
  private void clearScrollPaneTheme(InstanceQuery query) {
    if (query instanceof InstanceScrollPane) {
      InstanceScrollPane scrollPane = (InstanceScrollPane) query;
      // Reverses resolveScrollPane: opacity comes from the table's template attributes, and
      // clearing the theme id unbinds the scrollpane.
      if (scrollPane.getViewport() != null) {
        if (scrollPane.getViewport().getView() instanceof InstanceTable) {
          InstanceTable table = (InstanceTable) scrollPane.getViewport().getView();
          /* Return the opaque state to the original mode */
          table.setOpaque(table.getComponentTemplate().getAttributes().getOpaque());
          scrollPane.getViewport().setOpaque(table.getComponentTemplate().getAttributes().getOpaque());
          scrollPane.setThemeWindowID(null);
        }
      }
    }
  }

  /**
   * Collects FrameInstance objects for the themeable components. Recursive.
   * @param frame SkinFrame
   * @param instances list of FrameInstance objects
   * @param components list of SkinFrame components
   * @param nudge True to collect nudge frames, false for regular frames
   */
  private void collectFrameInstances(SkinFrame frame, ArrayList<FrameInstance> instances, Component[] components, boolean nudge) {
    /* If no active theme, get out */
    if (activeTheme == null) {
      // With no active theme nothing is collected, and a regular applyTheme then stores an empty
      // list for the window.
      return;
    }
    /* Loop through components */
    for (int i = 0; i < components.length; i++) {
      /* If the component is a subclass of InstanceQuery, then it may be a themeable component */
      if (components[i] instanceof InstanceQuery) {
        InstanceQuery query = (InstanceQuery) components[i];
        /* Get the frames associated with this query object */
        Frame[] frames = activeTheme.getFrames(query.getThemeWindowID());
        /* If the query object has a frame associated with it, then it is themeable */
        if (frames != null) {
          for (int j = 0; j < frames.length; j++) {
            // The pass flag is compared with Frame.isNudge(): the regular pass takes frames that
            // report false, and the nudge pass takes frames that report true.
            if (nudge == frames[j].isNudge()) {
              if (query instanceof InstanceTable) {
                // A table inside a themed scrollpane is replaced by that scrollpane. The recursion
                // below also walks into InstanceQuery containers, so nested themed components are
                // collected too.
                instances.add(new FrameInstance(frame, activeTheme, frames[j], resolveScrollPane(query)));
              } else {
                instances.add(new FrameInstance(frame, activeTheme, frames[j], query));
              }
            }
          }
        }
      }
      /* If the component is a container */
      if (components[i] instanceof Container) {
        /* Collect the frame instances from the container as well */
        collectFrameInstances(frame, instances, ((Container) components[i]).getComponents(), nudge);
      }
    }
  }

  /**
   * Stops the frame instances of a window and restores the component states.
   * @param window Window
   */
  private void removeFrameInstances(Window window) {
    ArrayList list = frameInstances.get(window);
    if (list != null) {
      for (int j = 0; j < list.size(); j++) {
        // Each instance is stopped before its opacity is reset, and the map entry is removed only
        // after all of them are restored.
        FrameInstance frameInstance = (FrameInstance) list.get(j);
        /* Stop the frame instance */
        frameInstance.stop();
        /* Return the opaque state to the original mode */
        frameInstance.getQuery().getBaseComponent().setOpaque(frameInstance.getQuery().getComponentTemplate().getAttributes().getOpaque());
        /* If the body is a scrollpane, then return its original state as well */
        if (frameInstance.getQuery().getBaseComponent() instanceof InstanceScrollPane) {
          clearScrollPaneTheme(frameInstance.getQuery());
        }
      }
      /* Remove frame instances */
      frameInstances.remove(window);
    }
  }

  /**
   * Scans a skin frame for compatible key components and associated them with their counterparts (if any)
   * in the active theme.
   * @param window Window
   * @param nudge True to apply nudge frames, false for regular frames
   */
  private void applyTheme(Window window, boolean nudge) {
    /* If this is not a nudge operation, then dispose of current frame instances */
    if (nudge == false) {
      // Only the regular pass discards existing instances. A nudge pass adds its instances on top
      // of them.
      removeFrameInstances(window);
    }
    /* Get the SkinWindow associated with this frame */
    SkinFrame frame = (SkinFrame)window;
    // The window must be a SkinFrame, or this cast throws.
    SkinWindow skinWindow = frame.getSkinContentPane();
    /* Create an empty list of FrameInstances */
    ArrayList instances = new ArrayList();
    /* Collect frames */
    collectFrameInstances(frame, instances, skinWindow.getComponents(), nudge);
    // Nudge instances are started but not stored in frameInstances, so removeFrameInstances never
    // stops them.
    if (nudge == false) {
      /* Add the list of FrameInstance objects to the hashtable */
      frameInstances.put(window, instances);
    } else {
      /* If this is a nudge operation and there were no nudge frames */
      if (instances.size() == 0) {
        /* Create and play the default nudge effects */
        Effect effect = new Effect(activeTheme);
        // When the theme defines no nudge frames, the built-in nudge sound and a shake effect are
        // played instead.
        effect.setType("audio");
        effect.setSoundPath(nudgeEffectName);
        effect.play(frame);
        effect = new Effect(activeTheme);
        effect.setType("shake");
        effect.play(frame);
      }
    }
    /* Start the frame instances */
    for (int i = 0; i < instances.size(); i++) {
      ((FrameInstance) instances.get(i)).start();
    }
  }

  /**
   * The component has moved. Not implemented.
   * @param event ComponentEvent
   */
  public synchronized void componentMoved(ComponentEvent event) {
  }

  /**
   * The component has been hidden.
   * @param event ComponentEvent
   */
  public synchronized void componentHidden(ComponentEvent event) {
    // Hiding a window stops its decorations. Showing or resizing it builds them again from
    // scratch.
    removeFrameInstances((Window) event.getComponent());
  }

  /**
   * The component has been resized.
   * @param event ComponentEvent
   */
  public synchronized void componentResized(ComponentEvent event) {
    // Every resize discards all instances and restarts their timelines.
    applyTheme((Window) event.getComponent(), false);
  }

  /**
   * The component has been shown.
   * @param event ComponentEvent
   */
  public synchronized void componentShown(ComponentEvent event) {
    applyTheme((Window) event.getComponent(), false);
    event.getComponent().repaint();
  }

  /**
   * A hint to the theme manager to reinitialize the specific skin frame.
   * @param window Window
   */
  public synchronized void reinitializeComponents(Window window) {
    applyTheme(window, false);
  }

  /**
   * Registers the specified skin frame with the theme manager.
   * @param window Window
   */
  public synchronized void registerWindow(Window window) {
    /* Add window to list */
    if (!registeredWindows.contains(window)) {
      registeredWindows.add(window);
      // The contains check keeps the listener from being added twice, which would rebuild the
      // window twice per event.
      window.addComponentListener(this);
    }
  }

  /**
   * Removes the specified skin frame from the theme manager.
   * @param window Window
   */
  public synchronized void unregisterWindow(Window window) {
    if (registeredWindows.contains(window)) {
      /* Remove frame from component cache */
      removeFrameInstances(window);
      /* Remove window from list */
      registeredWindows.remove(window);
      window.removeComponentListener(this);
    }
  }

  /**
   * Applies the nudge frames of the active theme to the skin frame instance.
   * @param frame SkinFrame
   */
  protected synchronized void reapplyTheme(SkinFrame frame) {
    applyTheme(frame.getWindow(), true);
  }

  /**
   * Returns true if this frame can be nudged.
   * @param frame SkinFrame
   * @return True if the frame can be nudged
   */
  public synchronized boolean canNudge(SkinFrame frame) {
    Long lastMs = lastNudgeTimes.get(frame);
    if (lastMs != null) {
      // With the 15000 ms cooldown, a nudge recorded at 100000 blocks a call at 112000 (difference
      // 12000) and allows one at 115000.
      long difference = System.currentTimeMillis() - lastMs.longValue();
      if (difference < nudgeCooldownMs) {
        return false;
      }
    }
    return true;
  }

  /**
   * Nudges a SkinFrame: brings it to the front and starts a nudge timer.
   * @param frame SkinFrame
   * @param nocheck True to nudge frame even if it was last nudged within a certain time period
   * @return True if the nudge succeeded
   */
  public synchronized boolean nudge(SkinFrame frame, boolean nocheck) {
    /* Must be on the swing event thread */
    Skin.validateThread();
    /* If we do not force the nudge */
    if (!nocheck) {
      /* Check if we can nudge frame */
      if (!canNudge(frame)) {
        return false;
      }
      /* Set the nudge time */
      Long now = new Long(System.currentTimeMillis());
      // The time is recorded only for checked nudges. A forced nudge neither checks the cooldown
      // nor starts a new one.
      lastNudgeTimes.put(frame, now);
    }
    /* If the frame window is not visible, then show it */
    if (!frame.getFrame().isVisible()) {
      frame.getWindow().setVisible(true);
    }
    /* Update the window state of the frame */
    if (frame.getWindowState() == SkinFrame.WINDOW_MINIMIZE) {
      frame.setWindowState(SkinFrame.WINDOW_NORMAL);
    }
    frame.getWindow().toFront();
    /* If the active window that has focus is not the frame, then give focus to most recent owner */
    if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() != frame.getWindow()) {
      Component mostRecentFocusOwner = frame.getWindow().getMostRecentFocusOwner();
      if (mostRecentFocusOwner != null) {
        // Focus is requested only when the window has a recorded focus owner; otherwise it is only
        // brought to the front.
        mostRecentFocusOwner.requestFocusInWindow();
      }
    }
    /* Start the nudge timer */
    new NudgeTimer(this, frame);
    return true;
  }
}
