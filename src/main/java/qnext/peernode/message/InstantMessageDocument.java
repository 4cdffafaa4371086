/*
 * Styled text model for the message entry pane that caps the length of the text to send and
 * recolors text as it changes. Every insert, removal or attribute change calls adjustForColors on
 * the affected range. That pass widens the range to whole paragraphs and strips old link and error
 * coloring. It then applies the pane's "url" style to recognised links and, when spell checking is
 * on and the SpellingWatcher has work pending, the "error" style to words no dictionary accepts.
 * The scanning helpers report each match through lastURL or lastWord and keep activeLine as a
 * running count of '\r' characters, which is subtracted to turn string indexes into document
 * offsets.
 */
package qnext.peernode.message;

import com.zalrelix.skin.InstanceTextPane;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.UndoEventListener;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import qnext.services.emoticon.EmoticonDocument;

public class InstantMessageDocument extends DefaultStyledDocument implements UndoEventListener, EmoticonDocument
{
  /**
   * Sentinels for adjustFrom in adjustForColors: CHECK_ALL covers the whole document and
   * CHECK_FROM_CURSOR the paragraph at the caret.
   */
  protected static final int CHECK_ALL = -1;
  protected static final int CHECK_FROM_CURSOR = -2;

  /**
   * Only when this separator has two characters do lineAtOffset and getNextWord count '\r'
   * characters; with a one-character separator no offset correction is made.
   */
  public static final String terminator = System.getProperty("line.separator");

  /**
   * Out-values of getNextURL and getNextWord, holding the text of the latest match; they are
   * meaningful only right after a non-negative return.
   */
  private String lastURL = null;
  private String lastWord = null;
  /**
   * Number of '\r' characters passed so far in the current scan, subtracted from string indexes to
   * get document offsets.
   */
  private int activeLine = 0;

  private SpellingWatcher watcher = null;

  private InstantMessageCenter parent;
  /**
   * Maximum length of the text to send, compared with calculateSendTextLength on every insert.
   */
  private int length = 0;
  private InstanceTextPane component;

  // -----------------------------------------------------------------------
  // Constructor
  // -----------------------------------------------------------------------
  public InstantMessageDocument(InstantMessageCenter parent, InstanceTextPane component, int length, int minimum, String template)
  { this.parent = parent;
    this.length = length;
    this.component = component;
    // The watcher starts at construction; once closeWatcher clears it, adjustForColors returns
    // without doing anything.
    initializeWatcher();
  }

  // -----------------------------------------------------------------------
  // UndoEventListener
  // -----------------------------------------------------------------------
  public void undoPerformed()
  { }

  // -----------------------------------------------------------------------
  // Spell Watcher
  // -----------------------------------------------------------------------
  protected void initializeWatcher()
  { if (watcher==null)
    { watcher = new SpellingWatcher(parent, this);
      watcher.start();
    }
  }

  /**
   * Setting the field to null switches off recoloring for this document until initializeWatcher
   * starts a new watcher.
   */
  protected void closeWatcher()
  { if (watcher!=null)
    { watcher.close();
      watcher = null;
    }
  }

  protected SpellingWatcher getWatcher()
  { return(watcher);
  }

  // -----------------------------------------------------------------------
  // Strip off all color attributes
  // -----------------------------------------------------------------------
  private void stripColorAttributes(boolean checkSpelling, int adjustFrom, int adjustTo)
  { Style style = component.getStyle("url");
    Color urlcolor = StyleConstants.getForeground(style);
    style = component.getStyle("error");
    Color errorcolor = StyleConstants.getForeground(style);
    // Walks adjustFrom to adjustTo inclusive. Each reset character takes its color (and, for
    // links, its underline) from the character before it, or from the pane's logical style at
    // offset 0. Because that earlier character was already reset, a whole link run ends up with
    // the color of the text just before it.
    for(int i=adjustFrom; i<=adjustTo; i++)
    {
    	AttributeSet previousStyle = null;
    	
    	if(i>0)
    		previousStyle = getCharacterElement(i-1).getAttributes();
    	else
    		previousStyle = component.getLogicalStyle();
    	
      Color color = StyleConstants.getForeground(previousStyle);
      boolean underline = StyleConstants.isUnderline(previousStyle);

      AttributeSet cstyle = getCharacterElement(i).getAttributes();  
      // Link-colored characters get a fresh style that copies their own font attributes, with
      // color and underline taken from the preceding character.
      if (StyleConstants.getForeground(cstyle).equals(urlcolor))
      { TextAttributes attributes = new TextAttributes(StyleConstants.isBold(cstyle), StyleConstants.isItalic(cstyle), StyleConstants.isUnderline(cstyle), StyleConstants.getFontFamily(cstyle), StyleConstants.getFontSize(cstyle), StyleConstants.getForeground(cstyle));
        Style nstyle = parent.createTextStyle(attributes);
        StyleConstants.setForeground(nstyle, color);
        StyleConstants.setUnderline(nstyle, underline);
        // Calls the superclass so this class's setCharacterAttributes override, which would start
        // another adjustForColors pass, is bypassed.
        super.setCharacterAttributes(i, 1, nstyle, true);
      }
      else if (StyleConstants.getForeground(cstyle).equals(errorcolor) && checkSpelling)// 只有拼错才会执行
      { TextAttributes attributes = new TextAttributes(StyleConstants.isBold(cstyle), StyleConstants.isItalic(cstyle), StyleConstants.isUnderline(cstyle), StyleConstants.getFontFamily(cstyle), StyleConstants.getFontSize(cstyle), StyleConstants.getForeground(cstyle));
        // Error-colored characters are reset only on a spell-check pass, so a pass without
        // spelling keeps earlier marks; their underline is left as it was.
        Style nstyle = parent.createTextStyle(attributes);
        StyleConstants.setForeground(nstyle, color);
        super.setCharacterAttributes(i, 1, nstyle, true);
      }
    }
  }

