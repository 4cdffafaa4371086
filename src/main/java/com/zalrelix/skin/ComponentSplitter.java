/*
 * Holds the skin settings for a splitter: names for four arrow buttons and, for each orientation,
 * an image with a frame count, a tiling switch and four per-state frame indices. The constructor
 * sets one frame, no tiling and indices 0, 1, 2, 3, so by default each state has its own frame.
 * Protected setters overwrite fields and public getters expose them. output() prints the parent's
 * fields and then these, listing the indices as Normal, Rollover, Pushed, Disabled.
 */
package com.zalrelix.skin;

import javax.swing.ImageIcon;

public class ComponentSplitter extends ComponentTemplate
 {

  private String upButton;
  private String downButton;
  private String rightButton;
  private String leftButton;
  /**
   * Kept apart from verticalTile: it changes only through setVerticalTileSet, output() does not
   * print it, and there is no horizontal counterpart.
   */
  private boolean verticalTileSet;

  private ImageIcon verticalImage;
  private int verticalFrames;
  private boolean verticalTile;
  /**
   * Frame index for each state, in the order Normal, Rollover, Pushed, Disabled. Unlike the menu
   * item and tab defaults, each state starts on a frame of its own.
   */
  private int[] verticalImageIndices;

  private ImageIcon horizontalImage;
  private int horizontalFrames;
  private boolean horizontalTile;
  private int[] horizontalImageIndices;

  public ComponentSplitter()
   {
      super();
      upButton = null;
      downButton = null;
      rightButton = null;
      leftButton = null;
      verticalTileSet = false;

      verticalImage = null;
      verticalFrames = 1;
      verticalTile = false;
      verticalImageIndices = new int[4];
			verticalImageIndices[0] = 0;
			verticalImageIndices[1] = 1;
			verticalImageIndices[2] = 2;
			verticalImageIndices[3] = 3;

			horizontalImage = null;
      horizontalFrames = 1;
      horizontalTile = false;
      horizontalImageIndices = new int[4];
			horizontalImageIndices[0] = 0;
			horizontalImageIndices[1] = 1;
			horizontalImageIndices[2] = 2;
			horizontalImageIndices[3] = 3;


   }

   public void output()
   {
      super.output();

      System.out.println("\tUp Button: " + upButton);
      System.out.println("\tDown Button: " + downButton);
      System.out.println("\tRight Button: " + rightButton);
      System.out.println("\tLeft Button: " + leftButton);
      System.out.println("\tVertical Image: " + verticalImage);
      System.out.println("\tVertical Frames: " + verticalFrames);
      System.out.println("\tVertical Tiled: "+verticalTile);
      System.out.println("\tVertical Image Indices:"+
        "\n\t\t"+"Normal-"+verticalImageIndices[0]+
        "\n\t\t"+"Rollover-"+verticalImageIndices[1]+
        "\n\t\t"+"Pushed-"+verticalImageIndices[2]+
        "\n\t\t"+"Disabled-"+verticalImageIndices[3]);
      System.out.println("\tHorizontal Image: "+horizontalImage);
      System.out.println("\tHorizontal Frames: "+horizontalFrames);
      System.out.println("\tHorizontal Tiled: "+horizontalTile);
      System.out.println("\tHorizontal Image Indices:"+
        "\n\t\t"+"Normal-"+horizontalImageIndices[0]+
        "\n\t\t"+"Rollover-"+horizontalImageIndices[1]+
        "\n\t\t"+"Pushed-"+horizontalImageIndices[2]+
        "\n\t\t"+"Disabled-"+horizontalImageIndices[3]);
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

 /**
  * Returns the frame for state pos from 0 to 3; any other pos gives -1.
  */
 public int getVerticalImageIndex(int pos)
  {
    if(pos >= 0 && pos < verticalImageIndices.length)
      return verticalImageIndices[pos];
    return -1;
  }

  /**
   * An out-of-range pos is ignored.
   */
  protected void setVerticalImageIndex(int pos, int index)
  {
    if(pos >= 0 && pos < verticalImageIndices.length)
      verticalImageIndices[pos] = index;
  }

 public int getVerticalFrames()
 {
   return verticalFrames;
 }

 protected void setVerticalFrames(int val)
 {
   verticalFrames = val;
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

	 protected boolean isVerticalTileSet()
	 {
	   return verticalTileSet;
	 }

	protected void setVerticalTileSet(boolean val)
	 {
		verticalTileSet = val;
	 }

 public boolean getVerticalTile()
 {
   return verticalTile;
 }

 /**
  * Does not change verticalTileSet, which has to be set separately.
  */
 protected void setVerticalTile(boolean val)
 {
   verticalTile = val;
 }

 /**
  * Follows the same rule as getVerticalImageIndex, for the horizontal indices.
  */
 public int getHorizontalImageIndex(int pos)
  {
    if(pos >= 0 && pos < horizontalImageIndices.length)
      return horizontalImageIndices[pos];

    return -1;
  }

  protected void setHorizontalImageIndex(int pos, int index)
  {
    if(pos >= 0 && pos < horizontalImageIndices.length)
      horizontalImageIndices[pos] = index;
  }

 public int getHorizontalFrames()
 {
   return horizontalFrames;
 }

 protected void setHorizontalFrames(int val)
 {
   horizontalFrames = val;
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

 public boolean getHorizontalTile()
 {
   return horizontalTile;
 }

 protected void setHorizontalTile(boolean val)
 {
   horizontalTile = val;
 }
}
