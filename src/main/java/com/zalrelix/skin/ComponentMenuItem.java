/*
 * Holds the skin settings for a menu item: selection colours, accelerator font and colour, a
 * framed base image and a framed sub image with per-state frame indices, optional edge clipping,
 * check-mark images and a set of gap widths. The constructor gives every field a default. The
 * protected setters let code in this package or in subclasses overwrite those defaults, and the
 * public getters hand the values out. Image setters take raw bytes and store whatever
 * Skin.findImage returns for them. output() prints the parent's fields and then this item's to
 * standard output, and needs the colour and font fields to be non-null when it runs.
 */
package com.zalrelix.skin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.ImageIcon;

public class ComponentMenuItem extends ComponentTemplate
 {
   /**
    * Default gap widths that the constructor copies into the instance fields; each field can then
    * be changed on its own through its setter.
    */
   private static final int DEFAULT_LEFT_GAP=6;
   private static final int DEFAULT_RIGHT_GAP=6;
   private static final int DEFAULT_TEXT_GAP=4;
   private static final int DEFAULT_LEADING_GAP=16;
   private static final int DEFAULT_TRAILING_GAP=4;
   private static final int DEFAULT_ARROW_GAP=16;
   private static final int DEFAULT_OFFSET=2;

   private Color selectForeground;
   private Color selectBackground;

   private ImageIcon baseImage;
   private int baseImageCount;
   /**
    * Becomes true on the first setEdgeClip call and never goes back to false; output() prints the
    * clip values only when it is true.
    */
   private boolean hasEdgeClip;
   private int subImageCount;


   /**
    * Four frame indices for the sub image, in the order Normal, Rollover, Pushed, Disabled that
    * output() prints.
    */
   private int[] subImageIndices;
   /**
    * Clip amounts indexed by the SkinBorder edge constants; all four start at zero.
    */
   private int[] edgeClip;
   /**
    * Four frame indices for the base image, in the order Normal, Rollover, Pushed, Disabled. Each
    * starts at 0, so every state uses the first frame until it is set.
    */
   private int[] imageIndices;

   private ImageIcon subImage;

   private Font acceleratorFont;
   private Color acceleratorColor;
   private Insets selectionMargins;
   private String selectionBorder;
   private int leftGap;
   private int rightGap;
   private int textGap;

   private int aLeadingGap;
   private int aTrailingGap;
   private int arrowGap;

   private ImageIcon checkImageOn;
   private ImageIcon checkImageOff;


   /**
    * Starts with black-on-white selection colours, no images, zero frame counts, zero clips and
    * margins, and the DEFAULT_ gap values.
    */
   public ComponentMenuItem()
   {
      super();
      selectForeground = Color.BLACK;
      selectBackground = Color.WHITE;
      baseImage = null;
      baseImageCount = 0;
      hasEdgeClip = false;
      subImage = null;
      subImageCount = 0;
      subImageIndices = new int[4];
      subImageIndices[0] = 0;
      subImageIndices[1] = 0;
      subImageIndices[2] = 0;
      subImageIndices[3] = 0;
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
      // The default accelerator font is taken from SkinConstants.
      acceleratorFont = SkinConstants.accelFont;
      // Dark blue, as RGB 0,0,100.
      acceleratorColor = new Color(0,0,100);
      selectionMargins=new Insets(0,0,0,0);
      selectionBorder = null;
      leftGap = DEFAULT_LEFT_GAP;
      rightGap = DEFAULT_RIGHT_GAP;
      textGap = DEFAULT_TEXT_GAP;
      aLeadingGap = DEFAULT_LEADING_GAP;
      aTrailingGap = DEFAULT_TRAILING_GAP;
      arrowGap = DEFAULT_ARROW_GAP;
      checkImageOn = null;
      checkImageOff = null;
   }

   /**
    * Each colour is printed as red.green.blue, so Color.WHITE prints 255.255.255. The final empty
    * line separates this block from the next component's output.
    */
   public void output()
   {
     super.output();
     System.out.println("\tImage: "+baseImage);
     if(baseImage != null)
      {
        System.out.println("\tImage width: "+baseImage.getIconWidth());
        System.out.println("\tImage height: " + baseImage.getIconHeight());
        // This is integer division by the frame count: a 64-pixel-tall strip with 4 frames prints
        // 16. It is printed only when the count is nonzero.
        if(baseImageCount != 0)
          System.out.println("\tFrame height: " + (baseImage.getIconHeight()/baseImageCount));
      }
     System.out.println("\tImage Frames: "+baseImageCount);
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
     System.out.println("\tSelection Foreground: " + selectForeground.getRed()+"."+
                                                    selectForeground.getGreen()+"."+
                                                    selectForeground.getBlue());
     System.out.println("\tSelection Background: " + selectBackground.getRed()+"."+
                                                    selectBackground.getGreen()+"."+
                                                    selectBackground.getBlue());
     System.out.println("\tSelection Margins: "+selectionMargins);
     System.out.println("\tSelection Border: " + selectionBorder);
     System.out.println("\tLeft Gap: " + leftGap);
     System.out.println("\tRight Gap: " + rightGap);

     System.out.println("\tSub Image: "+subImage);
     if(subImage != null)
      {
        System.out.println("\tSub width: "+subImage.getIconWidth());
        System.out.println("\tSub height: " + subImage.getIconHeight());
        // Same division as for the base image, so it is printed only when subImageCount is
        // nonzero.
        if(subImageCount != 0)
          System.out.println("\tFrame height: " + (subImage.getIconHeight()/subImageCount));
      }
     System.out.println("\tSub Image Frames: "+subImageCount);
     System.out.println("\tSub Image Indices:"+"\n\t\t"+
     "Normal-"+subImageIndices[0]+"\n\t\t"+
     "Rollover-"+subImageIndices[1]+"\n\t\t"+
     "Pushed-"+subImageIndices[2]+"\n\t\t"+
     "Disabled-"+subImageIndices[3]);
     System.out.println("\tAccelerator Font: '"+acceleratorFont.getName()+
                        "' Style: "+acceleratorFont.getStyle()+
                        " Size: "+acceleratorFont.getSize());
     System.out.println("\tAccelerator Color: " + acceleratorColor.getRed()+"."+
                                                    acceleratorColor.getGreen()+"."+
                                                    acceleratorColor.getBlue());
     System.out.println("");
   }

  public Font getAcceleratorFont()
 {
    return acceleratorFont;
 }

 protected void setAcceleratorFont(Font f)
 {
    acceleratorFont = f;
 }

 public Color getAcceleratorColor()
 {
    return acceleratorColor;
 }

 protected void setAcceleratorColor(Color c)
 {
    acceleratorColor = c;
 }

  public Color getSelectForeground()
  {
    return selectForeground;
  }

  protected void setSelectForeground(Color c)
  {
    selectForeground = c;
  }

 public Color getSelectBackground()
 {
    return selectBackground;
 }

 protected void setSelectBackground(Color c)
 {
    selectBackground = c;
 }


  /**
   * Returns the base image frame index for state pos, which runs from 0 to 3. Any other pos, such
   * as 4 or -1, gives -1 instead of throwing.
   */
  public int getImageIndex(int pos)
  {
    if(pos >= 0 && pos < imageIndices.length)
      return imageIndices[pos];

    return -1;
  }

  /**
   * An out-of-range pos is ignored and leaves all four indices unchanged.
   */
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
  * A null array is ignored, so the previous image stays; otherwise the image is replaced by the
  * lookup result.
  */
 protected void setBaseImage(byte[] b)
 {
   if(b != null)
     baseImage = Skin.findImage(b);
 }

 public int getLeftGap()
 {
   return leftGap;
 }

 protected void setLeftGap(int gap)
 {
   leftGap = gap;
 }

 public int getRightGap()
 {
   return rightGap;
 }

 protected void setRightGap(int gap)
 {
   rightGap = gap;
 }

 public int getTextGap()
 {
   return textGap;
 }

 protected void setTextGap(int gap)
 {
   textGap = gap;
 }

 public int getALeadingGap()
 {
   return aLeadingGap;
 }

 protected void setALeadingGap(int gap)
 {
   aLeadingGap = gap;
 }


 public int getATrailingGap()
 {
   return aTrailingGap;
 }

 protected void setATrailingGap(int gap)
 {
   aTrailingGap = gap;
 }

 public int getArrowGap()
 {
   return arrowGap;
 }

 protected void setArrowGap(int gap)
 {
   arrowGap = gap;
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
  * Returns the live array, so writes through it change this item's clip without setting
  * hasEdgeClip.
  */
 public  int[] getEdgeClip()
 {
   return edgeClip;
 }

 /**
  * Sets the flag before storing, so even a stored 0 marks the clip as set. pos indexes the
  * four-element array directly and must be 0 to 3.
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
   * Returns the sub image frame index for state pos from 0 to 3, or -1 for any other pos.
   */
  public int getSubImageIndex(int pos)
  {
    if(pos >= 0 && pos < imageIndices.length)
      return subImageIndices[pos];

    return -1;
  }

  /**
   * An out-of-range pos is ignored.
   */
  protected void setSubImageIndex(int pos, int index)
  {
    if(pos >= 0 && pos < imageIndices.length)
      subImageIndices[pos] = index;
  }

 public ImageIcon getSubImage()
 {
   return subImage;
 }

 /**
  * Follows the same null rule as setBaseImage: a null array keeps the current sub image.
  */
 protected void setSubImage(byte[] b)
 {
   if(b != null)
     subImage = Skin.findImage(b);
 }

 public int getSubImageCount()
 {
   return subImageCount;
 }

 protected void setSubImageCount(int count)
 {
   subImageCount = count;
 }

 public String getSelectionBorder()
 {
    return selectionBorder;
 }

 protected void setSelectionBorder(String b)
 {
    selectionBorder = b;
 }

 /**
  * This class has no setter for the margins. The zero insets set in the constructor can only
  * change through the returned Insets object, which is the live field.
  */
 public Insets getSelectionMargins()
 {
    return selectionMargins;
 }

 public ImageIcon getCheckImageOn()
 {
    return checkImageOn;
 }

 /**
  * A null array is ignored, so the check image stays null until bytes are given.
  */
 protected void setCheckImageOn(byte[] b)
 {
    if(b != null)
	checkImageOn = Skin.findImage(b);
 }

 public ImageIcon getCheckImageOff()
 {
    return checkImageOff;
 }

 protected void setCheckImageOff(byte[] b)
 {
    if(b != null)
	checkImageOff = Skin.findImage(b);
 }

}
