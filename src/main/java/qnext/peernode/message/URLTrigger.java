/*
 * Treats runs of characters in a styled text pane as clickable. Runs with the foreground of the
 * history pane's "url" style act as links, and runs in its "error" style act as misspelled words.
 * Mouse motion only updates the cursor, through isTrigger. Clicks, presses and releases go through
 * processClicked, which uses extractTrigger to widen the hit point into the whole same-colored
 * run. A plain left click on a link opens it. A popup trigger on a misspelled word builds a
 * suggestion menu whose items carry SpellReplace data, and actionPerformed then adds the word to
 * the user dictionary or replaces it. extractTrigger sets lastTriggerIsURL and
 * lastTriggerStartIndex, which processClicked reads right after, so the two must run in that
 * order.
 */
package qnext.peernode.message;

import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstanceTextPane;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.spellchecker.WordMatchData;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.SortedSet;

import javax.swing.JComponent;
import javax.swing.text.AttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import qnext.client.url.QNURL;

public class URLTrigger implements MouseMotionListener,MouseListener,ActionListener
{
   /**
    * Client-property key that ties each spelling menu item to its SpellReplace data.
    */
   private static final String PROPERTY_NODE="node";
   private static final int MAX_SUGGEST=10; //maximum # of spelling suggestions

   /**
    * Item 0 is the disabled header, and suggestions take IDs from ID_ADD+1 upward, so any ID other
    * than ID_ADD means "replace".
    */
   private static final int ID_ADD=1;

   private InstanceTextPane pane=null; //pane to trigger on
   private boolean lastTriggerIsURL=false;
   private int lastTriggerStartIndex=0; //starting character position of last trigger
   private InstantMessageCenter parent;

   protected URLTrigger(InstantMessageCenter parent,InstanceTextPane pane)
   {
      this.parent=parent;
      this.pane=pane;
   }

   /**
    * Decides whether the character at index is link-colored, and otherwise assumes the error
    * color. It then grows an inclusive range outward while neighbours share that color. For
    * example, with "abc" error-colored at offsets 4 to 6 in "see abc now" and index 5, start stops
    * at 4 and end at 6, giving "abc".
    */
   private String extractTrigger(int index)
   {
      Style style=parent.getHistoryTextPane().getStyle("url");
      Color forecolor=StyleConstants.getForeground(style);

      style=parent.getHistoryTextPane().getStyle("error");
      Color errorcolor=StyleConstants.getForeground(style);

      AttributeSet cstyle=pane.getStyledDocument().getCharacterElement(index).getAttributes();
      lastTriggerIsURL=StyleConstants.getForeground(cstyle).equals(forecolor);

      if (!lastTriggerIsURL) //is this an error?
         forecolor=errorcolor;

      int start,end;

      // Walks left while the previous character has the same color; start stays at 0 if the run
      // begins the document.
      for(start=index;start>0;start--)
      {
         cstyle=pane.getStyledDocument().getCharacterElement(start-1).getAttributes();
         if(!StyleConstants.getForeground(cstyle).equals(forecolor))
            break;
      }

      // Stops once end+1 would pass the last character index, so getCharacterElement is never
      // asked beyond the text.
      for(end=index;end<pane.getDocument().getLength()-1;end++)
      {
         cstyle=pane.getStyledDocument().getCharacterElement(end+1).getAttributes();
         if (!StyleConstants.getForeground(cstyle).equals(forecolor))
            break;
      }

      lastTriggerStartIndex=start;

      try
      {
         String result=pane.getStyledDocument().getText(start,end-start+1);

         // A run can extend over the document's closing newline, which is not part of the link or
         // word.
         if(result.endsWith("\n")) //strip a trailing newline
            result=result.substring(0,result.length()-1);

         return(result);
      }
      catch(Exception e)
      {
         // Returns an empty string if the range cannot be read.
         return("");
      }
   }

