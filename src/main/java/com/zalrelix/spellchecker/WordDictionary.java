package com.zalrelix.spellchecker;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;

/* WordDictionary reads a dictionary from a file or jar archive, checks the dictionary for the word existence,
 * makes a suggestion a word might be matched to etc.
*/
public class WordDictionary {
    /**
     * Each entry spells a decimal digit 0-9 as letters A, B, C that index the romanDigits string
     * for that position: A is the one letter, B the five, C the next ten. Digit 4 in the units
     * gives "AB" over "IVX", which is "IV".
     */
    String[] romanPatterns = new String[]{"","A","AA","AAA","AB","B","BA","BAA","BAAA","AC"};
    /**
     * Indexed by decimal position from 1 (units), so index 0 is never used by toRoman. The
     * thousands entry holds only "M" and serves digits 1-3 only, which the 3999 limit keeps.
     */
    String[] romanDigits = new String[]{"","IVX","XLC","CDM","M"};

    protected char[] words;                   /*word dictionary, all the words written out in
                                    single continuous block of characters and each word ends with 0 char*/
    protected int[] wordOffsets;                /* indexes with offsets to the @words pointing to the
                                    beginning of each word*/
    protected LengthStartData[] lengthIndex;    /* lengths index pointing to the beginning of
                                    sections with strings of a certain length and the size of the section*/
    protected short[] wordLengths;               /* word lengths vector */
    protected char[] lowerTable;                /* lowercase char table 2^16 array */

    private int wordCount;                    /* words count extracted from file/archive header*/
    /**
     * maxLength is an exclusive upper bound, so suggest rejects words of length maxLength or more.
     */
    protected int maxLength;                    /* length of the last word plus one */
    protected int minLength;                    /* length of the first word*/
    private int contentLength;                /* dictionary words content length as a block of characters */
    protected int lettersNum;                   /* span between the min and max first characters of words */
    protected char minChar;                     /* min first char of a word */
    protected char maxChar;                     /* max first char of a word */

    protected char minWordChar;                 /* min used char */
    protected char maxWordChar;                 /* max used char */

    private Hashtable headers;                /* headers in dictionary file parsed to a Hashtable */

    private int status;                       /* DICTIONARY_LOADED, WORD_COUNT_INVALID, CONTENT_LENGTH_INVALID */

    public static final int DICTIONARY_LOADED      = 0;
    public static final int WORD_COUNT_INVALID     = 1;
    public static final int CONTENT_LENGTH_INVALID = 2;
    public static final int DATA_FORMAT_EXCEPTION  = 3;
    public static final int IO_EXCEPTION           = 4;
    public static final int EXCEPTION              = 5;
    public static final int UNICODE_CHARS_NUM      = 65536;

    /* public dictionary constructor, builds dictionary from a jar
         based on jarPath and entryName
         jarpath is a path the jar file is located at
         entryName is a path the dictionary is located at
         table is an optional parameter with a character lowercase table
     */
    public WordDictionary(String jarPath, String entryName, char[] table) throws IOException, DataFormatException {
        // open the archive
        JarFile aJar = new JarFile(jarPath);
        try {
        InputStream is = aJar.getInputStream(aJar.getJarEntry(entryName));
        BufferedReader reader = new BufferedReader(new InputStreamReader(is,"utf-8"));
        wordCount = 0;
        contentLength = 0;
        // Headers must be read first. parseHeaders consumes lines up to the blank line, leaving
        // the reader at the first word, and the two counts size the arrays that loadWords fills.
        headers = parseHeaders(reader);
        // A missing or non-numeric Word-Count or Content-Length header makes Integer.parseInt
        // throw NumberFormatException.
        wordCount = parseWordCount();
        contentLength = parseContentLength();
        status = loadWords(reader, table);
        } finally {
            aJar.close();
        }
    }

