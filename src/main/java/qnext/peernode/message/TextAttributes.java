/*
 * Holds a snapshot of character formatting: bold, italic, underline, font family, size and color.
 * A snapshot is set field by field, copied from another snapshot, or read from a Swing
 * AttributeSet. getSelectionStatus scans every character in a pane's selection and merges them
 * into one snapshot. A style flag stays true only if all selected characters have it. Face, size
 * and color keep the first character's value only while every later character matches; otherwise
 * they fall back to null or 0, which mark mixed formatting.
 */
package qnext.peernode.message;

import com.zalrelix.skin.InstanceTextPane;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

public class TextAttributes
{
   protected boolean bold;
   protected boolean italic;
   protected boolean underline;
   /**
    * Null here means "mixed" when produced by getSelectionStatus.
    */
   protected String face;
   /**
    * Zero means "mixed" when produced by getSelectionStatus.
    */
   protected int size;
   protected Color color;
   
   protected TextAttributes(boolean bold,boolean italic,boolean underline,
                            String face,int size,Color color)
   {
      this.bold=bold;
      this.italic=italic;
      this.underline=underline;
      this.face=face;
      this.size=size;
      this.color=color;
   }

   /**
    * Delegates to copy, so the new snapshot shares the same face String and Color references as
    * the source.
    */
   protected TextAttributes(TextAttributes from)
   {
     copy(from);
   }

   protected void copy(TextAttributes from)
   {
      this.bold=from.bold;
      this.italic=from.italic;
      this.underline=from.underline;
      this.face=from.face;
      this.size=from.size;
      this.color=from.color;
   }

   /**
    * Color comes from the argument, not from the attribute set, so the caller decides which
    * foreground is recorded.
    */
   protected void copy(AttributeSet from,Color color)
   {
      this.bold=StyleConstants.isBold(from);
      this.italic=StyleConstants.isItalic(from);
      this.underline=StyleConstants.isUnderline(from);
      this.face=StyleConstants.getFontFamily(from);
      this.size=StyleConstants.getFontSize(from);
      this.color=color;
   }

   protected static TextAttributes getSelectionStatus(InstanceTextPane sendText)
   {
      // All flags start true so each character can only clear them. If the selection is empty
      // (start equals end), the loop never runs and this all-true, null, 0, null value is returned
      // as is.
      TextAttributes status=new TextAttributes(true,true,true,null,0,null);

      for(int x=sendText.getSelectionStart();x<sendText.getSelectionEnd();x++)
      {
         final AttributeSet s=sendText.getStyledDocument().getCharacterElement(x).getAttributes();
         // The first character seeds face, size and color. For example, characters in Arial 12
         // then Arial 14 leave face as Arial but drop size to 0 at the second character.
         if(x == sendText.getSelectionStart()) //initialize these only once
         {
            status.face=StyleConstants.getFontFamily(s);
            status.size=StyleConstants.getFontSize(s);
            status.color=StyleConstants.getForeground(s);
         }
         else
         {
            // Once a property is null or 0 it is not compared again, so the mixed marker stays set
            // and equals() is never called on null.
            if(status.face != null)
               if(!status.face.equals(StyleConstants.getFontFamily(s)))
               {
                  status.face=null;
               }
            if(status.size != 0)
               if(status.size != StyleConstants.getFontSize(s))
               {
                  status.size=0;
               }
            if(status.color != null)
               if(!status.color.equals(StyleConstants.getForeground(s)))
               {
                  status.color=null;
               }
         }
         
         if(!StyleConstants.isBold(s))
            status.bold=false;
            
         if(!StyleConstants.isItalic(s))
            status.italic=false;
            
         if(!StyleConstants.isUnderline(s))
            status.underline=false;
      }

      return(status);
   }
}