  // -----------------------------------------------------------------------
  // Find URL's given a text string and where to start looking
  // -----------------------------------------------------------------------
  private int findNextURL(String text, String target, int start, int index)
  { int sindex = text.indexOf(target, start);
    if (sindex<0)
      return(index);
    else if (index<0)
      return(sindex);
    return(Math.min(index, sindex));
  }

  /**
   * Scans from the character after index. Links end only at whitespace or at the end of the text.
   * Words also end at any character that is not a letter or digit, except that an apostrophe is
   * kept, so "don't." yields "don't".
   */
  private int indexTerminator(String text, int index, boolean isURL)
  { int end = index + 1;
    int term = text.length();
    while (end<term)
    { char c = text.charAt(end);
      if (Character.isWhitespace(c))
        break;
      else if ( (!isURL) && (!Character.isLetterOrDigit(c)) )
        if (c=='\'')
          end++;
        else
          break;
      else
        end++;
    }
    return(end);
  }

  /**
   * Searching a lowercase copy finds the six prefixes in any case, and the earliest hit from start
   * wins; lastURL is then cut from the original text so its case is kept.
   */
  private int getNextURL(String text, int start)
  { String lowerText = text.toLowerCase();
    int index = findNextURL(lowerText, "ftp://", start, -1);
    index = findNextURL(lowerText, "http://", start, index);
    index = findNextURL(lowerText, "https://", start, index);
    index = findNextURL(lowerText, "qn://", start, index);
    index = findNextURL(lowerText, "www.", start, index);
    index = findNextURL(lowerText, "file://", start, index);
    if (index<0)
      return(-1);
    // include a leading quote in the link
    if( index>0 && (lowerText.charAt(index-1)=='"' || lowerText.charAt(index-1)=='"' ))
    	index = index-1;
    // Adds the '\r' count between start and the match, so across a loop of calls activeLine covers
    // everything before the current link.
    activeLine += lineAtOffset(text, start, index);
    int end = indexTerminator(lowerText, index, true);
    if (end<0)
      lastURL = text.substring(index);
    else
      lastURL = text.substring(index, end);
    return(index);
  }

  // -----------------------------------------------------------------------
  // Similar for words
  // -----------------------------------------------------------------------
  private int getNextWord(String text, int start)
  { int term = text.length();
    // Skips to the next letter, counting each '\r' passed when the separator has two characters;
    // digits and punctuation never start a word. Returns -1 at the end of the text, otherwise the
    // start offset with lastWord set.
    while (start<term)
    { char c = text.charAt(start);
      if ( (Character.isLetter(c)) )
        break;
      else if ( (terminator.length()==2) && (c=='\r' ) )
        activeLine++;
      start++;
    }
    if (start==text.length())
      return( -1);
    int end = indexTerminator(text, start, false);
    if (end<0)
      lastWord = text.substring(start);
    else
      lastWord = text.substring(start, end);
    return(start);
  }

