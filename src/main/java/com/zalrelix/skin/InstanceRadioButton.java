/*
 * Draws a radio button entirely through the skin, without Swing's own painting. renderContent
 * picks one frame of the template's image strip from the selected, enabled and hovered state,
 * fills the background, and paints the text through a RichLabel, adding a focus box when the frame
 * shows focus. The same method runs with showOutput false to measure the content without drawing,
 * and computePreferredSize builds the preferred size from that measurement. setText keeps two
 * labels in step with the text: one underlines the mnemonic character and one underlines the whole
 * text for hover. A mouse listener sets the hovered flag and repaints.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.label.RichLabel;
import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;

import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JToolTip;

public class InstanceRadioButton extends JRadioButton
  implements InstanceQuery
  {
  /**
   * Pixels between the image and the text; computePreferredSize also adds it once more to the
   * total width.
   */
  private final static int  imageGap = 4;

  private ComponentCheckBox componentCheckBox = null;
  private FrameCheckBox frameCheckBox = null;
  private Insets borderInsets = null;
  private Skin skin = null;
  private Dimension    preferredSize = null;
  /**
   * Set and cleared by the mouse listener, and also cleared by resetState; it chooses the rollover
   * image frame and the fully underlined label.
   */
  private boolean      hovered = false;
  private Area regionArea = null;
  private ComponentBounds componentBounds = new ComponentBounds();
  private String themeWindowID = null;
  /**
   * Frame given at construction, used first when measuring; it is null when the button was built
   * from a Skin, and measuring then looks the frame up from the component.
   */
  private SkinFrame skinFrame = null;

  /**
   * Whole text wrapped in underline tags, shown only while the button is hovered and enabled.
   */
  private RichLabel underlinedLabel = new RichLabel();
  /**
   * Text with only the mnemonic character underlined; this is the normal label and the one used
   * for measuring.
   */
  private RichLabel mnemonicLabel = new RichLabel();

  public InstanceRadioButton(SkinFrame pSkinFrame, ComponentCheckBox pcompTemplate, FrameCheckBox pframeComponent, Insets pborderInsets)
    {
    skinFrame = pSkinFrame;
    componentCheckBox = pcompTemplate;
    frameCheckBox = pframeComponent;
    borderInsets = pborderInsets;

    if (pSkinFrame != null)
      {
      skin = pSkinFrame.getSkin();
      }

    InstanceToolBox.applyAttributes(pframeComponent, pcompTemplate, this);

    setText(pframeComponent.getText());

    pframeComponent.getMnemonic().applyTo(this);

    setRolloverEnabled(true);
    setInstanceBounds(pSkinFrame);

    new SkinAdapter(this, frameCheckBox);

    addMouseListener(new MouseAdapter()
      {
      @Override
      public void mouseEntered(MouseEvent e)
        {
        hovered = true;
        repaint();
        }

      @Override
      public void mouseExited(MouseEvent e)
        {
        hovered = false;
        repaint();
        }
      });
    }

  public InstanceRadioButton(Skin pSkin, ComponentCheckBox pcompTemplate, FrameCheckBox pframeComponent, Insets pborderInsets)
    {
    // skin is set after delegation, so the delegated constructor ran with a null skin and no
    // frame.
    this((SkinFrame)null, pcompTemplate, pframeComponent, pborderInsets);
    skin = pSkin;
    }

  public void setThemeWindowID(String pthemeWindowID)
    {
    themeWindowID = pthemeWindowID;
    }

  public String getThemeWindowID()
    {
    return themeWindowID;
    }

  public Insets getBorderInsets()
    {
    return borderInsets;
    }

  /**
   * Both labels are rebuilt before the Swing text changes. For "Yes" with mnemonic index 0, the
   * mnemonic label becomes "[u]Y[/u]es" and the underlined label "[u]Yes[/u]". An index below 0 or
   * at or past the text length leaves the mnemonic label as the plain text.
   */
  public void setText(String ptext)
    {
    String mnemonicText = ptext;

    int m = Mnemonic.indexOfMnemonic(this, ptext);

    if ((m >= 0) && (m < ptext.length()) && (m >= 0))
      {
      mnemonicText = ptext.substring(0, m) +
        "[u]" + ptext.substring(m, m + 1) + "[/u]" +
        ptext.substring(m + 1);
      }

    underlinedLabel.setText("[u]" + ptext + "[/u]");
    mnemonicLabel.setText(mnemonicText);

    // the above must be set for proper preferred size computation
    super.setText(ptext);
    }

  /**
   * Calling setText again moves the underline in the mnemonic label to the new mnemonic character.
   */
  public void setMnemonic(int mnemonic)
    {
    super.setMnemonic(mnemonic);
    setText(getText());
    }

  public void setMnemonic(char mnemonic)
    {
    super.setMnemonic(mnemonic);
    setText(getText());
    }

  public ComponentBounds getComponentBounds()
    {
    return componentBounds;
    }

  public JToolTip createToolTip()
    {
    return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this));
    }

  public void setRegionArea(Area pregionArea)
    {
    regionArea = pregionArea;
    }

  public boolean contains(int iX, int iY)
    {
    if (regionArea == null)
      {
      return super.contains(iX, iY);
      }
    else
      {
      return regionArea.contains(iX, iY);
      }
    }

  public boolean contains(Point p)
    {
    return contains(p.x, p.y);
    }

  /**
   * Clearing the hover here means a changed enabled state starts without a leftover rollover image
   * or underline.
   */
  public void resetState()
    {
    hovered = false;
    }

  /**
   * Only an actual change of state reaches Swing and resetState; setting the same value does
   * nothing.
   */
  public void setEnabled(boolean pEnabled)
    {
    Skin.validateThread();

    if (pEnabled != isEnabled())
      {
      super.setEnabled(pEnabled);

      resetState();
      }
    }

  public void setInstanceBounds(SkinFrame skinFrame)
    {
    InstanceToolBox.updateBounds(skinFrame, this);
    }

  public Dimension getPreferredSize()
    {
    if (skin == null)
      {
      return super.getPreferredSize();
      }
    else
      {
      return InstanceToolBox.resolvePreferredSize(skin, this, preferredSize);
      }
    }

  public void setPreferredSize(Dimension ppreferredSize)
    {
    preferredSize = ppreferredSize;
    }

  public void setExpressionBounds(Rectangle prectangle)
    {
    }

  /**
   * An explicit size is returned unclamped; otherwise the content is measured against the stored
   * frame or, failing that, the frame found from the component.
   */
  public Dimension getPreferredSize(Graphics g)
    {
    Skin.validateThread();

    if (preferredSize != null)
      {
      // note this is the 'explicit' preferred size;
      // the one returned by getPreferredSize() may be different
      return preferredSize;
      }

    // here we compute the 'default' size (for templates that don't set preferred size)
    SkinFrame frame = skinFrame;
    if (frame == null)
      {
      frame = SkinWindow.getSkinFrame(this);
      }

    return InstanceToolBox.clampSize(this, computePreferredSize(frame));
    }

  // here we compute the 'real' size by measuring the content without painting it
  private Dimension computePreferredSize(SkinFrame skinFrame)
    {
    if (skinFrame == null)
      {
      return new Dimension(0, 0);
      }

    // The component's Graphics is null until it is displayable, so the frame's Graphics is used
    // for font metrics instead; either one is disposed after measuring.
    Graphics g = getGraphics();
    if (g == null)
      {
      g = skinFrame.getFrame().getGraphics();
      }

    // With an empty rectangle and showOutput false, nothing is drawn and only the label's content
    // size comes back; the image is added to the size below.
    Dimension dim = renderContent(g, new Rectangle(0, 0, 0, 0), false);
    g.dispose();

    if (componentCheckBox.getBaseImage() != null)
      {
      dim.height = Math.max(
        dim.height, componentCheckBox.getBaseImage().getIconHeight() /
        componentCheckBox.getBaseImageCount());
      dim.width += componentCheckBox.getBaseImage().getIconWidth() + imageGap;
      }

    Insets margins = componentCheckBox.getAttributes().getMargins();

    dim.height += borderInsets.top + borderInsets.bottom +
      margins.top + margins.bottom + 1;

    dim.width += borderInsets.left + borderInsets.right +
      margins.left + margins.right + imageGap;

    return dim;
    }

  public void close()
    {
    }

  @Override
  public JComponent getBaseComponent()
    {
    return this;
    }

  @Override
  public ComponentTemplate getComponentTemplate()
    {
    return componentCheckBox;
    }

  @Override
  public FrameComponent getFrameComponent()
    {
    return frameCheckBox;
    }

  protected void paintComponent(Graphics g)
    {
    // super.paintComponent is never called, so everything drawn comes from renderContent.
    renderContent(g, getBounds(), true);
    }

  private Dimension renderContent(Graphics g, Rectangle bounds, boolean showOutput)
    {
    if (showOutput)
      {
      Skin.validateThread();
      }

    // When shouldPaint is false, the button never shows the hovered look, even if the mouse is
    // over it.
    boolean shouldPaint = InstanceToolBox.shouldPaint(this);

    boolean rollOver = hovered && shouldPaint;

    SkinFrame skinFrame = SkinWindow.getSkinFrame(this);

    // let the content pane prepare the graphics for this component
    if (skinFrame != null)
      {
      skinFrame.getSkinContentPane().clipToContent(this, g);
      }

    ThemeGraphics themeGraphics = skin.getThemeManager().prepareComponent(skinFrame, this, g, borderInsets);

    // State picks the strip frame: unselected 2 (hovered 5), selected 0 (hovered 1), disabled 4,
    // disabled and selected 3. The disabled cases override hover. getImageIndex then maps the
    // state number to a row of the strip.
    int imageIndex = rollOver ? 5 : 2;

    if (isSelected())
      {
      imageIndex = rollOver ? 1 : 0;
      }

    if (!isEnabled())
      {
      imageIndex = 4;

      if (isSelected())
        {
        imageIndex = 3;
        }
      }

    if (showOutput)
      {
      g.setColor(getBackground());

      // The fill covers only the area inside the border insets, and only when the button is
      // opaque.
      if (isOpaque())
        {
        g.fillRect(borderInsets.left, borderInsets.top,
          bounds.width - (borderInsets.left + borderInsets.right), bounds.height -
          (borderInsets.top + borderInsets.bottom));
        }
      }

    // The colour chosen here is passed to the label through g.getColor().
    if (!isEnabled())
      {
      g.setColor(componentCheckBox.getAttributes().getDisabledColor());
      }
    else
      {
      g.setColor(getForeground());
      }

    Font font = null;

    if (frameCheckBox.getFont() != null)
      {
      font = frameCheckBox.getFont();
      }
    else
      {
      font = componentCheckBox.getAttributes().getFont();
      }

    Point offsetPoint = new Point(0, 0);
    int rightPad = 0;

    // adjust justification
    int justification = Skin.adjustJustification(frameCheckBox.getJustification());

    if (componentCheckBox.getBaseImage() != null)
      {
      int imageWidth = componentCheckBox.getBaseImage().getIconWidth();
      int imageHeight = componentCheckBox.getBaseImage().getIconHeight() /
        componentCheckBox.getBaseImageCount();
      // Source row offset within the strip; with 16 px frames and row 3 the frame starts at y =
      // 48.
      int srcImageY = imageHeight * componentCheckBox.getImageIndex(imageIndex);
      int inx = 0;

      // Right justification puts the image at the right edge; every other justification keeps it
      // at x = 0.
      if (justification == Skin.JUSTIFY_RIGHT)
        {
        inx = bounds.width - componentCheckBox.getBaseImage().getIconWidth();
        }

      if (showOutput)
        {
        g.drawImage(
          componentCheckBox.getBaseImage().getImage(), inx, (bounds.height - imageHeight) / 2,
          inx + imageWidth, (bounds.height - imageHeight) / 2 + imageHeight, 0, srcImageY,
          imageWidth, srcImageY + imageHeight, null);
        }

      // With left justification the text starts after the image and the gap. In other cases only
      // the gap is left on the left, and rightPad keeps the image width plus the gap free on the
      // right.
      if (justification == Skin.JUSTIFY_LEFT)
        {
        offsetPoint.x += componentCheckBox.getBaseImage().getIconWidth() + imageGap;
        }
      else
        {
        offsetPoint.x += imageGap;
        rightPad = componentCheckBox.getBaseImage().getIconWidth() + imageGap;
        }
      }

    RichLabel label = mnemonicLabel;

    if (rollOver && isEnabled() && showOutput)
      {
      label = underlinedLabel;
      }

    // The label's insets add the image offset on the left and rightPad on the right to the border
    // insets, so the text never overlaps the image.
    Insets insets = new Insets(borderInsets.top + offsetPoint.y,
      borderInsets.left + offsetPoint.x, borderInsets.bottom,
      borderInsets.right + rightPad);

    label.setFont(font);
    label.setColor(g.getColor());

    // The returned size is the content's extent even when showOutput is false; measuring and the
    // focus box both rely on it.
    Dimension contentSize = label.paint(g, bounds, insets, justification,
      false, showOutput, 0, false,
      Skin.getHyperlinkColors(), true);

    // render focus
    if (showOutput && hasFocus() && isEnabled() && (skinFrame != null) && skinFrame.showFocus())
      {
      // The box extends 2 pixels past the text on each side. With justification 1 it follows the
      // right-justified text, clear of the image and the right inset.
      int focusX = offsetPoint.x;
      // Centres the box vertically: a 24 px high button with 14 px text gives focusY = 5.
      int focusY = (bounds.height - contentSize.height) / 2;

      if (justification == Skin.JUSTIFY_RIGHT)
        {
        // Example: width 100, right inset 2, rightPad 20 and text width 50 give focusX = 27, so
        // the box runs from x = 25 and is 54 wide.
        focusX = bounds.width - borderInsets.right - rightPad - contentSize.width - 1;
        }

      g.setColor(skin.getFocusColor());
      g.drawRect(focusX - 2, focusY, contentSize.width + 4, contentSize.height);
      }

    // The restore call is paired with prepareComponent above and also runs during measurement,
    // since prepare runs on both paths.
    skin.getThemeManager().restoreComponent(this, themeGraphics);

    return contentSize;
    }
  }