   /**
    * Maps a point to a model offset and returns that offset when it lands on a link-colored or
    * error-colored character, else -1. As a side effect it sets a hand cursor over links, the
    * default cursor over error words and a text cursor elsewhere. The colors always come from the
    * history pane's styles, even when the tracked pane is the send pane.
    */
   private int isTrigger(Point pt)
   {
      Style style=parent.getHistoryTextPane().getStyle("url");
      Color forecolor=StyleConstants.getForeground(style);

      style=parent.getHistoryTextPane().getStyle("error");
      Color errorcolor=StyleConstants.getForeground(style);

      try
      {
         int index=pane.viewToModel(pt);
         // viewToModel gives a negative offset when no text position matches the point.
         if(index<0)
            return(-1);

         AttributeSet cstyle=pane.getStyledDocument().getCharacterElement(index).getAttributes();
         if(StyleConstants.getForeground(cstyle).equals(forecolor))
         {
            pane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            return(index);
         }
         else
         {
            if (StyleConstants.getForeground(cstyle).equals(errorcolor))
            {
               pane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
               return(index);
            }
            else
            {
               pane.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
               return(-1);
            }
         }
      }
      catch(Exception ex)
      {
         return(-1);
      }
   }

   public void mouseMoved(MouseEvent e)
   {
      isTrigger(e.getPoint());
   }

   /**
    * Reads the item's numeric ID from the skin menu and its SpellReplace from the client property.
    * Items without a SpellReplace, such as the disabled header, are ignored.
    */
   public void actionPerformed(ActionEvent e)
   {
      final InstanceMenuItem source=(InstanceMenuItem)e.getSource();
      final Object node=source.getClientProperty(PROPERTY_NODE);
      final int index;

      index=parent.getPeerMenuAPI().skin.getSkin().skinMenu.getMenuItemID(source);

      if(!(node instanceof SpellReplace))
         return;

      final SpellReplace data=(SpellReplace)node;

      switch(index)
      {
         case ID_ADD: //add the word to the user dictionary
            parent.getPeerMenuAPI().getUserDictionary().add(data.originalWord);
            parent.refreshSpelling();
            break;
         // Edits the send pane, not necessarily the tracked pane. For example, index 4 and
         // original word "teh" select offsets 4 to 7 before inserting the suggestion. Undo
         // coalescing is switched on only for the select and replace and then switched off.
         default: //replace mispelled word with suggestion
            parent.getSendTextPane().getUndoListener().setCoalesce(true);
            parent.getSendTextPane().select(data.index,data.index+data.originalWord.length());
            parent.getSendTextPane().replaceSelection(data.replaceWord);
            parent.getSendTextPane().getUndoListener().setCoalesce(false);
            break;
      }
   }

   private InstanceMenuItem constructMenuItem(JComponent menu,String template,int ID)
   {
      return(parent.getPeerMenuAPI().skin.getSkin().skinMenu.constructMenuItem(template,"???",this,menu,ID));
   }

   /**
    * Builds and shows a popup for one misspelled word. A null suggestion set shows nothing. An
    * empty set gives a "no suggestions" header. Otherwise the header is the Replace string with %1
    * set to the word. The set's elements are cast to WordMatchData.
    */
   private void initiateSpellSuggestions(final int index,final String word,final MouseEvent e)
   {
      final SortedSet set=parent.getPeerMenuAPI().getSpellChecker().getSpellingSuggestions(word);
      if(set == null)
         return;

      final boolean validSet=set.size() > 0;
      Object[] suggestions=null;
      WordMatchData[] store=new WordMatchData[1];

      WordMatchData data=new WordMatchData();

      if(!validSet)
      {
         data.word=parent.getPeerMenuAPI().skin.getSkin().findStringTableEntry("immenu.NoSuggest");
         suggestions=new Object[0];
      }
      else
      {
         data.word=Toolbox.replaceAll(parent.getPeerMenuAPI().skin.getSkin().findStringTableEntry("immenu.Replace"),"%1",word);
         suggestions=set.toArray();

         // Keeps only the first MAX_SUGGEST suggestions in sorted order; for example, 14
         // suggestions are cut to 10.
         if(suggestions.length > MAX_SUGGEST)
         {
            Object[] clip=new Object[MAX_SUGGEST];
            System.arraycopy(suggestions,0,clip,0,MAX_SUGGEST);
            suggestions=clip;
         }
      }

      store[0]=data;

      SkinPopupMenu popup=new SkinPopupMenu();
      parent.getPeerMenuAPI().skin.getSkin().skinMenu.initializePopup(popup);

      InstanceMenuItem mitem=constructMenuItem(popup,"Menu.IM.Spell.Word",0);
      mitem.setText(store[0].word);
      mitem.setEnabled(false);

      mitem=constructMenuItem(popup,"Menu.IM.Spell.Add",ID_ADD);
      // The Add item carries an empty replacement, since actionPerformed only uses its original
      // word.
      mitem.putClientProperty(PROPERTY_NODE,new SpellReplace(index,word,""));

      // The separator appears only when at least one suggestion item follows it.
      if(suggestions.length > 0)
      {
         parent.getPeerMenuAPI().skin.getSkin().skinMenu.addSeparator(popup);
      }

      for(int i=0;i<suggestions.length;i++)
      {
         // Suggestion i gets ID ID_ADD+1+i, so the first is 2 and the tenth is 11.
         final InstanceMenuItem suggestionItem=constructMenuItem(popup,"Menu.IM.Spell.Word.Suggest",ID_ADD+1+i);
         data.word=Toolbox.replaceAll(parent.getPeerMenuAPI().skin.getSkin().findStringTableEntry("immenu.Replace"),"%1",word);
         String s=suggestionItem.getText();
         // The item's skin template uses %1 for the suggestion's position and %2 for the suggested
         // word.
         s=Toolbox.replaceAll(s,"%1",Integer.toString(i));
         s=Toolbox.replaceAll(s,"%2",((WordMatchData)suggestions[i]).word);
         suggestionItem.setText(s);
         suggestionItem.putClientProperty(PROPERTY_NODE,new SpellReplace(index,word,((WordMatchData)suggestions[i]).word));
      }

      popup.show(e.getComponent(),e.getX(),e.getY());
   }