  /**
   * Returns true, meaning no mark, for an empty word or one that starts with neither a letter nor
   * an apostrophe.
   */
  private boolean isValidWord(String word)
  { if (word.length()==0)
      return(true);
    else if ( (!Character.isLetter(word.charAt(0))) && (word.charAt(0) != '\'') )
      return(true);
    // A word ending in an apostrophe loses that apostrophe and any leading one, so "'quote'"
    // becomes "quote".
    if ( (word.endsWith("'")) && (word.length()>1) )
      word = word.substring((word.charAt(0)=='\'') ? 1 : 0, word.length()-1);
    // Trailing characters that are neither letters nor apostrophes are trimmed, so "hello!!"
    // becomes "hello"; a word that trims to nothing counts as valid.
    while (word.length()>0)
    { if ( (!Character.isLetter(word.charAt(word.length()-1))) && (word.charAt(word.length()-1) != '\'') )
        word = word.substring(0, word.length()-1);
      else
        break;
    }
    if (word.length()==0)
      return(true);
    // The main dictionary is asked with the lowercase word, and a non-empty result means found. An
    // exception from it is ignored, and the user dictionary then decides, queried with the word's
    // original case.
    try
    { String result = parent.getPeerMenuAPI().getDictionary().contains(word.toLowerCase(), false, false, false, false, true, true);
      if (result.length()>0)
        return(true);
    }
    catch (Exception exp)
    { }
    return(parent.getPeerMenuAPI().getUserDictionary().contains(word));
  }

  // -----------------------------------------------------------------------
  // Accumulate links in a string
  // -----------------------------------------------------------------------
  protected ArrayList <int[]> getLinks(String text)
  { Skin.validateThread();
    // Each link is returned as {start, length} in string indexes of text, not as document offsets;
    // null text gives an empty list.
    ArrayList<int[]> results = new ArrayList<int[]>();
    if (text==null)
      return(results);
    activeLine = 0;
    int index = getNextURL(text, 0);
    while (index>=0)
    { int[] range = new int[2];
      range[0] = index;
      range[1] = lastURL.length();
      // The next search starts just past the current link so the same link is not found again.
      index = getNextURL(text, (index+lastURL.length()));
      results.add(range);
    }
    return(results);
  }

  // -----------------------------------------------------------------------
  // Find paragraph around 'start' moving in 'dir' direction
  // -----------------------------------------------------------------------
  private int findParagraph(int start, int dir, boolean shiftOnStart)
  { int slimit = 0;
    // Walks from start by dir (-1 or 1) to the nearest "\n" and returns its offset, or the
    // boundary reached if there is none. With shiftOnStart, a newline at the starting position
    // itself is skipped. For "ab\ncd", start 4 going back returns 2, and going forward returns 5.
    int elimit = getLength();
    int initial = start;
    // An offset at or past the end is moved onto the last character so that getText(start, 1)
    // stays in range.
    if (start>=elimit)
      start--;
    // The -1 limit lets a forward walk begin at offset 0; a backward walk from 0 returns 0 without
    // looking.
    if ( (start==0) && (dir>0) )
      slimit = -1;
    while ( (start>slimit) && (start<elimit) )
    { try
      { if (component.getText(start, 1).equals("\n"))
        {
          if ( (shiftOnStart) && (initial==start) )
          {
          }
          else
            return(start);
        }
      } catch (BadLocationException exp) { };
      start += dir;
    }
    return(start);
  }

