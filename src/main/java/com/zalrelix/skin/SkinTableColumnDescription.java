package com.zalrelix.skin;

import javax.swing.ImageIcon;

/**
 * This is the class used to describe how to paint a column of a SkinTableHeader.
 * 
 */
public class SkinTableColumnDescription
{
   /**
    * Takes effect only when the header also has a rollover image and the pointer is over the
    * column.
    */
   private boolean rollover;
   /**
    * Applies only while rollover is active.
    */
   private boolean underlineRollover;
   private ImageIcon rightImage;
   private ImageIcon leftImage;
   /**
    * leftInset and rightInset are the only horizontal space reserved for the side images. The
    * image widths are not added to them.
    */
   private int leftInset;
   private int rightInset;
   /**
    * When non-null, its toString is shown instead of the cell value.
    */
   private Object data;

   /**
    * Constructs a description with null data and no images.
    */
   public SkinTableColumnDescription()
   {
      // With these values the renderer shows the cell value and reserves no side space.
      this(null, false, false, null, null, 0, 0);
   }

   /**
    * Constructs a description with the specified data and images.
    * 
    * @param data the data shown in the column cell, null allowed
    * @param rollover boolean for rollover specific behavior
    * @param underlineRollover whether the text is underlined on rollover
    * @param leftImage the image painted to the left of the data, null allowed
    * @param rightImage the image painted to the right of the data, null
    *           allowed
    * @param leftInset space reserved to the left, 0 reserves none
    * @param rightInset space reserved to the right, 0 reserves none
    */
   public SkinTableColumnDescription(Object data, boolean rollover,
      boolean underlineRollover, ImageIcon leftImage, ImageIcon rightImage,
      int leftInset, int rightInset)
   {
      this.data = data;
      this.rollover = rollover;
      this.underlineRollover = underlineRollover;
      this.leftImage = leftImage;
      this.rightImage = rightImage;
      this.leftInset = leftInset;
      this.rightInset = rightInset;
   }

   /**
    * Returns the data set.
    * 
    * @return the data to be shown in this column cell
    */
   public Object getData()
   {
      return data;
   }

   /**
    * Sets the data shown in this column cell.
    * 
    * @param data the data to show, null allowed
    */
   public void setData(Object data)
   {
      this.data = data;
   }

   /**
    * Returns the isRollover property.
    * 
    * @return <code>true</code> if this data has specific rollover
    *         behavior
    */
   public boolean isRollover()
   {
      return rollover;
   }

   /**
    * Sets the isRollover property, which indicates if rollover behavior
    * applies to this table cell.
    * 
    * @param rollover boolean specifying rollover behavior
    */
   public void setRollover(boolean rollover)
   {
      this.rollover = rollover;
   }

   /**
    * Returns the underlineRollover property.
    * 
    * @return <code>true</code> if rolling over the column data underlines it
    */
   public boolean isUnderlineRollover()
   {
      return underlineRollover;
   }

   /**
    * Sets the underlineRollover property which indicates whether rolling over
    * column data causes an underline. When unspecified, this defaults to false.
    * 
    * @param underlineRollover specifies the underline behavior
    */
   public void setUnderlineRollover(boolean underlineRollover)
   {
      this.underlineRollover = underlineRollover;
   }

   /**
    * Returns the leftImage property.
    * 
    * @return specified image on the left side of column cell data,
    *         otherwise null
    */
   public ImageIcon getLeftImage()
   {
      return leftImage;
   }

   /**
    * Sets the leftImage property which indicates the image that should be
    * painted on the left side of this column cell. Unless specified, the
    * property defaults to null by construction or by calling this function with
    * a null parameter.
    * 
    * @param img optional left image for this column cell, null allowed
    */
   public void setLeftImage(ImageIcon img)
   {
      leftImage = img;
   }

   /**
    * Returns the rightImage property.
    * 
    * @return specified image on the right side of column cell data,
    *         otherwise null
    */
   public ImageIcon getRightImage()
   {
      return rightImage;
   }

   /**
    * Sets the rightImage property which indicates the image that should be
    * painted on the right side of this column cell. Unless specified, the
    * property defaults to null by construction or by calling this function with
    * a null parameter.
    * 
    * @param img optional right image for this column cell, null allowed
    */
   public void setRightImage(ImageIcon img)
   {
      rightImage = img;
   }

   /**
    * Returns the leftInset property.
    * 
    * @return the column defined left inset
    */
   public int getLeftInset()
   {
      return leftInset;
   }

   /**
    * Sets the leftInset property which reserves a left hand inset in this
    * column cell. This property defaults to zero.
    * 
    * @param inset the number of left pixels reserved
    */
   public void setLeftInset(int inset)
   {
      leftInset = inset;
   }

   /**
    * Returns the rightInset property.
    * 
    * @return the column defined right inset
    */
   public int getRightInset()
   {
      return rightInset;
   }

   /**
    * Sets the rightInset property which reserves a right hand inset in this
    * column cell. This property defaults to zero.
    * 
    * @param inset the number of right pixels reserved
    */
   public void setRightInset(int inset)
   {
      rightInset = inset;
   }
}
