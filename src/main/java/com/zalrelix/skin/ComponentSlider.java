/*
 * Holds the skin settings for a slider: names for the vertical and horizontal thumbs, an overhang
 * value, and, for each orientation, a track image, a selection image, a frame count, a delay and
 * optional edge clipping. The constructor sets an overhang of -1 and, for each orientation, one
 * frame and a delay of 1000. Protected setters overwrite fields and public getters expose them,
 * with vertical and horizontal settings kept in separate, parallel fields. output() prints the
 * parent's fields and then these, listing a clip only after one of its edges has been set.
 */
package com.zalrelix.skin;

import javax.swing.ImageIcon;

public class ComponentSlider extends ComponentTemplate
 {
   private String verticalThumb;
   private String horizontalThumb;
   /**
    * Starts at -1, and setOverhang stores any value unchanged without a range check.
    */
   private int overhang;

   private ImageIcon verticalImage;
   /**
    * A second image for each orientation, loaded by the same byte lookup as the track image.
    */
   private ImageIcon verticalSelection;
   private int verticalFrames;
   private int verticalDelay;
   /**
    * Indexed by the SkinBorder edge constants and all zero at start; verticalClipSet records
    * whether any edge has been written.
    */
   private int[] verticalEdgeClip;
   private boolean verticalClipSet;

   private ImageIcon horizontalImage;
   private ImageIcon horizontalSelection;
   private int horizontalFrames;
   private int horizontalDelay;
   private int[] horizontalEdgeClip;
   private boolean horizontalClipSet;

   public ComponentSlider()
   {
      super();
      verticalThumb = null;
      horizontalThumb = null;
      overhang = -1;
      verticalImage = null;
      verticalSelection = null;
      verticalFrames = 1;
      verticalDelay = 1000;
      verticalEdgeClip = new int[4];
      verticalEdgeClip[SkinBorder.EDGE_LEFT] = 0;
      verticalEdgeClip[SkinBorder.EDGE_TOP] = 0;
      verticalEdgeClip[SkinBorder.EDGE_RIGHT] = 0;
      verticalEdgeClip[SkinBorder.EDGE_BOTTOM] = 0;
      verticalClipSet = false;

      horizontalImage = null;
      horizontalSelection = null;
      horizontalFrames = 1;
      horizontalDelay = 1000;
      horizontalEdgeClip = new int[4];
      horizontalEdgeClip[SkinBorder.EDGE_LEFT] = 0;
      horizontalEdgeClip[SkinBorder.EDGE_TOP] = 0;
      horizontalEdgeClip[SkinBorder.EDGE_RIGHT] = 0;
      horizontalEdgeClip[SkinBorder.EDGE_BOTTOM] = 0;
      horizontalClipSet = false;

   }


      /**
       * Overhang is printed last, after both orientations; null images print as "null".
       */
      public void output()
   {
      super.output();
      System.out.println("\tVertical Thumb: " + verticalThumb);
      System.out.println("\tHorizontal Thumb: " + horizontalThumb);
      System.out.println("\tVertical Image: " + verticalImage);
      System.out.println("\tVertical Frames: " + verticalFrames);
      System.out.println("\tVertical Delay: " + verticalDelay);
       if(verticalClipSet)
        {
          System.out.println("\tVertical Image Clip:" + "\n\t\t"+
                             "L-"+verticalEdgeClip[SkinBorder.EDGE_LEFT]+"\n\t\t"+
                             "T-"+verticalEdgeClip[SkinBorder.EDGE_TOP]+"\n\t\t"+
                             "R-"+verticalEdgeClip[SkinBorder.EDGE_RIGHT]+"\n\t\t"+
                             "B-"+verticalEdgeClip[SkinBorder.EDGE_BOTTOM]);
        }
      System.out.println("\tHorizontal Image: "+horizontalImage);
      System.out.println("\tHorizontal Frames: "+horizontalFrames);
      System.out.println("\tHorizontal Delay: "+horizontalDelay);

      if(horizontalClipSet)
        {
          System.out.println("\tHorizontal Image Clip:" + "\n\t\t"+
                             "L-"+horizontalEdgeClip[SkinBorder.EDGE_LEFT]+"\n\t\t"+
                             "T-"+horizontalEdgeClip[SkinBorder.EDGE_TOP]+"\n\t\t"+
                             "R-"+horizontalEdgeClip[SkinBorder.EDGE_RIGHT]+"\n\t\t"+
                             "B-"+horizontalEdgeClip[SkinBorder.EDGE_BOTTOM]);
        }
   System.out.println("\tOverhang: "+overhang);
   System.out.println("");
   }

 public String getVerticalThumb()
 {
   return verticalThumb;
 }

 protected void setVerticalThumb(String s)
 {
    verticalThumb = s;
 }

 public String getHorizontalThumb()
 {
   return horizontalThumb;
 }

 protected void setHorizontalThumb(String s)
 {
    horizontalThumb = s;
 }

 /**
  * Returns the live array, so writes through it do not set verticalClipSet.
  */
 public  int[] getVerticalEdgeClip()
 {
   return verticalEdgeClip;
 }

 /**
  * The flag is set before the write, even for a value of 0. pos indexes the four-element array
  * directly and must be 0 to 3.
  */
 protected void setVerticalEdgeClip(int pos, int val)
 {
   verticalClipSet = true;
   verticalEdgeClip[pos] = val;
 }

 protected boolean isVerticalClipSet()
 {
   return verticalClipSet;
 }

 public int getVerticalFrames()
 {
   return verticalFrames;
 }

 protected void setVerticalFrames(int val)
 {
   verticalFrames = val;
 }

 public int getVerticalDelay()
 {
   return verticalDelay;
 }

 protected void setVerticalDelay(int val)
 {
   verticalDelay = val;
 }

 public ImageIcon getVerticalImage()
 {
    return verticalImage;
 }

 protected void setVerticalImage(byte[] b)
 {
   if(b != null)
     verticalImage = Skin.findImage(b);
	}

 public ImageIcon getVerticalSelection()
 {
    return verticalSelection;
 }

 /**
  * A null array keeps the current selection image.
  */
 protected void setVerticalSelection(byte[] b)
 {
   if(b != null)
     verticalSelection = Skin.findImage(b);
	}


 public  int[] getHorizontalEdgeClip()
 {
   return horizontalEdgeClip;
 }

 /**
  * Mirrors setVerticalEdgeClip for the horizontal clip and its flag.
  */
 protected void setHorizontalEdgeClip(int pos, int val)
 {
   horizontalClipSet = true;
   horizontalEdgeClip[pos] = val;
 }

 protected boolean isHorizontalClipSet()
 {
   return horizontalClipSet;
 }

 public int getHorizontalFrames()
 {
   return horizontalFrames;
 }

 protected void setHorizontalFrames(int val)
 {
   horizontalFrames = val;
 }

 public int getHorizontalDelay()
 {
   return horizontalDelay;
 }

 protected void setHorizontalDelay(int val)
 {
   horizontalDelay = val;
 }

 public ImageIcon getHorizontalImage()
 {
    return horizontalImage;
 }

 protected void setHorizontalImage(byte[] b)
 {
   if(b != null)
     horizontalImage = Skin.findImage(b);
	}

 public ImageIcon getHorizontalSelection()
 {
    return horizontalSelection;
 }

 /**
  * A null array keeps the current selection image.
  */
 protected void setHorizontalSelection(byte[] b)
 {
   if(b != null)
     horizontalSelection = Skin.findImage(b);
	}

 public int getOverhang()
 {
   return overhang;
 }

 protected void setOverhang(int val)
 {
   overhang = val;
 }

}
