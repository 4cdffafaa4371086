package com.zalrelix.skin.image;

import com.zalrelix.utility.GIFIcon;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

/** Handles final rendering of image slices. */
public class ImageRenderer {
   /**
    * Keeps the frame in 0..frames-1. With 4 frames, 7 becomes 3 and -2 becomes 0. With 0 frames
    * the result is 0.
    */
   private static int clampFrame(ImageAnimateSet animateSet, int frame) {
      int value = frame;

      if (value >= animateSet.getFrames())
         value = animateSet.getFrames() - 1;
      if (value < 0)
         value = 0;

      return value;
   }

   /**
    * Maps the source rectangle (xx1,yy1)-(xx2,yy2) onto the destination (x1,y1)-(x2,y2), scaling
    * as needed. Icons of any other type draw nothing.
    */
   private static void drawSlice(JComponent component, Graphics g, Icon image, int x1, int y1,
         int x2, int y2, int xx1, int yy1, int xx2, int yy2) {
      // Plain image icon?
      if (image instanceof ImageIcon) {
         // The null observer means no callback is made if the image is still loading.
         g.drawImage(((ImageIcon) image).getImage(), x1, y1, x2, y2, xx1, yy1, xx2, yy2, null);
      }
      // GIF icon paints itself.
      else if (image instanceof GIFIcon) {
         ((GIFIcon) image).paintIcon(component, g, x1, y1, x2, y2, xx1, yy1, xx2, yy2);
      }
   }

   /**
    * Render image onto graphics context by 9-slicing using the given border pads.
    * 
    * @param component the component to which the image is being rendered
    * @param g the graphics context receiving the image
    * @param image the image to render
    * @param animateSet describes the animation characteristics of the image
    * @param frame the frame index, clamped to between 0 and animateSet.getFrames() - 1
    * @param pads the image slicing border pads
    * @param bounds the area within which to render the image
    */
   public static void renderClipped(JComponent component, Graphics g, Icon image,
         ImageAnimateSet animateSet, int frame, int[] pads, Rectangle bounds) {
      // No image?
      if (image == null)
         return;

      if (image == null)
         return;

      // Resolve the frame lookup.
      int frameToUse = clampFrame(animateSet, frame);

      // Compute various.
      int tileWidth = image.getIconWidth() / animateSet.getFrames();
      // The frame width uses integer division, so remainder columns at the right of the strip are
      // never drawn. For example, 100 pixels over 3 frames gives 33.
      int tileHeight = image.getIconHeight();
      int tileX = frameToUse * tileWidth;
      // pads are left, top, right and bottom. The corners copy unscaled. The edges stretch a
      // single source row or column (pad to pad+1), and the centre stretches the interior.
      int tileY = 0;

      // Top-left.
      drawSlice(component, g, image, bounds.x, bounds.y, bounds.x + pads[0], bounds.y + pads[1],
            tileX, tileY, tileX + pads[0], tileY + pads[1]);

      // Top-right.
      drawSlice(component, g, image, bounds.x + bounds.width - pads[2], bounds.y, bounds.x
            + bounds.width, bounds.y + pads[1], tileX + tileWidth - pads[2], tileY, tileX + tileWidth,
            tileY + pads[1]);

      // Bottom-left.
      drawSlice(component, g, image, bounds.x, bounds.y + bounds.height - pads[3], bounds.x
            + pads[0], bounds.y + bounds.height, tileX, tileY + tileHeight - pads[3], tileX + pads[0],
            tileY + tileHeight);

      // Bottom-right.
      drawSlice(component, g, image, bounds.x + bounds.width - pads[2], bounds.y + bounds.height
            - pads[3], bounds.x + bounds.width, bounds.y + bounds.height, tileX + tileWidth - pads[2],
            tileY + tileHeight - pads[3], tileX + tileWidth, tileY + tileHeight);

      // Top-center.
      drawSlice(component, g, image, bounds.x + pads[0], bounds.y, bounds.x + bounds.width
            - pads[2], bounds.y + pads[1], tileX + pads[0], tileY, tileX + pads[0] + 1, tileY + pads[1]);

      // Bottom-center.
      drawSlice(component, g, image, bounds.x + pads[0], bounds.y + bounds.height - pads[3],
            bounds.x + bounds.width - pads[2], bounds.y + bounds.height, tileX + pads[0], tileY
                  + tileHeight - pads[3], tileX + pads[0] + 1, tileY + tileHeight);

      // Left-center.
      drawSlice(component, g, image, bounds.x, bounds.y + pads[1], bounds.x + pads[0], bounds.y
            + bounds.height - pads[3], tileX, tileY + pads[1], tileX + pads[0], tileY + pads[1] + 1);

      // Right-center.
      drawSlice(component, g, image, bounds.x + bounds.width - pads[2], bounds.y + pads[1],
            bounds.x + bounds.width, bounds.y + bounds.height - pads[3], tileX + tileWidth - pads[2],
            tileY + pads[1], tileX + tileWidth, tileY + pads[1] + 1);

      // Center
      drawSlice(component, g, image, bounds.x + pads[0], bounds.y + pads[1], bounds.x + bounds.width
            - pads[2], bounds.y + bounds.height - pads[3], tileX + pads[0], tileY + pads[1], tileX
            + tileWidth - pads[2], tileY + tileHeight - pads[3]);
   }

