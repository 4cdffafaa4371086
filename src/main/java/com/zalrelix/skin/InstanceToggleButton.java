/*
 * A skinned Swing toggle button that draws itself from a vertical strip of state images held by a
 * component template. The frame button description supplies its text, mnemonic and an icon strip.
 * Mouse and change listeners keep two flags, hovered and pressed, and start or end hover
 * transitions through TransitionThread. paintComponent turns those flags and the enabled state
 * into a row index, then draws the background (split into nine pieces when edge clips are set,
 * stretched whole otherwise), the icon, the text, a focus rectangle and underlines.
 * getPreferredSize(Graphics) measures the same parts to size the button, and an optional Area
 * narrows hit testing.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolTip;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The hovered and pressed fields, not the model's rollover or armed state, choose the image row
 * that gets painted.
 */
public class InstanceToggleButton extends JToggleButton implements InstanceQuery {
  /**
   * Used by both sizing and painting, so the measured width and the drawn layout stay in step: a
   * 16 px icon with 40 px of text takes 61 px.
   */
  private static final int iconTextGap = 5; // between pictures and text
  private ComponentButton componentTemplate = null;
  private FrameButton frameButton = null;
  /**
   * Subtracted from the component size before drawing, and the background is drawn starting at the
   * left and top insets.
   */
  private Insets borderInsets = null;
  private Skin skin = null;
  /**
   * An explicit override: getPreferredSize(Graphics) returns it unchanged when set, and it is also
   * passed to resolvePreferredSize.
   */
  private Dimension preferredSize = null;
  /**
   * When non-null, replaces the rectangular hit test in contains, in component coordinates.
   */
  private Area regionArea = null;
  private ComponentBounds componentBounds = new ComponentBounds();
  /**
   * Only stored and returned here.
   */
  private String themeWindowID = null;
  private boolean hovered = false;
  private boolean pressed = false;

  // Constructors
  public InstanceToggleButton(final SkinFrame frame,
      final ComponentButton componentTemplate, final FrameButton frameButton, final Insets borderInsets) {
    super();
    this.componentTemplate = componentTemplate;
    this.frameButton = frameButton;
    this.borderInsets = borderInsets;
    // frame may be null, as the second constructor passes it; skin then stays null until that
    // constructor assigns it. getPreferredSize falls back to Swing when skin is null, but
    // paintComponent needs a skin.
    if (frame != null) {
      skin = frame.getSkin();
    }

    setRolloverEnabled(true);
    InstanceToolBox.applyAttributes(frameButton, componentTemplate, this);
    setText(frameButton.getText());
    frameButton.getMnemonic().applyTo(this);
    // The icon is a vertical strip of getIconImageCount rows, and paint draws one row per state.
    setIcon(frameButton.getIconImage());
    setInstanceBounds(frame);

    // Add SkinListener for skin change event.
    new SkinAdapter(this, frameButton);

    // Any model change resyncs pressed to the selection, so a selected toggle keeps painting the
    // pressed row.
    addChangeListener(new ChangeListener() {
      public void stateChanged(final ChangeEvent e) {
        pressed = isSelected();
        repaint();
      }
    });

    addMouseListener(new MouseAdapter() {
      public void mouseEntered(final MouseEvent e) {
        // beginTransition may return null. In that case entry requests no repaint here, while exit
        // repaints directly.
        final TransitionThread transition = TransitionThread.beginTransition(InstanceToggleButton.this, true);
        hovered = true;
        if (transition != null) {
          transition.captureEndImage();
        }
      }

      public void mouseExited(final MouseEvent e) {
        final TransitionThread transition = TransitionThread.beginTransition(InstanceToggleButton.this, false);
        hovered = false;
        if (transition != null) {
          transition.captureStartImage();
        }
        else {
          repaint();
        }
      }

      // While the mouse is held, the button shows the state a click would toggle to: an unselected
      // button shows pressed, a selected one shows unpressed.
      public void mousePressed(final MouseEvent e) {
        TransitionThread.endTransition(InstanceToggleButton.this);
        pressed = !isSelected();
      }

      // Resyncs to the selection. The change listener does the same once the model toggles.
      public void mouseReleased(final MouseEvent e) {
        TransitionThread.endTransition(InstanceToggleButton.this);
        pressed = isSelected();
      }
    });
  }

  public InstanceToggleButton(final Skin skin, final ComponentButton componentTemplate,
      final FrameButton frameButton, final Insets borderInsets) {
    // The delegated constructor runs with a null frame and null skin, so skin is only set after it
    // returns.
    this((SkinFrame) null, componentTemplate, frameButton, borderInsets);
    this.skin = skin;
  }