   /**
    * Called with clicked true only for a plain left click. Other calls act only when the event is
    * a popup trigger. Platforms report that trigger on press or on release, so both handlers route
    * through here.
    */
   public void processClicked(MouseEvent e,boolean clicked)
   {
      try
      {
         if(!clicked && !e.isPopupTrigger())
            return;

         int index=isTrigger(e.getPoint());

         if (index>=0)
         {
            final String url=extractTrigger(index);

            if (lastTriggerIsURL)
            {
               if (clicked) //open the link
               {
                  // The prefix check ignores case. Zone links are decoded and passed to
                  // connectToZone, and everything else goes to the browser.
                  if(url.toLowerCase().startsWith("qn://"))
                     parent.getPeerMenuAPI().connectToZone(QNURL.paramDecode(url));
                  else
                     parent.getPeerMenuAPI().activateBrowser(url);
               }
               else
               {
                  // A popup trigger over a link shows the normal context menu only in the send
                  // pane.
                  if(pane == parent.getSendTextPane())
                     parent.getSendTextPane().getContextListener().triggerPopup(e);
               }
            }
            else
            {
               // The run's start, not the hit offset, is passed on so that a replacement covers
               // the whole word.
               if(!clicked)
                  initiateSpellSuggestions(lastTriggerStartIndex,url,e);
            }
         }
         else
         {
            // Outside any link or error word, a popup trigger on the send pane shows its normal
            // context menu.
            if(!clicked && pane==parent.getSendTextPane())
               parent.getSendTextPane().getContextListener().triggerPopup(e);
         }
      }
      catch(Exception ex)
      {
         // Any failure is printed and swallowed, so the mouse event never throws.
         ex.printStackTrace();
      }
   }

   public void mouseClicked(MouseEvent e)
   {
      // Only button 1 with no Ctrl, Shift, Alt or Meta counts as a plain click. A Ctrl-click on a
      // link therefore does not open it and is treated as a possible popup trigger.
      if (e.getButton() == MouseEvent.BUTTON1
          && (e.getModifiersEx()&(e.CTRL_DOWN_MASK|e.SHIFT_DOWN_MASK|e.ALT_DOWN_MASK|e.META_DOWN_MASK)) == 0)
         processClicked(e,true);
      else
         processClicked(e,false);
   }

   public void mouseDragged(MouseEvent e)
   {
   }

   public void mouseEntered(MouseEvent e)
   {
   }

   public void mouseExited(MouseEvent e)
   {
   }

   public void mousePressed(MouseEvent e)
   {
      processClicked(e,false);
   }

   public void mouseReleased(MouseEvent e)
   {
      processClicked(e,false);
   }
}
