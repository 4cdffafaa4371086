/*
 * Holds the skin settings for a tab: an inner border name, a framed base image with per-state
 * frame indices, optional edge clipping, two pairs of offsets and a shift. The constructor sets no
 * image, zero frames and clips, all indices to 0, both offset pairs to 1,1 and a shift of 0.
 * Protected setters overwrite these and public getters expose them, and output() prints the
 * parent's fields followed by these to standard output.
 */
package com.zalrelix.skin;

import javax.swing.ImageIcon;

public class ComponentTab extends ComponentTemplate
 {
  private ImageIcon baseImage;
  private int baseImageCount;
  /**
   * Becomes true on the first setEdgeClip call and stays true; output() prints the clip only when
   * it is true.
   */
  private boolean hasEdgeClip;
  private String border;
  private int[] imageIndices;
  private int[] edgeClip;
  /**
   * Two-element pairs that both start at 1,1. getOffset and setOffset work on selectionOffsets,
   * while getTabOffset and setTabOffset work on tabOffsets.
   */
  private int[] selectionOffsets;
  private int[] tabOffsets;
  private int shift;



   public ComponentTab()
   {
      super();
      baseImage = null;
      baseImageCount = 0;
      hasEdgeClip = false;
      border = null;
      edgeClip = new int[4];
      edgeClip[SkinBorder.EDGE_LEFT] = 0;
      edgeClip[SkinBorder.EDGE_TOP] = 0;
      edgeClip[SkinBorder.EDGE_RIGHT] = 0;
      edgeClip[SkinBorder.EDGE_BOTTOM] = 0;
      imageIndices = new int[4];
      imageIndices[0] = 0;
      imageIndices[1] = 0;
      imageIndices[2] = 0;
      imageIndices[3] = 0;
      selectionOffsets = new int[]{1,1};
      tabOffsets = new int[]{1,1};
      shift = 0;
   }

   public void output()
   {
      super.output();
      System.out.println("\tInner Border: "+border);
      System.out.println("\tImage: "+baseImage);
      if(baseImage != null)
      {
        System.out.println("\tImage width: "+baseImage.getIconWidth());
        System.out.println("\tImage height: " + baseImage.getIconHeight());
        // This is integer division by baseImageCount, so it is printed only when the count
        // is nonzero.
        if(baseImageCount != 0)
          System.out.println("\tFrame height: " + (baseImage.getIconHeight()/baseImageCount));
      }
     System.out.println("\tImage Frames: "+baseImageCount);
     System.out.println("\tTab offsets: "+tabOffsets[0]+","+tabOffsets[1]);
     System.out.println("\tTab Shift: "+shift);

     if(hasEdgeClip)
     {
       System.out.println("\tImage Clip:" + "\n\t\t"+
                              "L-"+edgeClip[SkinBorder.EDGE_LEFT]+"\n\t\t"+
                              "T-"+edgeClip[SkinBorder.EDGE_TOP]+"\n\t\t"+
                              "R-"+edgeClip[SkinBorder.EDGE_RIGHT]+"\n\t\t"+
                              "B-"+edgeClip[SkinBorder.EDGE_BOTTOM]);
     }
     System.out.println("\tImage Indices:"+"\n\t\t"+
     "Normal-"+imageIndices[0]+"\n\t\t"+
     "Rollover-"+imageIndices[1]+"\n\t\t"+
     "Pushed-"+imageIndices[2]+"\n\t\t"+
     "Disabled-"+imageIndices[3]);

     System.out.println("\tSelection offsets: "+selectionOffsets[0]+","+selectionOffsets[1]);
     System.out.println("");
   }


 public String getBorder()
 {
   return border;
 }

 protected void setBorder(String s)
 {
    border = s;
 }

 /**
  * Returns the frame index for state pos from 0 to 3, or -1 for any other pos.
  */
 public  int getImageIndex(int pos)
  {
    if(pos >= 0 && pos < imageIndices.length)
      return imageIndices[pos];
    return -1;
  }

  protected void setImageIndex(int pos, int index)
  {
    if(pos >= 0 && pos < imageIndices.length)
      imageIndices[pos] = index;
  }

 public ImageIcon getBaseImage()
 {
   return baseImage;
 }

 /**
  * A null array leaves the current image in place.
  */
 protected void setBaseImage(byte[] b)
 {
   if(b != null)
     baseImage = Skin.findImage(b);
 }

 public int getBaseImageCount()
 {
   return baseImageCount;
 }

 protected void setBaseImageCount(int count)
 {
   baseImageCount = count;
 }

 /**
  * Returns the live array, so writes through it do not set hasEdgeClip.
  */
 public  int[] getEdgeClip()
 {
   return edgeClip;
 }

 /**
  * The flag is set before the write, even for 0. pos must be 0 to 3, because the array is indexed
  * directly.
  */
 protected void setEdgeClip(int pos, int val)
 {
   hasEdgeClip = true;
   edgeClip[pos] = val;
 }

 protected boolean hasEdgeClip()
 {
   return hasEdgeClip;
 }

 /**
  * Valid positions are 0 and 1, so getOffset(2) returns -1.
  */
 public int getOffset(int pos)
  {
    if(pos >= 0 && pos < selectionOffsets.length)
      return selectionOffsets[pos];
    return -1;
  }

  protected void setOffset(int pos, int index)
  {
    if(pos >= 0 && pos < selectionOffsets.length)
      selectionOffsets[pos] = index;
  }


	public int getTabOffset(int pos)
 {
    if(pos >= 0 && pos < tabOffsets.length)
      return tabOffsets[pos];
    return -1;
 }

 /**
  * An out-of-range pos is ignored, leaving both tab offsets unchanged.
  */
 protected void setTabOffset(int pos, int index)
 {
    if(pos >= 0 && pos < tabOffsets.length)
      tabOffsets[pos] = index;
 }

 public int getShift()
 {
   return shift;
 }

 protected void setShift(int val)
 {
   shift = val;
 }
}