  public void setThemeWindowID(final String id) {
    themeWindowID = id;
  }

  public String getThemeWindowID() {
    return themeWindowID;
  }

  public Insets getBorderInsets() {
    return borderInsets;
  }

  public ComponentBounds getComponentBounds() {
    return componentBounds;
  }

  public javax.swing.JToolTip createToolTip() {
    return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this));
  }

  public void setRegionArea(final Area area) {
    regionArea = area;
  }

  public boolean contains(final int x, final int y) {
    if (regionArea == null) {
      return super.contains(x, y);
    }

    return regionArea.contains(x, y);
  }

  public boolean contains(final Point p) {
    return contains(p.x, p.y);
  }

  // Return to the default state.
  public void resetState() {
    TransitionThread.endTransition(this);
    pressed = false;
    hovered = false;
  }

  // To set hover state and pressed states.
  public void setStates(final boolean hovered, final boolean pressed) {
    this.hovered = hovered;
    this.pressed = pressed;
  }

  public void setEnabled(final boolean e) {
    // Checks the calling thread first. The state is reset only on an actual change, so a button
    // that becomes disabled does not keep a stale hover or pressed look.
    Skin.validateThread();
    if (e != isEnabled()) {
      resetState();
      super.setEnabled(e);
    }
  }

  public void close() {
  }

  public void setInstanceBounds(final SkinFrame frame) {
    InstanceToolBox.updateBounds(frame, this);
  }

  /**
   * Without a skin, Swing's own computation is used; otherwise the resolver gets the explicit
   * override, which may be null.
   */
  public Dimension getPreferredSize() {
    if (skin == null) {
      return super.getPreferredSize();
    }

    return InstanceToolBox.resolvePreferredSize(skin, this, preferredSize);
  }

  public void setPreferredSize(final Dimension size) {
    preferredSize = size;
  }

  public void setExpressionBounds(final Rectangle bounds) {
  }

  /**
   * Width is insets + margins + edge clips, plus the text and icon widths or the base image width.
   * Example: insets 2+2, margins 4+4 and clips 3+3 give 18, and 40 px of text, a 16 px icon and
   * the 5 px gap give 79. Height counts only insets, margins and one base image row, not the text
   * height.
   */
  public Dimension getPreferredSize(final Graphics g) {
    if (preferredSize != null) {
      return preferredSize;
    }

    Skin.prepareGraphics(g);

    Dimension size = new Dimension(0, 0);
    final Insets margins = componentTemplate.getAttributes().getMargins();
    final int[] edgeClip = componentTemplate.getEdgeClip();

    // Make width.
    size.width = borderInsets.left + borderInsets.right + (margins.right + margins.left);
    size.width += (edgeClip[SkinBorder.EDGE_LEFT] + edgeClip[SkinBorder.EDGE_RIGHT]);

    // To set up the length of text and picture.
    java.awt.geom.Rectangle2D textRect = new Rectangle(0, 0, 0, 0);
    final FontMetrics fm = g.getFontMetrics(getFont());
    boolean hasText = false;
    if (getText() != null && getText().length() > 0 && g != null) {
      textRect = fm.getStringBounds(getText(), g);
      hasText = true;
    }

    Rectangle iconRect = new Rectangle(0, 0, 0, 0);
    boolean hasIcon = false;
    if (getIcon() != null) {
      iconRect.width = getIcon().getIconWidth();
      // One row of the icon strip. Only the width feeds the result here.
      iconRect.height = getIcon().getIconHeight() / frameButton.getIconImageCount();
      hasIcon = true;
    }

    // To set up and size in component template.
    int textAndIconWidth = (int) textRect.getWidth() + iconRect.width;
    if (hasIcon && hasText) {
      textAndIconWidth += iconTextGap;
    }
    // With edge clips, or with no base image, the content decides the width; otherwise the
    // background image keeps its natural width.
    if (componentTemplate.isEdgeClipSet() || componentTemplate.getBaseImage() == null) {
      size.width += textAndIconWidth;
    }
    else {
      size.width += componentTemplate.getBaseImage().getIconWidth();
    }

    // Make height.
    size.height = borderInsets.top + borderInsets.bottom + (margins.top + margins.bottom);
    if (componentTemplate.getBaseImage() != null) {
      // Row height of the base image strip, matching how paintComponent slices it.
      size.height += componentTemplate.getBaseImage().getIconHeight() / componentTemplate.getBaseImageCount();
    }

    // InstanceToolBox applies any limits to the computed size.
    return InstanceToolBox.clampSize(this, size);
  }

  public JComponent getBaseComponent() {
    return this;
  }

  public ComponentTemplate getComponentTemplate() {
    return componentTemplate;
  }

  public FrameComponent getFrameComponent() {
    return frameButton;
  }

  // To perform paint functions.
  protected void paintComponent(final Graphics g) {
    Skin.validateThread();
    Skin.prepareGraphics(g);

    // Paint transition between states.
    if (TransitionThread.paintTransition(this, g)) {
      return;
    }

    // The local hovered shadows the field, so hover only shows when InstanceToolBox allows
    // painting it.
    final boolean canPaint = InstanceToolBox.shouldPaint(this);
    final boolean hovered = (this.hovered && canPaint);
    final SkinFrame sframe = SkinWindow.getSkinFrame(this);

    // Paint parent window if necessary.
    if (sframe != null) {
      sframe.getSkinContentPane().clipToContent(this, g);
    }

    // Prepare background for transparent area.
    final ThemeGraphics themeGraphics = skin.getThemeManager().prepareComponent(sframe, this, g, borderInsets);

    // Later checks override earlier ones, so disabled beats pressed, which beats hovered. A
    // pressed and hovered button uses index 2.
    int stateIndex = 0;
    if (hovered) {
      stateIndex = 1;
    }
    if (pressed) {
      stateIndex = 2;
    }
    if (!isEnabled()) {
      stateIndex = 3;
    }

    // Get the index of pictures.
    int imageIndex = componentTemplate.getImageIndex(stateIndex);
    int iconIndex = frameButton.getIconImageIndex(stateIndex);

    // To make the properties of edge clip area.
    final ImageIcon backgroundImage = componentTemplate.getBaseImage();
    final int imageWidth = backgroundImage.getIconWidth();
    // Example: a base image 60 px high with 4 rows gives 15 px rows, so the pressed row index 2
    // starts at y 30.
    final int imageHeight = backgroundImage.getIconHeight() / componentTemplate.getBaseImageCount();
    int srcImageYOffset = imageHeight * imageIndex;
    int srcImageXOffset = 0;

    // To make background.
    final Rectangle rect = getBounds();
    rect.width = rect.width - borderInsets.left - borderInsets.right;
    rect.height = rect.height - borderInsets.top - borderInsets.bottom;

    // Keep the area at least as large as the edge clips.
    int[] edgeClip = componentTemplate.getEdgeClip();
    // Keeps the middle strips at least 1 px, so the corners never overlap. Clips 3 and 3 on a 4 px
    // area widen it to 7.
    rect.width = Math.max(rect.width, edgeClip[SkinBorder.EDGE_LEFT] + edgeClip[SkinBorder.EDGE_RIGHT] + 1);
    rect.height = Math.max(rect.height, edgeClip[SkinBorder.EDGE_TOP] + edgeClip[SkinBorder.EDGE_BOTTOM] + 1);

    g.setColor(getBackground());
    // The background colour is filled only for opaque buttons, so transparent image areas show
    // what lies behind.
    if (isOpaque()) {
      g.fillRect(borderInsets.left, borderInsets.top, rect.width, rect.height);
    }
    int tempX = borderInsets.left;
    int tempY = borderInsets.top;

    // Nine-piece drawing: the four corners are copied 1:1. The edges are stretched from a 1 px
    // strip just inside each corner. The centre is stretched from the inner area, so the borders
    // keep their size at any button size.
    if (componentTemplate.isEdgeClipSet()) { // To judge if the border is scaled or cut.
      g.drawImage(backgroundImage.getImage(), tempX, tempY, tempX + edgeClip[SkinBorder.EDGE_LEFT], tempY + edgeClip[SkinBorder.EDGE_TOP], srcImageXOffset,
          srcImageYOffset, srcImageXOffset + edgeClip[SkinBorder.EDGE_LEFT], srcImageYOffset + edgeClip[SkinBorder.EDGE_TOP], null);
      g.drawImage(backgroundImage.getImage(), tempX + rect.width - edgeClip[SkinBorder.EDGE_RIGHT], tempY, tempX + rect.width,
          tempY + edgeClip[SkinBorder.EDGE_TOP], srcImageXOffset + imageWidth - edgeClip[SkinBorder.EDGE_RIGHT], srcImageYOffset, srcImageXOffset + imageWidth,
          srcImageYOffset + edgeClip[SkinBorder.EDGE_TOP], null);
      g.drawImage(backgroundImage.getImage(), tempX, tempY + rect.height - edgeClip[SkinBorder.EDGE_BOTTOM], tempX + edgeClip[SkinBorder.EDGE_LEFT], tempY
          + rect.height, srcImageXOffset, srcImageYOffset + imageHeight - edgeClip[SkinBorder.EDGE_BOTTOM], srcImageXOffset + edgeClip[SkinBorder.EDGE_LEFT],
          srcImageYOffset + imageHeight, null);
      g.drawImage(backgroundImage.getImage(), tempX + rect.width - edgeClip[SkinBorder.EDGE_RIGHT], tempY + rect.height - edgeClip[SkinBorder.EDGE_BOTTOM],
          tempX + rect.width, tempY + rect.height, srcImageXOffset + imageWidth - edgeClip[SkinBorder.EDGE_RIGHT], srcImageYOffset
              + imageHeight - edgeClip[SkinBorder.EDGE_BOTTOM], srcImageXOffset + imageWidth, srcImageYOffset + imageHeight, null);
      g.drawImage(backgroundImage.getImage(), tempX + edgeClip[SkinBorder.EDGE_LEFT], tempY, tempX + rect.width - edgeClip[SkinBorder.EDGE_RIGHT], tempY
          + edgeClip[SkinBorder.EDGE_TOP], srcImageXOffset + edgeClip[SkinBorder.EDGE_LEFT], srcImageYOffset, srcImageXOffset + edgeClip[SkinBorder.EDGE_LEFT] + 1,
          srcImageYOffset + edgeClip[SkinBorder.EDGE_TOP], null);
      g.drawImage(backgroundImage.getImage(), tempX + edgeClip[SkinBorder.EDGE_LEFT], tempY + rect.height - edgeClip[SkinBorder.EDGE_BOTTOM], tempX
          + rect.width - edgeClip[SkinBorder.EDGE_RIGHT], tempY + rect.height, srcImageXOffset + edgeClip[SkinBorder.EDGE_LEFT], srcImageYOffset + imageHeight
          - edgeClip[SkinBorder.EDGE_BOTTOM], srcImageXOffset + edgeClip[SkinBorder.EDGE_LEFT] + 1, srcImageYOffset + imageHeight, null);
      g.drawImage(backgroundImage.getImage(), tempX, tempY + edgeClip[SkinBorder.EDGE_TOP], tempX + edgeClip[SkinBorder.EDGE_LEFT],
          tempY + rect.height - edgeClip[SkinBorder.EDGE_BOTTOM], srcImageXOffset, srcImageYOffset + edgeClip[SkinBorder.EDGE_TOP], srcImageXOffset
              + edgeClip[SkinBorder.EDGE_LEFT], srcImageYOffset + edgeClip[SkinBorder.EDGE_TOP] + 1, null);
      g.drawImage(backgroundImage.getImage(), tempX + rect.width - edgeClip[SkinBorder.EDGE_RIGHT], tempY + edgeClip[SkinBorder.EDGE_TOP], tempX + rect.width,
          tempY + rect.height - edgeClip[SkinBorder.EDGE_BOTTOM], srcImageXOffset + imageWidth - edgeClip[SkinBorder.EDGE_RIGHT], srcImageYOffset + edgeClip[SkinBorder.EDGE_TOP],
          srcImageXOffset + imageWidth, srcImageYOffset + edgeClip[SkinBorder.EDGE_TOP] + 1, null);
      g.drawImage(backgroundImage.getImage(), tempX + edgeClip[SkinBorder.EDGE_LEFT], tempY + edgeClip[SkinBorder.EDGE_TOP], tempX + rect.width
          - edgeClip[SkinBorder.EDGE_RIGHT], tempY + rect.height - edgeClip[SkinBorder.EDGE_BOTTOM], srcImageXOffset + edgeClip[SkinBorder.EDGE_LEFT], srcImageYOffset
          + edgeClip[SkinBorder.EDGE_TOP], srcImageXOffset + imageWidth - edgeClip[SkinBorder.EDGE_RIGHT], srcImageYOffset + imageHeight - edgeClip[SkinBorder.EDGE_BOTTOM], null);
    }
    else {
      // Without edge clips, the whole state row is stretched over the area.
      g.drawImage(backgroundImage.getImage(), tempX, tempY, tempX + rect.width, tempY + rect.height, srcImageXOffset,
          srcImageYOffset, srcImageXOffset + imageWidth, srcImageYOffset + imageHeight, null);
    }

    // To set up the length of text and picture.
    java.awt.geom.Rectangle2D textRect = new Rectangle(0, 0, 0, 0);
    final FontMetrics fm = g.getFontMetrics(getFont());
    boolean hasText = false;
    if (getText() != null && getText().length() > 0) {
      textRect = fm.getStringBounds(getText(), g);
      hasText = true;
    }

    Rectangle iconRect = new Rectangle(0, 0, 0, 0);
    boolean hasIcon = false;
    if (getIcon() != null) {
      iconRect.width = getIcon().getIconWidth();
      iconRect.height = getIcon().getIconHeight() / frameButton.getIconImageCount();
      hasIcon = true;
    }
    int textAndIconWidth = (int) textRect.getWidth() + iconRect.width;
    if (hasIcon && hasText) {
      textAndIconWidth += iconTextGap;
    }

    int xBase;
    // Left and right alignment respect the template margins; centring ignores them. Example: rect
    // width 100 and content 61 give (39 / 2) + 2 = 21 with a left inset of 2.
    if (getHorizontalAlignment() == LEFT) {
      final Insets margins = componentTemplate.getAttributes().getMargins();
      xBase = borderInsets.left + margins.left;
    }
    else if (getHorizontalAlignment() == RIGHT) {
      final Insets margins = componentTemplate.getAttributes().getMargins();
      xBase = borderInsets.left + rect.width - margins.right - textAndIconWidth;
    }
    else {
      xBase = (rect.width - textAndIconWidth) / 2 + tempX;
    }
    int yBase = tempY;

    if (pressed) {
      // Offset 0 shifts x and offset 1 shifts y, nudging the pressed content.
      xBase += componentTemplate.getOffset(0);
      yBase += componentTemplate.getOffset(1);
    }

    // Paint the icon.
    if (hasIcon) {
      ImageIcon icon = (ImageIcon) getIcon();
      int w = iconRect.width;
      int h = iconRect.height;
      // Picks the icon row for the state and centres it vertically in the area.
      int sy = h * iconIndex;
      int sx = 0;
      int yOffset = (rect.height - iconRect.height) / 2;

      g.drawImage(icon.getImage(), xBase, yOffset + yBase, xBase + w, yOffset + yBase + h, sx, sy, sx + w, sy + h, null);
      // Moves past the icon and the gap so the text starts after it.
      xBase += (iconTextGap + iconRect.width);
    }

    // To set up the position of text, and paint the text.
    if (hasText) {
      if (!isEnabled()) {
        g.setColor(componentTemplate.getAttributes().getDisabledColor());
      }
      else {
        g.setColor(getForeground());
      }
      // Centres the text box vertically, and the string is drawn at that line minus the font's max
      // descent plus 1. Example: height 20 and text height 16 give 18; with a descent of 4 the
      // text is drawn at 15.
      int yAtLine = (int) ((rect.height + textRect.getHeight()) / 2d) + yBase;
      g.drawString(getText(), xBase, yAtLine - fm.getMaxDescent() + 1);

      // Paint the focus line if it has focus.
      if (hasFocus() && isEnabled()) {
        // Drawn only inside a skin frame that wants focus shown. The colour is restored so the
        // underline below uses the text colour.
        if (sframe != null && sframe.showFocus()) {
          Color oriClr = g.getColor();
          g.setColor(skin.getFocusColor());
          g.drawRect(xBase - 2, yAtLine - (int) textRect.getHeight(), (int) (textRect.getWidth() + 4), (int) (textRect
              .getHeight()));
          g.setColor(oriClr);
        }
      }

      // Underline the whole text if hovered, otherwise only the mnemonic character.
      if (hovered && isEnabled()) {
        g.drawLine(xBase, yAtLine - 1, xBase + (int) textRect.getWidth(), yAtLine - 1);
      }
      else {
        String name = getText();
        int index = Mnemonic.indexOfMnemonic(this, name);
        if (index >= 0 && index < name.length()) {
          Rectangle2D prefixBounds = fm.getStringBounds(name.substring(0, index), g);
          Rectangle2D mnemonicBounds = fm.getStringBounds(name.substring(index, index + 1), g);
          int xAtLine = xBase + (int) prefixBounds.getWidth();
          g.drawLine(xAtLine, yAtLine - 1, xAtLine + (int) mnemonicBounds.getWidth(), yAtLine - 1);
        }
      }
    }

    // Restore the background if necessary.
    skin.getThemeManager().restoreComponent(this, themeGraphics);
  }
}