  // -----------------------------------------------------------------------
  // This adjusts all the colors based on parameters
  // -----------------------------------------------------------------------
  public void adjustForColors(boolean checkSpelling, boolean textHasChanged, int adjustFrom, int adjustTo)
  {

    Skin.validateThread();
    
    if (watcher==null)
      return;
    if (adjustFrom==CHECK_FROM_CURSOR)
    { adjustFrom = component.getCaret().getDot();
      adjustTo = adjustFrom;
    }
    else if (adjustFrom==CHECK_ALL)
    { adjustFrom = 0;
      adjustTo = getLength();
    }
    // Both ends are widened to paragraph boundaries so a link or word cut by the edit is rescanned
    // whole.
    try
    { adjustFrom = findParagraph(adjustFrom,  -1, true);
      adjustTo = findParagraph(adjustTo, 1, false);
      // The widened range is recorded as one undoable edit, and undo tracking is then paused so
      // the restyling below is not recorded piecemeal; the finally block resumes tracking even if
      // restyling throws.
      component.getUndoListener().add(new UndoableDocumentEdit(adjustFrom, adjustTo - adjustFrom));
      component.getUndoListener().setIgnore(true);
      stripColorAttributes(checkSpelling, adjustFrom, adjustTo);
      String text;

      try
      { text= component.getText(adjustFrom, adjustTo - adjustFrom);
      }
      catch (BadLocationException exp)
      { text = "";
      }
      String prefix;
      try
      { prefix = component.getText(0, adjustFrom);
      }
      catch (BadLocationException exp)
      { prefix="";
      }
      
      // The '\r' count in the prefix seeds activeLine, so the offsets below subtract every '\r'
      // from the start of the text.
      int preActiveLine = lineAtOffset(prefix, 0, adjustFrom - 1 );
      Style style = component.getStyle("url");
      Color forecolor = StyleConstants.getForeground(style);
      activeLine=preActiveLine;
      AttributeSet cstyle;
      int index = getNextURL(text, 0);//找到字符串中的URL部分
      while (index>=0)
      {
    	// Maps a string index to a document offset: with adjustFrom 10 and a link at index 3, no
    	// '\r' before it gives offset 13 and one '\r' gives 12.
    	super.setCharacterAttributes(index - activeLine + adjustFrom, lastURL.length(), style, false);
        index = getNextURL(text, (index + lastURL.length()));//找到字符串中的URL部分
      }
      // Spelling marks are applied only when the user setting is on, the caller asked for them and
      // the watcher has a pending range; otherwise existing marks stay.
      if ( (parent.getMenuParent().getSpellChecking()) && (checkSpelling) )
        if (watcher.isPending())
        { style = component.getStyle("error");
          activeLine=preActiveLine;
          index = getNextWord(text, 0);
          while (index>=0)
          { cstyle = getCharacterElement(index - activeLine + adjustFrom).getAttributes();
            // A word whose first character already has the link color is never marked, so text
            // inside a link is not spell-checked.
            if ( (!StyleConstants.getForeground(cstyle).equals(forecolor)) && (!isValidWord(lastWord)) )
              super.setCharacterAttributes(index - activeLine + adjustFrom, lastWord.length(), style, false);
            index = getNextWord(text, (index + lastWord.length()));
          }
        }
      // Pending work is cleared on every pass and marked again when text changed without a
      // spelling check, leaving the range for the watcher to check later.
      watcher.clearPending();
      if ( (parent.getMenuParent().getSpellChecking()) && (textHasChanged) && (!checkSpelling) )
        watcher.markPending(adjustFrom, adjustTo);
     
      parent.syncSendTextStyle();
    }
    finally
    { component.getUndoListener().setIgnore(false);
    }
  }

  // -----------------------------------------------------------------------
  // Find line at a given line offset
  // -----------------------------------------------------------------------
  private int lineAtOffset(String text, int start, int end)
  { int aLine = 0;
    // Counts the '\r' characters at offsets from start up to, but not including, end; the count is
    // 0 whenever the separator has one character.
    if (terminator.length()==2)
    { int index = text.indexOf('\r', start);
      while ( (index>=start) && (index<end) )
      { aLine++;
        index = text.indexOf('\r', index+1);
      }
    }
    return(aLine);
  }

  // -----------------------------------------------------------------------
  // Accomodate length, text insertion, and styles
  // -----------------------------------------------------------------------
  public boolean documentHasRoom(int plen)
  { Skin.validateThread();
    // True when plen more characters fit: with a limit of 100 and 95 used, 5 fit but 6 do not.
    int clen = parent.calculateSendTextLength();
    return(clen+plen<=length);
  }

  public void setCharacterAttributes(int offset, int length, AttributeSet attributes, boolean replace)
  { Skin.validateThread();

    // Afterwards the changed span is recolored with textHasChanged false, so link and error
    // coloring is restored over attributes set from outside.
    super.setCharacterAttributes(offset, length, attributes, replace);

    adjustForColors(false, false, offset, offset+length);
  }

  public void remove(int offs, int len) throws BadLocationException
  { Skin.validateThread();
    super.remove(offs, len);
    // After a removal, only the paragraph around offs is rescanned, and the length is recalculated
    // rather than reduced by len.
    adjustForColors(false, true, offs, offs);
    parent.updateLength(parent.calculateSendTextLength());
  }

  public void insertString(int offs, String text, AttributeSet attributes) throws BadLocationException
  { Skin.validateThread();
    // An insert that would pass the limit is cut to what fits: with a limit of 100 and 95 used, a
    // 10-character paste inserts only its first 5. If none of it fits, nothing is inserted.
    int clen = parent.calculateSendTextLength();
    int ilen = text.length();
    if (clen+ilen>length)
    { text = text.substring(0, length-clen);
      if (text.length()==0)
        return;
      ilen = text.length();
    }
    super.insertString(offs, text, attributes);
    // A single typed space or newline ends a word, so its span is marked pending and a spelling
    // pass runs at once; other inserts recolor without checking spelling.
    boolean cs = ( (text.equals(" ")) || (text.equals("\n")) );
    if ( (cs) && (watcher!=null) )
      watcher.markPending(offs, offs + text.length());

    adjustForColors(cs, true, offs, offs + text.length());
    // The new length is clen plus the inserted count rather than a fresh calculation.
    parent.updateLength(clen+ilen);
  }

}
