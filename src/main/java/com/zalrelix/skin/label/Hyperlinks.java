package com.zalrelix.skin.label;

import com.zalrelix.skin.Skin;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Tracks all hyperlink data for a label.
 */
public final class Hyperlinks {
  private ArrayList<HyperReference> references = new ArrayList<HyperReference>();
  private HyperReference[] linkArray = null;
  private int selectedId;
  private boolean pushed;
  private Color[] colors;
  private boolean allActive;
  private int counter;

  /**
   * colors needs three entries: [0] normal, [1] selected, [2] selected and pushed.
   */
  protected void configure(int selectedId, boolean pushed, Color[] colors, boolean allActive) {
    this.selectedId = selectedId;
    this.pushed = pushed;
    this.colors = colors;
    this.allActive = allActive;
  }
  /** Determine if the hyperlink is active. */
  protected boolean isActive(int id) {
    // allActive marks every link active, so all are underlined.
    return selectedId == id || allActive;
  }

  protected Color colorFor(int id) {
    return selectedId == id ? (pushed ? colors[Skin.HYPER_PUSHED] : colors[Skin.HYPER_ROLLOVER]) : colors[Skin.HYPER_NORMAL];
  }
  /** Access next index during link initialization. */
  protected int nextIndex() {
    // Ids start at 1 after reset(), keeping 0 free to mean no link.
    return ++counter;
  }
  /** Reset hyperlink collections prior to decoding. */
  protected void reset() {
    counter = 0;
    linkArray = null;
  }
  /** Add a new reference for tracking. */
  protected void addReference(HyperReference reference) {
    references.add(reference);
  }
  /** Finish registering hyperlinks. */
  protected void finish() {
    // Links are kept in the order added, and the list is emptied for the next pass.
    linkArray = new HyperReference[references.size()];
    references.toArray(linkArray);
    references.clear();
  }
  /** Retrieve array of hyperlink reference data. */
  public HyperReference[] getHyperlinks() {
    return linkArray;
  }
  /** Retrieve array of hyperlink reference data with user object insertion. */
  public HyperReference[] getHyperlinks(Object userObject) {
    for (int loop = 0; loop < linkArray.length; loop++) {
      linkArray[loop].setUserObject(userObject);
    }
    return linkArray;
  }
  /** Process a hyperlink click. */
  public String processHyperlink(int id, int clicks) {
    // Id n maps to position n-1, so references must be added in id order. Only a single click
    // returns a URL; otherwise the result is null.
    if (linkArray != null && clicks == 1 && id > 0 && (id - 1) < linkArray.length) {
      return linkArray[id - 1].getURL();
    }

    return null;
  }
  /** Process hyperlink mouse movement. */
  public void processMovement(JComponent control, int id) {
    if (id > 0)
      control.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    else
      control.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Returns the id under the mouse. It repaints only when that id changes, so underline and colour
   * update.
   */
  public int processMovement(JComponent control, MouseEvent pme, int currentId) {
    int id;

    // Hit testing.
    id = findIdAt(pme);
    if (id > 0)
      control.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    else
      control.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

    // Changed?
    if (currentId != id) {
      // Repaint for underline change.
      control.repaint();
    }

    return id;
  }

  protected int findIdAt(MouseEvent pme) {
    // Search for hyperlink.
    if (linkArray != null) {
      // The first matching link in order wins. The result is 0 when none contains the point.
      for (int loop = 0; loop < linkArray.length; loop++) {
        if (linkArray[loop].contains(pme.getPoint()))
          return linkArray[loop].getID();
      }
    }

    return 0;
  }
}
