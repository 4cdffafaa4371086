/*
 * Holds the skin settings for a scroll bar: names for the four arrow buttons and the two thumbs,
 * plus, for each orientation, a track image with a frame count, a delay and optional edge
 * clipping. The constructor sets one frame and a delay of 1000 for both orientations; protected
 * setters overwrite fields and public getters expose them. Vertical and horizontal settings live
 * in separate, parallel fields that never affect each other. output() prints the parent's fields
 * and then these, and shows a clip only once one of its edges has been set.
 */
package com.zalrelix.skin;

import javax.swing.ImageIcon;

public class ComponentScrollBar extends ComponentTemplate
 {

  /**
   * Button and thumb entries are plain strings stored as given; null means none was set.
   */
  private String upButton;
  private String downButton;
  private String rightButton;
  private String leftButton;
  private String verticalThumb;
  private String horizontalThumb;

  private ImageIcon verticalImage;
  /**
   * One frame and a delay of 1000 stay in place until setVerticalFrames or setVerticalDelay is
   * called; neither setter checks its value.
   */
  private int verticalFrames;
  private int verticalDelay;
  /**
   * Indexed by the SkinBorder edge constants; all four start at zero.
   */
  private int[] verticalEdgeClip;
  /**
   * Turns true on the first setVerticalEdgeClip call and stays true.
   */
  private boolean verticalClipSet;

  private ImageIcon horizontalImage;
  private int horizontalFrames;
  private int horizontalDelay;
  private int[] horizontalEdgeClip;
  private boolean horizontalClipSet;

   public ComponentScrollBar()
   {
      super();
      upButton = null;
      downButton = null;
      rightButton = null;
      leftButton = null;
      verticalThumb = null;
      horizontalThumb = null;
      verticalImage = null;
      verticalFrames = 1;
      verticalDelay = 1000;
      verticalEdgeClip = new int[4];
      verticalEdgeClip[SkinBorder.EDGE_LEFT] = 0;
      verticalEdgeClip[SkinBorder.EDGE_TOP] = 0;
      verticalEdgeClip[SkinBorder.EDGE_RIGHT] = 0;
      verticalEdgeClip[SkinBorder.EDGE_BOTTOM] = 0;
      verticalClipSet = false;

      horizontalImage = null;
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
    * Null strings and images print as "null"; each clip array appears only when its flag is set.
    */
   public void output()
   {
      super.output();

      System.out.println("\tUp Button: " + upButton);
      System.out.println("\tDown Button: " + downButton);
      System.out.println("\tRight Button: " + rightButton);
      System.out.println("\tLeft Button: " + leftButton);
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
       System.out.println("");
   }

 public String getUp()
 {
   return upButton;
 }

 protected void setUp(String s)
 {
    upButton = s;
 }

 public String getDown()
 {
   return downButton;
 }

 protected void setDown(String s)
 {
    downButton = s;
 }

 public String getLeft()
 {
   return leftButton;
 }

 protected void setLeft(String s)
 {
    leftButton = s;
 }

 public String getRight()
 {
   return rightButton;
 }

 protected void setRight(String s)
 {
    rightButton = s;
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
  * Returns the live array, so changes made through it do not set verticalClipSet.
  */
 public  int[] getVerticalEdgeClip()
 {
   return verticalEdgeClip;
 }

 /**
  * Sets the flag before the write, so even a stored 0 marks the clip as set. pos indexes the
  * four-element array directly and must be 0 to 3.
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

 /**
  * A null array leaves the current image in place.
  */
 protected void setVerticalImage(byte[] b)
 {
   if(b != null)
     verticalImage = Skin.findImage(b);
	}

 /**
  * Returns the live array in the same way as getVerticalEdgeClip.
  */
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

 /**
  * A null array leaves the current image in place.
  */
 protected void setHorizontalImage(byte[] b)
 {
   if(b != null)
     horizontalImage = Skin.findImage(b);
	}


}
