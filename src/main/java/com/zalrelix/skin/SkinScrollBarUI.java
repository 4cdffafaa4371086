/*
 * Skins a Swing scroll bar by supplying its arrow buttons, preferred size, minimum thumb size,
 * thumb placement and painting from skin objects passed to the constructor. The basic UI asks the
 * create*Button hooks for the arrows, calls setThumbBounds as the model moves, and calls
 * paintTrack and paintThumb while painting. setThumbBounds keeps thumbRect and the thumb button's
 * bounds in step, and paintThumb later reads the size back from that button. The thumb is drawn
 * from one frame of a stacked state image: fixed end caps, a one-pixel strip stretched between
 * them, and an optional centred grip.
 */
package com.zalrelix.skin;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class SkinScrollBarUI extends BasicScrollBarUI
{
  private InstanceButton increaseButton                 = null;
  private InstanceButton decreaseButton                 = null;
  private InstanceButton thumbButton                    = null;
  private SkinFrame      frame                          = null;
  private InstanceScrollBar scrollbar                   = null;
  private InstanceImage trackImage                      = null;
  /**
   * getMinimumThumbSize returns this same object to every caller, and the basic layout uses it as
   * the lower bound for the thumb.
   */
  private Dimension      minimumThumbSize               = new Dimension(16,16);

  /**
   * Only stores the skin parts; the buttons reach the basic UI later, through createDecreaseButton
   * and createIncreaseButton.
   */
  public SkinScrollBarUI(SkinFrame frame,
                          InstanceScrollBar scrollbar,
                          InstanceButton increaseButton,
                          InstanceButton decreaseButton,
                          InstanceButton thumbButton,
                          InstanceImage trackImage)
  {
    this.frame         = frame;
    this.scrollbar     = scrollbar;
    this.increaseButton= increaseButton ;
    this.decreaseButton= decreaseButton;
    this.thumbButton   = thumbButton;
    this.trackImage    = trackImage;
  }

  public Dimension getMinimumThumbSize()
  {
    return minimumThumbSize;
  }

  /**
   * The component argument is ignored; the size always comes from the skinned scroll bar instance.
   */
  public Dimension getPreferredSize(JComponent c)
  {
    return scrollbar.getPreferredSize();
  }

  /**
   * Returns the same pre-built button on every call, whatever the orientation; if the field is
   * null, the basic UI gets null.
   */
  protected JButton createDecreaseButton(int orientation)
  {
    return decreaseButton;
  }

  protected JButton createIncreaseButton(int orientation)
  {
    return increaseButton;
  }

  /**
   * The early return skips an identical rectangle, so repeated layout passes with an unchanged
   * thumb cause no repaint.
   */
  protected void setThumbBounds(int x, int y, int width, int height)
  {
    /* If the thumbRect is the same, do nothing */
    if (((thumbRect.x == x) && (thumbRect.y == y) && (thumbRect.width == width) && (thumbRect.height == height)))
         return;

    // The union of the old and new thumb areas is computed before thumbRect is overwritten, while
    // it still holds the old bounds. Example: old (0,10,16,20) and new (0,30,16,20) give a repaint
    // of (0,10,17,41), which clears the old position and draws the new one.
    int minX = Math.min(x, thumbRect.x);
    int minY = Math.min(y, thumbRect.y);
    int maxX = Math.max(x+width, thumbRect.x+thumbRect.width);
    int maxY = Math.max(y+height, thumbRect.y+thumbRect.height);

    thumbRect.setBounds(x, y, width, height);
    // The button is moved with the thumb because paintThumb takes its drawing size from the
    // button's bounds, not from thumbBounds.
    thumbButton.setBounds(x,y,width,height);
    scrollbar.repaint(minX, minY, maxX - minX + 1, maxY - minY + 1);
  }

/**
 * Without a track image nothing is drawn. Otherwise the image is sized to the track and drawn at
 * the translated origin, and the translation is undone so later painting is not offset.
 */
protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds)
{
 if(trackImage != null)
 {
   trackImage.setBounds(trackBounds);
   g.translate(trackBounds.x,trackBounds.y);
   trackImage.paintImage(g);
   g.translate(-trackBounds.x,-trackBounds.y);
 }
}

protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds)
{
  // A zero-sized thumb returns before the translate, so there is nothing to undo.
  if(thumbBounds.width == 0 || thumbBounds.height == 0)
      return;

  // Thumb bound rect
  g.translate(thumbBounds.x,thumbBounds.y);

  ComponentButton buttonTemplate = (ComponentButton)thumbButton.getComponentTemplate();
  boolean vertical    = ((FrameScrollBar)scrollbar.getFrameComponent()).getVertical();
  boolean pressed     = false;
  boolean adjusting   = scrollbar.getValueIsAdjusting();
  // Later checks override earlier ones, so a disabled thumb shows state 3 even while it is being
  // dragged (state 2). The template then maps that state to the frame actually stored in the
  // image.
  int imageIndex      = 0;
  if (pressed) imageIndex = 1;
  if (adjusting) imageIndex = 2;
  if (!thumbButton.isEnabled()) imageIndex = 3;
  imageIndex = buttonTemplate.getImageIndex(imageIndex);
  ImageIcon img = buttonTemplate.getBaseImage();
  int width = img.getIconWidth();
  // Frames are stacked vertically in one image. Example: a 64-pixel-tall image with 4 frames gives
  // frames 16 tall, and frame 2 starts at row 32.
  int height = img.getIconHeight()/buttonTemplate.getBaseImageCount();
  int imageOffset = imageIndex * height;

  // The size is grown to at least the two opposite edge clips plus one, so the stretched strip is
  // never negative. Example: top and bottom clips of 4 raise a height of 5 to 9.
  Rectangle rDst = thumbButton.getBounds();
  int[] clip = buttonTemplate.getEdgeClip();
  rDst.width = Math.max( rDst.width,  clip[SkinBorder.EDGE_LEFT] + clip[SkinBorder.EDGE_RIGHT] + 1 );
  rDst.height= Math.max( rDst.height, clip[SkinBorder.EDGE_TOP] + clip[SkinBorder.EDGE_BOTTOM] + 1 );

  // Vertical: the top and bottom caps keep their source height and stretch only across. The single
  // source row just below the top clip is stretched to fill the gap between the caps.
  if (vertical)
  {
    // Draw top clipping region
    g.drawImage(img.getImage(),         0,            0,            rDst.width, clip[SkinBorder.EDGE_TOP],
                                                      0,            imageOffset,
                                                      width,        imageOffset + clip[SkinBorder.EDGE_TOP],
                                                      null);

    // Draw bottom clipping region
    g.drawImage(img.getImage(),         0,            rDst.height-clip[SkinBorder.EDGE_BOTTOM],
                                                      rDst.width,   rDst.height,
                                                      0,            imageOffset + height - clip[SkinBorder.EDGE_BOTTOM],
                                                      width,        imageOffset + height,
                                                      null);

    // Draw top-bottom stretch region
    g.drawImage(img.getImage(),         0,            clip[SkinBorder.EDGE_TOP],
                                                      rDst.width,   rDst.height - clip[SkinBorder.EDGE_BOTTOM],
                                                      0,            imageOffset + clip[SkinBorder.EDGE_TOP],
                                                      width,        imageOffset + clip[SkinBorder.EDGE_TOP] + 1,
                                                      null);

    // Draw center clipping section
    int imageCenterHeight = height - clip[SkinBorder.EDGE_TOP] - clip[SkinBorder.EDGE_BOTTOM] - 1;
    // The grip is the source rows after that one-pixel strip, drawn at natural height and centred.
    // It is drawn only when the thumb is at least 4 pixels taller than the whole frame. Example:
    // frame 16, clips 4 and 4 give a 7-row grip; with a thumb 30 tall it is drawn at rows 11 to
    // 18.
    int middle = (rDst.height - imageCenterHeight)/ 2;
    if (imageCenterHeight + clip[SkinBorder.EDGE_TOP] + clip[SkinBorder.EDGE_BOTTOM] + 4 < rDst.height)
    {
          g.drawImage(img.getImage(),   0,            middle,
                                                      rDst.width,   middle + imageCenterHeight,
                                                      0,            imageOffset + clip[SkinBorder.EDGE_TOP] + 1,
                                                      width,        imageOffset + clip[SkinBorder.EDGE_TOP] + 1 + imageCenterHeight,
                                                      null);

    }
  }
  else
  {
    // Draw left clipping region
    g.drawImage(img.getImage(),         0,            0,
                                                      clip[SkinBorder.EDGE_LEFT],      rDst.height,
                                                      0,            imageOffset,
                                                      clip[SkinBorder.EDGE_LEFT],      imageOffset + height,
                                                      null);

    // Draw right clipping region
    g.drawImage(img.getImage(),         rDst.width - clip[SkinBorder.EDGE_RIGHT],
                                                      0,
                                                      rDst.width,   rDst.height,
                                                      width - clip[SkinBorder.EDGE_RIGHT],
                                                      imageOffset,
                                                      width,        imageOffset + height,
                                                      null);

    // Draw side stretch region
    g.drawImage(img.getImage(),         clip[SkinBorder.EDGE_LEFT],      0,
                                                      rDst.width - clip[SkinBorder.EDGE_RIGHT],
                                                      rDst.height,
                                                      clip[SkinBorder.EDGE_LEFT],      imageOffset,
                                                      clip[SkinBorder.EDGE_LEFT] + 1,  imageOffset + height,
                                                      null);

    // Draw center clipping section
    int imageCenterWidth = width - clip[SkinBorder.EDGE_LEFT] - clip[SkinBorder.EDGE_RIGHT] - 1;
    // Horizontal mirror of the vertical case: the left and right caps keep their source width, one
    // source column is stretched, and the grip is centred across the width.
    int middle = (rDst.width - imageCenterWidth)/ 2;
    if (imageCenterWidth + clip[SkinBorder.EDGE_LEFT] + clip[SkinBorder.EDGE_RIGHT] + 4 < rDst.width)
    {
          g.drawImage(img.getImage(),   middle,       0,
                                                      middle + imageCenterWidth,
                                                      rDst.height,
                                                      clip[SkinBorder.EDGE_LEFT] + 1,  imageOffset,
                                                      clip[SkinBorder.EDGE_LEFT] + 1 + imageCenterWidth,
                                                      imageOffset + height,
                                                      null);
    }
  }

  // Restores the origin shifted at the start, so the caller's Graphics is left as it was received.
  g.translate(-thumbBounds.x,-thumbBounds.y);
}

}
