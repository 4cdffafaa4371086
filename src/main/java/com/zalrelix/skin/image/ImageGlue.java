package com.zalrelix.skin.image;

/** Image zoom and shrink rules. */
public class ImageGlue {
   /** Anchor scaling. */
   private int anchor = 0;
   /** Vertical axis of slice, "false" implies horizontal; the default is vertical. */
   private boolean vertical = true;
   /** Start of slice, the default is 0. */
   private int start = 0;
   /** End of slice, the default is 0. */
   private int end = 0;

   /** Access anchor scaling, the default is 0. */
   public int getAnchor() {
      return anchor;
   }

   /** Set anchor scaling, a positive value gives the offset used when shrinking. */
   public void setAnchor(int anchor) {
      // The anchor is the source offset where a shrunk cell starts reading. The renderer pulls it
      // back so the read stays inside the frame.
      this.anchor = anchor;
   }

   /**
    * Access value that describes if the image slices is vertical, the default is the vertical
    * slice.
    */
   public boolean isVertical() {
      return vertical;
   }

   /** Set image slice type, true for vertical, false for horizontal. */
   public void setVertical(boolean vertical) {
      this.vertical = vertical;
   }

   /** Access start of slice, the default is 0. */
   public int getStart() {
      return start;
   }

   /** Set start of image slice. */
   public void setStart(int start) {
      this.start = start;
   }

   /** Access end of slice, the default is 0. */
   public int getEnd() {
      return end;
   }

   /** Set end of image slice. */
   public void setEnd(int end) {
      this.end = end;
   }

   /** Performs a logical test to determine if the slice settings are valid. */
   public boolean isValid() {
      // Glue applies only when the slice has a positive span or an anchor is set. With the
      // defaults (start 0, end 0, anchor 0) it is invalid, and the renderer just scales.
      return end > start || anchor > 0;
   }

   /**
    * Copies all four settings. A null source leaves this glue unchanged.
    */
   public void copy(ImageGlue source) {
      if (source != null) {
         anchor = source.anchor;
         vertical = source.vertical;
         start = source.start;
         end = source.end;
      }
   }
}
