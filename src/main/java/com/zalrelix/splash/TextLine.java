package com.zalrelix.splash;

import java.awt.Color;

/**
 * Splash object
 */
public class TextLine 
   {
   /**
    * Holds the field id set by FrameLoader. The displayed string is kept in value.
    */
   private String id;
   private Color color;
   /**
    * x and y give the text baseline start for left-to-right. rx and ry are used for right-to-left,
    * where the text ends at rx.
    */
   private int x;
   private int y;
   private int rx;
   private int ry;
   
   /**
    * Starts empty, so a field draws nothing until updateText sets it.
    */
   private String value = "";

   public TextLine(String id, Color color, int x, int y, int rx, int ry)
      {
      this.id = id;
      this.color = color;
      this.x = x;
      this.y = y;
      this.rx = rx;
      this.ry = ry;
      }

   /**
    * @return the value
    */
   public String getValue() 
      {
      return value;
      }
      
   /**
    * @param value the value to set
    */
   public void setValue(String value) 
      {
      this.value = value;
      }
      
   /**
    * @return the id
    */
   public String getId() 
      {
      return id;
      }

   /**
    * @param id the id to set
    */
   public void setId(String id) 
      {
      this.id = id;
      }

   /**
    * @return the color
    */
   public Color getColor() 
      {
      return color;
      }

   /**
    * @param color the color to set
    */
   public void setColor(Color color) 
      {
      this.color = color;
      }

   /**
    * @return the x
    */
   public int getX() 
      {
      return x;
      }

   /**
    * @param x the x to set
    */
   public void setX(int x) 
      {
      this.x = x;
      }

   /**
    * @return the y
    */
   public int getY() 
      {
      return y;
      }

   /**
    * @param y the y to set
    */
   public void setY(int y) 
      {
      this.y = y;
      }

   /**
    * @return the x for Rtl orientation
    */
   public int getRx()
      {
      return rx;
      }

   /**
    * @param rx x for Rtl orientation
    */
   public void setRx(int rx)
      {
      this.rx = rx;
      }

   /**
    * @return the y for Rtl orientation
    */
   public int getRy()
      {
      return ry;
      }

   /**
    * @param ry y for Rtl orientation
    */
   public void setRy(int ry)
      {
      this.ry  = ry;
      }
   }