   /**
    * Render image onto graphics context using stretch and tile rules.
    * 
    * @param component the component to which the image is being rendered
    * @param g the graphics context receiving the image
    * @param image the image to render
    * @param tileSet describes how the image is tiled
    * @param animateSet describes the animation characteristics of the image
    * @param frame the frame index, clamped to between 0 and animateSet.getFrames() - 1
    * @param glue the stretch and shrink rules
    * @param bounds the area within which to render the image
    */
   public static void render(JComponent component, Graphics g, Icon image, ImageTileSet tileSet,
         ImageAnimateSet animateSet, int frame, ImageGlue glue, Rectangle bounds) {
      // No image?
      if (image == null)
         return;

      // Resolve the frame lookup.
      int frameToUse = clampFrame(animateSet, frame);
      // Compute various.
      int tileWidth = image.getIconWidth() / animateSet.getFrames();
      // The frames lie side by side, so frame 2 of 30 pixel frames starts at tileX 60 and tileY is
      // always 0.
      int tileHeight = image.getIconHeight();
      int tileX = frameToUse * tileWidth;
      int tileY = 0;
      // Setup the tile region size.
      int tw = tileSet.isTileX() ? tileWidth : bounds.width;
      // A tiled axis uses the frame size as the cell. Otherwise one cell spans the whole bounds
      // and the frame is fitted to it.
      int th = tileSet.isTileY() ? tileHeight : bounds.height;
      // A zero-sized cell leaves nothing to paint.
      if (tw == 0 || th == 0)
         return;
      // Compute the number of tile regions to cover the region totally.
      int tx = bounds.width / tw;
      // Rounds up so a partial last cell covers the remainder. For example, width 100 with 30
      // pixel cells gives 4 cells, and the last one extends 20 pixels past the edge.
      if (tx * tw < bounds.width)
         tx++;
      int ty = bounds.height / th;
      if (ty * th < bounds.height)
         ty++;

      // Tile in x and y?
      for (int a = 0; a < tx; a++) {
         for (int b = 0; b < ty; b++) {
            // Compute tile offsets.
            int xb = bounds.x + a * tw;
            int yb = bounds.y + b * th;
            // Check for glue rules for x and y.
            boolean stretchable = glue.isVertical() ? th > tileHeight : tw > tileWidth;
            boolean shrinkable = glue.isVertical() ? th < tileHeight : tw < tileWidth;
            // Do glue rules exist?
            boolean gluing = glue.isValid();

            // Need to stretch by glue rules?
            if (gluing && stretchable) {
               // Vertical (top to bottom) slice?
               if (glue.isVertical()) {
                  // Paint top section.
                  if (glue.getStart() > 0) {
                     // Rows above start and from end down copy unscaled to the top and bottom of
                     // the cell. Only rows start..end stretch. For example, frame 20, start 5, end
                     // 15, cell 50 gives top 0..5, middle 5..35, bottom 35..50.
                     drawSlice(component, g, image, xb, yb, xb + tw, yb + glue.getStart(), tileX, tileY,
                           tileX + tileWidth, tileY + glue.getStart());
                  }
                  // Paint middle section.
                  if (glue.getStart() < glue.getEnd()) {
                     drawSlice(component, g, image, xb, yb + glue.getStart(), xb + tw, yb + th
                           - (tileHeight - glue.getEnd()), tileX, glue.getStart(), tileX + tileWidth,
                           glue.getEnd());
                  }
                  // Paint bottom section.
                  if (glue.getEnd() < tileHeight) {
                     drawSlice(component, g, image, xb, yb + th - (tileHeight - glue.getEnd()), xb
                           + tw, yb + th, tileX, tileY + glue.getEnd(), tileX + tileWidth, tileY
                           + tileHeight);
                  }
               } else {
                  // Paint left section.
                  if (glue.getStart() > 0) {
                     // Same split along x. The source columns add tileX, so start and end are
                     // relative to the current frame.
                     drawSlice(component, g, image, xb, yb, xb + glue.getStart(), yb + th, tileX, tileY,
                           tileX + glue.getStart(), tileY + tileHeight);
                  }
                  // Paint middle section.
                  if (glue.getStart() < glue.getEnd()) {
                     drawSlice(component, g, image, xb + glue.getStart(), yb, xb + tw
                           - (tileWidth - glue.getEnd()), yb + th, tileX + glue.getStart(), tileY,
                           tileX + glue.getEnd(), tileY + tileHeight);
                  }
                  // Paint right section.
                  if (glue.getEnd() < tileWidth) {
                     drawSlice(component, g, image, xb + tw - (tileWidth - glue.getEnd()), yb, xb + tw,
                           yb + th, tileX + glue.getEnd(), tileY, tileX + tileWidth, tileY + tileHeight);
                  }
               }
            } // Need to shrink by anchor?
            else if (gluing && shrinkable) {
               // Vertical (top to bottom) slice?
               if (glue.isVertical()) {
                  // Determine the top Y position.
                  int y = tileY + glue.getAnchor();
                  // Move Y up if too low to allow draw.
                  if (y + th > tileHeight)
                     y += tileHeight - (y + th);

                  // Shrinking crops rather than scales: th rows are read from the anchor, moved up
                  // to end at the frame bottom. For example, frame 40, cell 25, anchor 30 gives y
                  // 15 and rows 15..40.
                  drawSlice(component, g, image, xb, yb, xb + tw, yb + th, tileX, y, tileX
                        + tileWidth, y + th);
               } // Horizontal slice.
               else {
                  // Determine the left X position.
                  int x = tileX + glue.getAnchor();
                  // Move X lefter if too right to allow draw.
                  if (x + tw > tileX + tileWidth)
                     x += tileX + tileWidth - (x + tw);

                  // Clamped to the right edge of the current frame. For example, tileX 60, frame
                  // 30, cell 20, anchor 25 gives x 70 and reads columns 70..90.
                  drawSlice(component, g, image, xb, yb, xb + tw, yb + th, x, tileY, x + tw, tileY
                        + tileHeight);
               }
            } // No glue or anchor to apply.
            else {
               // Fits the whole frame to the cell. On a tiled axis the cell equals the frame, so
               // that axis copies 1:1.
               drawSlice(component, g, image, xb, yb, xb + tw, yb + th, tileX, tileY, tileX
                     + tileWidth, tileY + tileHeight);
            }
         }
      }
   }
}