    /* public dictionary constructor, builds dictionary from a file
      based on filePath
      filePath is a path the dictionary file is located at
      table is an optional parameter with a character lowercase table
     */
    public WordDictionary(String filePath, char[] table) throws IOException, DataFormatException {
        FileInputStream fis = new FileInputStream(filePath);
        try {
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis,"utf-8"));
        wordCount = 0;
        contentLength = 0;
        // This follows the same order as the jar constructor, for the same reasons.
        headers = parseHeaders(reader);
        wordCount = parseWordCount();
        contentLength = parseContentLength();
        status = loadWords(reader, table);
        } finally {
            fis.close();
        }
    }

    /* loadWords loads words from the dictionary file/archive inputstream
                 applies lowercase character table containing
                 initializes length index vector containing start position and size
                 of every data blocks having all words of a certain length */

    private int loadWords(BufferedReader reader, char[] lTbl) throws IOException
    {
       boolean failed = false;
       // The lowercase char table
       if (null == lTbl)
       {
           // Without a supplied table, every one of the 65536 chars maps through
           // Character.toLowerCase. A supplied table is indexed by any char, so it needs the same
           // size.
           lTbl = new char[UNICODE_CHARS_NUM];
           for (int i = 0; i < UNICODE_CHARS_NUM; i++)
           {
               lTbl[i] = Character.toLowerCase((char)i);
           }
       }
       lowerTable = lTbl;
        /* set up email correct test case insensitive */
       emailPattern = Pattern.compile("^[a-z0-9_-]+(\\.([a-z0-9_-])+)*@((\\[([0-9]{1,3}\\.){3}[0-9]{1,3}\\])|([a-z0-9_-]+(\\.([a-z0-9_-])+)*\\.[a-z]{2,6}))$",Pattern.CASE_INSENSITIVE);
       // set up url valid test case insensitive
       urlPattern = Pattern.compile("^(((http|ftp|https):/{0,2})|www\\.)(([a-z0-9-]+(\\.([a-z0-9-])+)*(\\.[a-z]{2,6})+(/.*)*)|(([0-9]{1,3}\\.){3}[0-9]{1,3}))$",Pattern.CASE_INSENSITIVE);
       /* set up number correct test */
       digitsPattern = Pattern.compile("^.*[0-9].*$");
       /* set up Mixed case correct test */
       mixedCasePattern = Pattern.compile("^(.*[\\p{L}&&[^\\p{Lu}]].*\\p{Lu}.*)|(.*\\p{Lu}.*[\\p{L}&&[^\\p{Lu}]].*)$",Pattern.UNICODE_CASE);
       /* set up All Uppercase text correct test */
       upperCasePattern = Pattern.compile("^\\p{Lu}+$",Pattern.UNICODE_CASE);
       /* set up dictionary word letters exist */
       letterPattern = Pattern.compile("^.*\\p{L}.*$");
       maxLength = 0;
       minLength = 0;
       minChar = (char)0xffff;
       maxChar = (char)0;
       minWordChar = (char)0xffff;
       maxWordChar = (char)0;

       // Each word takes its length plus one terminating 0, so Content-Length must cover the sum.
       // The words "a" and "ab" need 2 + 3 = 5.
       words = new char[contentLength];
       wordOffsets = new int[wordCount];
       wordLengths = new short[wordCount];

       String s;
       int offset = 0;
       int index = 0;
       char ch;

       // Starting to read words, first char of each word goes to the wordOffsets[index]
       while ((s = reader.readLine()) != null)
       {
           // Empty lines are skipped and are not counted as words.
           if (s.length()>0)
           {
               if (s.charAt(0) > maxChar)
                   maxChar = s.charAt(0);
               if (s.charAt(0) < minChar)
                   minChar = s.charAt(0);
               int i;
               for (i = 0; i < s.length(); ++i)
               {
                   if (offset + i >= contentLength)
                   {
                       failed = true;
                       break;
                   }
                   ch = s.charAt(i);
                   words[offset + i] = ch;
                   if (ch > maxWordChar)
                       maxWordChar = ch;
                   if (ch < minWordChar)
                       minWordChar = ch;

               }
               if (failed)
               {
                   return CONTENT_LENGTH_INVALID;
               }
               // The terminating 0 also has to fit inside the block.
               if (offset + i >= contentLength)
               {
                   return CONTENT_LENGTH_INVALID;
               }
               words[offset + i] = 0;

               // More non-empty lines than Word-Count is rejected before wordOffsets would
               // overflow.
               if (index >= wordCount)
               {
                   return WORD_COUNT_INVALID;
               }
               wordOffsets[index] = offset;
               offset += s.length() + 1;
               index++;
           }
       }
       reader.close();
       // Fewer lines than declared is rejected as well.
       if(index != wordCount )
           return WORD_COUNT_INVALID;

       lettersNum = maxChar - minChar + 1;
       // minLength is the length of the first word
       minLength = 0;
       for (int i = 0; words[i] != 0; i++)
           ++minLength;
       // maxLength is the length of the last word plus one
       maxLength = 0;
       for (int i = wordOffsets[wordCount-1]; words[i] != 0; i++)
              ++maxLength;
       maxLength++; 
       // lengthIndex is a LengthStartData array, each of its elements pointed to the word of a coressponding
       // length. That basically tells the index of the first word and a number of words of a coressponding length
       // Let's now initialize the lengthIndex
       int size = 0;
       int len = 0;
       int prevLen = 0;
       // Words must be grouped by ascending length. minLength and maxLength come from the first
       // and last words only, and a length that reappears later would overwrite its section's
       // start. Lengths with no words keep start -1 and size 0.
       lengthIndex = new LengthStartData[maxLength+1];
       for (int i= 0;i <= maxLength;++i)
       {
           lengthIndex[i] = new LengthStartData();
           lengthIndex[i].start = -1;
           lengthIndex[i].size = 0;
       }
       for (int i = 0; i < wordCount; i++)
       {
           int offs = wordOffsets[i];
           len = 0;
           // This walks to the terminating 0 to count the length. The first char goes through
           // lowerTable only for the zero test.
           for (ch = this.lowerTable[words[offs]]; ch != 0; len++, offs++, ch = words[offs]){};
           wordLengths[i] = (short)len;
           // A new length opens a section at i and closes the previous one with its count. The
           // last section is closed after the loop. Lengths 1, 1, 2 give lengthIndex[1] = {0, 2}
           // and lengthIndex[2] = {2, 1}.
           if (len != prevLen)
           {
               lengthIndex[len].start = i;
               if (i != 0)
                   lengthIndex[prevLen].size = size;
               size = 0;
           }
           prevLen = len;
           size++;
       }
       lengthIndex[prevLen].size = size;

       return DICTIONARY_LOADED;
    }

    /* wordAt returns String representing a dictionary word with index parameter supplied */

    public synchronized String wordAt(int index)
    {
        // Returns the entry as spelled in the dictionary, not lowercased.
        return new String(words,wordOffsets[index],wordLengths[index]);
    }

    /* getSize returns wordCount */

    public int getSize() {return wordCount;}

    /* getMaxLength returns maxLength */

    public int getMaxLength() { return maxLength;}

    /* getMinLength returns minLength */

    public int getMinLength() { return minLength;}

    /* getLettersNum returns lettersNum */

    public int getLettersNum() { return lettersNum;}

    /* compareStringToDictionaryWord compares the word string representation suggested
           to a string at words block starting at wordOffsets[index] position
           returns 0 for equal
          -1 for less then
           1 for more then */

    public synchronized int compareStringToDictionaryWord(String word, int index)
    {
        // Orders by length first, then char by char with the dictionary chars lowered. The word is
        // compared as given, so callers pass it already lowered. Binary search relies on this
        // order within a length section.
        int offs = wordOffsets[index];
        if (word.length() > wordLengths[index])
            return 1;
        if (word.length() < wordLengths[index])
            return -1;
        for (int i = 0; i < wordLengths[index]; i++)
        {
            if (word.charAt(i) > lowerTable[words[offs+i]])
                return 1;
            if (word.charAt(i) < lowerTable[words[offs+i]])
                return -1;
        }
        return 0;
    }

    /* findEqualRange returns a two element array containing the range of elements
            equal to a word supplied as a parameter
       in a dictionary block of equal length words to be matched
       starting from index position supplied as an initial hint
       */
    int[] findEqualRange(int index, String word)
    {
        // Both returned bounds are exclusive. result[0] is the index just before the run of equal
        // words (it may be -1), and result[1] is the index just after (it may be wordCount). The
        // hint must itself be an equal entry.
        int lower = index;
        int higher = index + 1;

        // Move left ptr
        while(lower >= 0 && 0 == compareStringToDictionaryWord(word, lower))
            lower--;

        // Move right ptr
        while(higher < wordCount)
        {
            if (0 == compareStringToDictionaryWord(word, higher))
                higher++;
            else
                break;
        }
        int[] result = new int[2];
        result[0] = lower;
        result[1] = higher;
        return result;
    }

    /* binarySearchRange returns a two element array containing the range of elements
            equal to a word supplied as a parameter
       in a dictionary block of equal length words to be matched*/

    protected int[] binarySearchRange(String word,int lower, int upper)
    {
        // lower and upper are inclusive indices within one length section. The loop keeps the word
        // no smaller than the entry at lower and ends once the two indices are equal or adjacent.
        int middle=-1;
        // A word that sorts before the section's first entry can't be in it.
        if(compareStringToDictionaryWord(word, lower) < 0)
            return(null);
        while(true)
        {
            middle=(upper+lower)/2;
            if(middle==lower)
            {
                /* On this place word is equal either to lower or upper.
                    In both cases it should be extended
                    to largest interval where its bounds are equal  */
                if (compareStringToDictionaryWord(word, middle) == 0)
                {
                     return(findEqualRange(lower, word));
                }
                if (upper != lower && compareStringToDictionaryWord(word, upper) == 0)
                {
                     return(findEqualRange(upper, word));
                }
                // This is also reached when the word sorts after the entry at upper.
                return(null);
            }
            if (compareStringToDictionaryWord(word, middle) < 0)
                {upper=middle;}
            else
                {lower=middle;}
        }
    }
      
    /* suggest method is used for a case-insensitive suggestion retrieval
                 word parameter represents the word submitted
                 caseinsensitive can have true or false value depending whether the
                 check on the word correct case should be done
       */

    protected String suggest (String word, boolean caseinsensitive)
    {
        int i,len,offs;
        /* range of dictionary words equal to the lowercased word */
        int[] range;

        // Returns "" whenever nothing matches. Lengths outside [minLength, maxLength) have no
        // section.
        len=word.length();
        if (len < minLength || len >= maxLength)
            return "";
        LengthStartData lsd=  lengthIndex[len];
        if (lsd == null || -1 == lsd.start)
            return "";
        boolean upper = false;
        char ch = word.charAt(0);
        // The lowered first char must lie within the range of chars seen anywhere in the dictionary,
        // and also within the range of first chars.
        if (lowerTable[ch] < minWordChar || lowerTable[ch] > maxWordChar)
            return "";
        char lch = this.lowerTable[ch];
        // A first char that the table lowers counts as capitalised, and matches are then returned
        // with their first letter uppercased.
        if (lch != ch)
            upper = true;
        if (lch < minChar || lch > maxChar)
            return "";
        // Search result with binary search
        if ((offs = lsd.start) < 0)
            return "";
        // Lowers the whole word through the same table applied to dictionary chars, as
        // compareStringToDictionaryWord requires.
        StringBuffer sb = new StringBuffer(word.length());
        for (i=0;i<word.length();i++)
        {  sb.append(lowerTable[word.charAt(i)]);
        }
        String lcword=sb.toString();
        range=binarySearchRange(lcword,offs,offs+lsd.size-1);
        if(null!=range)
        {
           // Walks strictly between the exclusive bounds from findEqualRange.
           for (i=range[0]+1;i<range[1];i++)
           {
               String w = wordAt(i);
               if(upper)
               {
                   /* caps correction required */
                   String cw = String.valueOf(Character.toUpperCase(w.charAt(0)));
                   if(w.length()>1)
                      cw += w.substring(1);
                   // With caseinsensitive true, only a candidate spelled exactly like word after
                   // the capital fix is returned. With false, the first entry of the equal run is
                   // returned as the dictionary spells it.
                   if((caseinsensitive && 0==cw.compareTo(word)) || !caseinsensitive)
                   {return(cw);}
               }
               else if((caseinsensitive && 0==w.compareTo(word)) || !caseinsensitive)
               {return(w);}
           }
        }
        return "";
    }

    /**
     * Returns word itself when a filter accepts it: no letters at all, an enabled URL, e-mail,
     * digit, mixed-case or all-uppercase test, or a Roman numeral. Otherwise it returns suggest's
     * dictionary spelling, or "" when the word is not found. The letter test runs first and
     * ignores the flags.
     */
    public synchronized String contains(String word, boolean caseinsensitive, boolean email, boolean url, boolean digits, boolean mixedcase, boolean uppercase)
    {
       // A failure in a pattern test is printed, and the word still goes on to the Roman and
       // dictionary checks.
       try {
           Matcher ltMatcher = letterPattern.matcher(word);
           if (!ltMatcher.matches())
               return word;
           if (url)
           {
               Matcher uMatcher = urlPattern.matcher(word);
               if (uMatcher.matches())
                   return word;
           }
           if (email)
           {
               Matcher eMatcher = emailPattern.matcher(word);
               if (eMatcher.matches())
               return word;
           }
           if (digits)
           {
               Matcher dMatcher = digitsPattern.matcher(word);
               if (dMatcher.matches())
               return word;
           }
           if (mixedcase)
           {
               Matcher mMatcher = mixedCasePattern.matcher(word);
               if (mMatcher.matches())
               return word;
           }
           if (uppercase)
           {
               Matcher cMatcher = upperCasePattern.matcher(word);
               if (cMatcher.matches())
               return word;
           }
       }catch (Exception e) {System.out.println(e.toString());}
       try {
           // The Roman numeral check runs whatever the flags are, so a word such as "I" is
           // accepted before the dictionary is consulted.
           if (-1 != fromRoman(word, caseinsensitive))
               return word;
           else
               return suggest(word,caseinsensitive);
       } catch (Exception e){e.printStackTrace();}
       return "";
    }

    /**
     * Reads "Name: value" lines up to the first empty line. Names are lowercased, so lookups
     * ignore case, and values are trimmed. A line without ':' or with an empty name throws
     * DataFormatException. A repeated name keeps its last value.
     */
    private static Hashtable parseHeaders(BufferedReader r) throws DataFormatException, IOException
    {
        Hashtable map = new Hashtable();
        String s;
        while(!"".equals((s = r.readLine())))
        {
            if(null == s) throw new DataFormatException();
            int i = s.indexOf(':');
            if(-1 == i) throw new DataFormatException();
            String name = s.substring(0, i);
            String value = s.substring(i + 1).trim();
            if("".equals(name)) throw new DataFormatException();
            map.put(name.toLowerCase(), value);
        }
        return map;
    }

    private int parseWordCount()
    {
        return(Integer.parseInt((String) headers.get("Word-Count".toLowerCase())));
    }

    private int parseContentLength()
    {
        return(Integer.parseInt((String) headers.get("Content-Length".toLowerCase())));
    }

    public int getStatus()
    {
        return this.status;
    }

    /**
     * Maps pattern letters 'A', 'B', 'C' (char 65 onward) to offsets 0, 1, 2 in romanDigits[pos].
     * romanDigit(9, 2) is "AC" over "XLC", which gives "XC".
     */
    String romanDigit(int n, int pos)
    {
        String c = romanDigits[pos];
        String resultRomanDigit = "";
        int len = romanPatterns[n].length();
        for(int cont=0;cont<len;cont++)
        {
            resultRomanDigit += c.charAt(romanPatterns[n].charAt(cont)-65);
        }
        return resultRomanDigit;
    }

    /**
     * Builds from the units upward, inserting each digit's letters at the front. 0 and values
     * outside 0..3999 give "". For 1994 the digits 4, 9, 9, 1 give "IV", "XC", "CM", "M", which
     * makes "MCMXCIV".
     */
    protected String toRoman(int val)
    {
        StringBuffer sb = new StringBuffer(0);
        int pos=0;
        if(0>val || 3999<val) return sb.toString();
        while(0 != val)
        {
            int r = val%10;
            val/=10;
            pos++;
            sb.insert(0,romanDigit(r, pos));
        }
        return sb.toString();
    }

    /**
     * Returns the value or -1. The empty string is refused first because toRoman(0) is "" and
     * would otherwise match.
     */
    protected int fromRoman(String s, boolean caseinsensitive)
    {
        if(0 == s.length()) return -1;
        int prev = 1000;
        int r = 0;
        for(int i=0; i<s.length(); i++)
        {
            int cur;
            // With caseinsensitive true only uppercase letters are accepted; with false both cases
            // are.
            if(caseinsensitive)
            switch(s.charAt(i))
            {
                case 'I':cur = 1; break;
                case 'V':cur = 5; break;
                case 'X':cur = 10; break;
                case 'L':cur = 50; break;
                case 'C':cur = 100; break;
                case 'D':cur = 500; break;
                case 'M':cur = 1000; break;
                default :return -1;
            }
            else switch(s.charAt(i))
            {
                case 'i':
                case 'I':cur = 1; break;
                case 'v':
                case 'V':cur = 5; break;
                case 'x':
                case 'X':cur = 10; break;
                case 'l':
                case 'L':cur = 50; break;
                case 'c':
                case 'C':cur = 100; break;
                case 'd':
                case 'D':cur = 500; break;
                case 'm':
                case 'M':cur = 1000; break;
                default :return -1;
            }
            // The smaller letter before this one was already added, so it is taken off twice. For
            // "IV" the total goes 1, then 1 - 2 + 5 = 4.
            if(cur>prev)
            {
                r-=2*prev;
            }
            r+=cur;
            // Stops before passing toRoman's upper limit.
            if(r > 3999) return -1;
            prev = cur;
        }
        // The round trip through toRoman rejects non-standard forms. "IIII" sums to 4, but 4 is
        // spelled "IV".
        if (0 != s.toUpperCase().compareTo(toRoman(r))) return -1;
        return r;
    }
    /**
     * These patterns are compiled in loadWords before any load failure can return, so contains can
     * use them whatever the status.
     */
    private Pattern emailPattern = null;
    private Pattern digitsPattern = null;
    private Pattern mixedCasePattern = null;
    private Pattern upperCasePattern = null;
    private Pattern urlPattern = null;
    private Pattern letterPattern = null;
}
