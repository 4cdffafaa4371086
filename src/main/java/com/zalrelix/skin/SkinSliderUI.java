/*
 * Skins a Swing slider: a track image and a highlight image are painted across the slider, and the
 * thumb is painted by a skin button. The constructor stores only the slider, so setComponents must
 * run before any painting, because getThumbSize and paintThumb use thumbButton. The basic UI's
 * paint cycle calls paintTrack, which draws the base track and then the highlight clipped to end
 * at the thumb's centre. Focus painting is switched off.
 */
package com.zalrelix.skin;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

public class SkinSliderUI extends BasicSliderUI
{
  private InstanceButton thumbButton                    = null;
  private SkinFrame      frame                          = null;
  private InstanceSlider slider                         = null;
  private InstanceImage trackImage                      = null;
  private InstanceImage highlightImage                  = null;

  public SkinSliderUI(InstanceSlider slider)
  {
    super(slider);
    this.slider  = slider;
  }

  protected void setComponents(SkinFrame     aFrame,
                               InstanceButton aThumbButton,
                               InstanceImage  aTrackImage,
                               InstanceImage  aHighlightImage)
  {
    frame          = aFrame;
    thumbButton    = aThumbButton;
    trackImage     = aTrackImage;
    highlightImage = aHighlightImage;
  }

  public Dimension getPreferredSize(JComponent c)
  {
    return slider.getPreferredSize();
  }

  /**
   * Adds one pixel along the slider's axis. Example: a 10x20 button on a horizontal slider gives
   * 11x20.
   */
  protected Dimension getThumbSize()
  {
    Dimension size = new Dimension(thumbButton.getPreferredSize());

    if (slider.getOrientation() == JSlider.VERTICAL)
        size.height++;
    else
         size.width++;

    return size;
  }

/**
 * A negative template overhang means "use the thumb length". The track is then shortened by the
 * whole overhang and shifted by half of it, so it runs between the thumb's centres at the two
 * ends. Example: overhang 10 on a 200-wide slider draws a 190-wide track starting 5 in.
 */
public void paintTrack(Graphics g, InstanceImage trackImage,boolean highlight)
{
  if( trackImage != null)
  {
    Rectangle r = slider.getBounds();
    int overhang = ((ComponentSlider)slider.getComponentTemplate()).getOverhang();

    Dimension thumbSize = getThumbSize();
    if (overhang < 0)
       if(slider.getOrientation() == JSlider.VERTICAL)
         overhang = thumbSize.height;
       else
         overhang = thumbSize.width;
    // To set up a clip region
    Shape oldClip = g.getClip();
    Rectangle newClip = slider.getBounds();

    if (slider.getOrientation() == JSlider.VERTICAL)
    {
      if(highlight)
      {
        Rectangle trackRect = g.getClipBounds();
        // Highlight clip for a vertical slider: from the top down to the thumb's centre,
        // intersected with the current clip so painting cannot spill outside it. Example: thumb y
        // 40 and height 10 give a clip 45 tall.
        newClip.height = thumbRect.y+thumbRect.height/2;
        g.setClip(trackRect.intersection(new Rectangle(0,0, newClip.width, newClip.height)));
      }
      g.translate(0, overhang/2);
      r.height -= (overhang);
    }
    else
    {
      if(highlight)
      {
        Rectangle trackRect = g.getClipBounds();
        newClip.width = thumbRect.x+thumbRect.width/2;
        g.setClip(trackRect.intersection(new Rectangle(0, 0, newClip.width, newClip.height)));
      }
      g.translate(overhang/2, 0);
      r.width -= (overhang);
    }

    trackImage.setBounds(r);
    trackImage.paintImage(g);

    // Undoes the overhang shift before the saved clip is restored, so the Graphics is returned
    // unchanged.
    if(slider.getOrientation() == JSlider.VERTICAL)
       g.translate(0, -overhang/2);
    else
       g.translate(-overhang/2, 0);

    // Need to make sure the old clip get recovered.
    g.setClip(oldClip);
  }
}

  /**
   * The base track is drawn first, so the clipped highlight lands on top of it.
   */
  public void paintTrack(Graphics g)
  {
    paintTrack(g,trackImage,false);
    paintTrack(g,highlightImage,true);
  }

  /**
   * Left empty so the basic UI draws no focus rectangle.
   */
  public void paintFocus(Graphics g)
  {
  }

  /**
   * The bounds and enabled state are copied to the button on every paint, so it always matches the
   * current thumbRect and the slider's state.
   */
  public void paintThumb(Graphics g)
  {
    thumbButton.setBounds(thumbRect);
    g.translate(thumbRect.x, thumbRect.y);
    thumbButton.setEnabled(slider.isEnabled());
    thumbButton.paintContent(g,frame);
    g.translate(-thumbRect.x, -thumbRect.y);

    return;
  }
}
