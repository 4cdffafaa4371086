/*
 * Paints the splash: the current frame's image at the origin, then each overlay text line through
 * one reused RichLabel. Its preferred size is the model size, which the dialog's pack uses.
 * updateText changes a line's value in the model and repaints. On the event dispatch thread it
 * repaints directly; from other threads it goes through SWOP.
 */
package com.zalrelix.splash;

import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.label.RichLabel;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JPanel;

/**
 * Panel that paints the current frame image and the overlay text fields
 */
public class SplashPanel extends JPanel
   {
   private RichLabel label = new RichLabel();
   private SplashModel model = null;
   private AnimationFrame frame = null;
   /**
    * Filled from the model on the first paint and reused after that, so lines added to the model
    * later are not drawn.
    */
   private TextLine[] lines = null;
   
   public SplashPanel(SplashModel model)
      {
      super();

      this.model = model;
      setBorder(null);
      setOpaque(true);      
      } // constructor
   
   /**
    * @see java.awt.Component#getPreferredSize()
    */
   public Dimension getPreferredSize() 
      {
      return model.getSize();
      }

   /**
    * @param frame <code>AnimationFrame</code>
    */
   public void setFrame(AnimationFrame frame)
      {
      this.frame = frame;
      } // method
   
   public void updateText(String id, String text)
      {
      TextLine line = model.getTextLine(id);
            
      if (line != null)
         {
         line.setValue(text);         
         
         // Off the dispatch thread the repaint is handed to SWOP. On it, paintImmediately draws at
         // once, so the new text shows before the caller continues.
         if (!EventQueue.isDispatchThread())
            new SWOP(SWOP.OP_REPAINT_COMPONENT, this, null).go();
         else
            paintImmediately(getBounds());
         }      
      } // method
   
   /**
    * @see javax.swing.JComponent#paintComponent(Graphics)
    */
   public void paintComponent(Graphics g) 
      {
      super.paintComponent(g);
      
      // A frame must be set before the first paint. A frame without an image still gets its text
      // drawn.
      if (frame.getImage() != null)
         g.drawImage(frame.getImage().getImage(), 0, 0, null);
         
      boolean isLTR = Skin.getComponentOrientation().isLeftToRight();
      
      if (lines == null)
         lines = model.getTextLines();

      // draw the overlay text fields
      Point p = new Point();      
   
      label.setFont(model.getFont());
               
      for (int i = 0; i < lines.length; i++)
         {
         // Right-to-left orientation uses the rx/ry coordinates instead of x/y.
         p.x = isLTR ?  lines[i].getX() : lines[i].getRx();
         p.y = isLTR ?  lines[i].getY() : lines[i].getRy();
         
         label.setText(lines[i].getValue());
         label.setColor(lines[i].getColor());
         
         // find the RichLabel bounds without drawing
         Insets insets = new Insets(0,0,0,0);
         
         // With the draw flag false, this first pass only measures the text and yields its size.
         Dimension size = label.paint(
            g, 
            getBounds(),
            insets, 
            Skin.JUSTIFY_LEFT, 
            false, 
            false, 
            0, 
            false,
            Skin.getHyperlinkColors(), false);      
         
         // Places the baseline at p.y. For right-to-left it also makes the text end at p.x, so
         // with p.x 300 and width 80 the left inset is 220.
         insets.set(
            p.y - label.getInitialAscent(), 
            isLTR ? p.x : p.x - size.width,           
            0,
            0);
         
         // Second pass with the draw flag true, which actually paints the line at the computed
         // insets.
         label.paint(
            g, 
            getBounds(), 
            insets, 
            Skin.JUSTIFY_LEFT, 
            false, 
            true, 
            0, 
            false,
            Skin.getHyperlinkColors(), 
            false);      
         } // for num lines      
      } // paintComponent   
   } // class SplashPanel
