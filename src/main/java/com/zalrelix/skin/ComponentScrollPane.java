/*
 * Holds the skin settings for a scroll pane: the vertical and horizontal template names, a policy
 * for each direction, the vertical width and the horizontal height. The defaults are no templates,
 * policy NEEDED and sizes of 0. Protected setters overwrite them, and output() prints them after
 * the parent's fields.
 */
package com.zalrelix.skin;

public class ComponentScrollPane extends ComponentTemplate
 {

   /**
    * Policy values; the policy setters store any int without checking it against these three.
    */
   public final static int NEEDED = 0;
   public final static int ALWAYS = 1;
   public final static int NEVER = 2;

   private String verticalTemplate;
   private String horizontalTemplate;
   private int verticalPolicy;
   private int horizontalPolicy;
   /**
    * Both sizes stay 0 until setVerticalWidth or setHorizontalHeight stores a value, and neither
    * setter checks it.
    */
   private int verticalWidth;
   private int horizontalHeight;

   public ComponentScrollPane()
   {
      super();
      verticalTemplate = null;
      horizontalTemplate = null;
      verticalPolicy = NEEDED;
      horizontalPolicy = NEEDED;
      verticalWidth = 0;
      horizontalHeight = 0;
   }

   public void output()
   {
      super.output();

      System.out.println("\tVertical Template: " + verticalTemplate);
      System.out.println("\tVertical Policy: " + verticalPolicy);
      System.out.println("\tVertical Width: " + verticalWidth);
      System.out.println("\tHoriontal Template: " + horizontalTemplate);
      System.out.println("\tHoriontal Policy: " + horizontalPolicy);
      System.out.println("\tHoriontal Height: " + horizontalHeight);
      System.out.println("");
   }

 public String getVertical()
 {
    return verticalTemplate;
 }

 protected void setVertical(String s)
 {
    verticalTemplate = s;
 }

 public String getHorizontal()
 {
    return horizontalTemplate;
 }

 protected void setHorizontal(String s)
 {
    horizontalTemplate = s;
 }

 public int getVerticalPolicy()
 {
    return verticalPolicy;
 }

 protected void setVerticalPolicy(int policy)
 {
    verticalPolicy = policy;
 }

 public int getHorizontalPolicy()
 {
    return horizontalPolicy;
 }

 protected void setHorizontalPolicy(int policy)
 {
    horizontalPolicy = policy;
 }

 public int getVerticalWidth()
 {
    return verticalWidth;
 }

 protected void setVerticalWidth(int w)
 {
    verticalWidth = w;
 }

 public int getHorizontalHeight()
 {
    return horizontalHeight;
 }

 protected void setHorizontalHeight(int h)
 {
    horizontalHeight = h;
 }



}
