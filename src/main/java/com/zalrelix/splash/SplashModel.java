/*
 * Holds the splash display data that the loader, the dialog and the panel share: size, font,
 * overlay text lines keyed by field, and an ordered frame list. FrameLoader writes it, while the
 * animation thread and Swing painting read it. The frame list is a synchronized list that
 * findFrame locks for its whole scan, and the text lines are kept in a Hashtable.
 */
package com.zalrelix.splash;

import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Encapsulate display model data
 */
public class SplashModel
   {
   private Font font = new Font("SansSerif", Font.PLAIN, 11);
   private final List<AnimationFrame> frames = Collections.synchronizedList(new ArrayList<AnimationFrame>());       
   private Dimension size = new Dimension(320, 200);
   private Hashtable<String, TextLine> textLines = new Hashtable<String, TextLine>();
   
   public SplashModel()
      {      
      }
   
   public Font getFont() { return font; }
   public void setFont(Font font) { this.font = font; }
   
   public Dimension getSize() { return size; }
   public void setSize(Dimension size) { this.size = size; }
   
   public int getFrameCount() 
      { 
      return frames.size();
      }   

   public TextLine[] getTextLines()
      {
      TextLine[] result = new TextLine[textLines.size()];
      // The array order follows the Hashtable's iteration, not the order of insertion.
      textLines.values().toArray(result);
      
      return result;
      }
   
   public TextLine getTextLine(String id)
      {
      return textLines.get(id);         
      }
   
   public TextLine putTextLine(String id, TextLine newTextLine)
      {
      return textLines.put(id, newTextLine);         
      }
      
   public AnimationFrame getFrame(int index) 
      { 
      // An out-of-range index returns null instead of throwing, for example index 0 on an empty
      // list.
      return ((index >= 0) && (index < frames.size())) ? 
         frames.get(index) : null; 
      }

   public AnimationFrame findFrame(String id) 
      {
      // Locks the list across the size checks and gets, so a concurrent add cannot change it
      // mid-scan.
      synchronized(frames)
         {
         for (int i = 0; i < getFrameCount(); i++)
            {
            AnimationFrame f = getFrame(i);
            
            // Matching ignores case, so a goto of "Intro" finds the frame with id "intro". The
            // first match in list order wins.
            if (f.getFrameId().equalsIgnoreCase(id))
               return f;
            } // for
         } // synch
         
      return null;
      }
           
   public void addFrame(AnimationFrame component)
      {
      frames.add(component);
      }   
   
 
   } // class SplashModel
