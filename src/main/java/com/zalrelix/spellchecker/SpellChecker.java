/*
 * Produces spelling suggestions for a word from a WordDictionary whose words are grouped into
 * buckets by length. getSpellingSuggestions lowercases the input through lowerTable and limits
 * candidate lengths to a band around the input length. It then either returns a same-length range
 * found by binary search, or scores each candidate with a recursive alignment: prepareSearch
 * matches the shared prefix and search tries matches, look-ahead jumps and skipped letters.
 * Candidates are scanned forward from the input length and backward toward the shortest allowed
 * length, and only those tied for fewest errors are kept. Two-word splits are added at the end.
 * The methods share their matching state through instance fields rather than parameters.
 */
package com.zalrelix.spellchecker;

import java.util.SortedSet;
import java.util.TreeSet;

public class SpellChecker     
{
    /**
     * Caps how many entries suggestions can hold; the array below is sized from this value once at
     * construction, so changing it later does not resize the array.
     */
    private   int           maxSuggestions = 100;
    private   WordDictionary dictionary;
     

    // word matching state
    private   char            target[];
    /**
     * wordStart and wordLen locate the current candidate in dictionary.words; limitLen is
     * wordLen+1 so search can place one letter past the word's end, matched against the terminator
     * in target.
     */
    private   int             wordLen;
    private   int             inputLength,wordIndex,endIndex;
    private   int             bufferLen,dictIndex;
    private   int             wordStart;
    private   int             pos;
    /**
     * curCost is the cost of the alignment being built; bestCost starts at inputLength/3+1 and is
     * only ever lowered, so it both prunes search and raises the bar for later candidates in the
     * same call.
     */
    private   int             curCost,bestCost;
    private   int             matchCount,matchIdx,limitLen;
    private   int             lengthDelta;
    private   int             minLength, maxSearchLen;
 
    /**
     * Scratch result for the candidate being scored: prepareSearch sets numErrors to 255 as
     * "nothing yet", search lowers it, and the caller adds the first/last letter bonus to
     * matchedCharsCount.
     */
    private   WordMatchData    currentMatch = new WordMatchData();
    private   WordMatchData[]  suggestions = new WordMatchData[maxSuggestions];
   
	/**
	 * matchedPos maps a target position to the word index matched there, or -1; matchedFrom maps a
	 * word index back to its target position. Both are restored after each recursive step, so
	 * sibling branches see the same state.
	 */
	private   int[]             matchedPos = new int[255];
	private   int[]             matchedFrom= new int[255];
	    
    /**
     * maxCost bounds how far ahead of pos search looks for a letter; gapCost holds the cost of
     * word letters skipped since the last match, charged when the next match or the end is
     * reached.
     */
    private   int             maxCost;
    private   int             gapCost;
    private   boolean         found;

    public SpellChecker(WordDictionary d)
    {
    	dictionary=d;      
    }

    public SortedSet getSpellingSuggestions(final String word)
    {
    	SortedSet suggestionsVector = new TreeSet();
        char c;
        int count=0,loW,distance,bonus,i,capFlag=0;
        
        // charAt(0) throws on an empty string, so the word must have at least one character.
        c = word.charAt(0);
        // A first letter that lowerTable changes counts as capitalized, and every suggestion then
        // gets an uppercase first letter.
        if (Character.isLetter(c)) {
            if (dictionary.lowerTable[c] != c)
            	capFlag=1;
        }

        inputLength= word.length();
        bufferLen= inputLength+1;
        
        // For a 7-letter word, maxCost and bestCost are 7/3+1 = 3 and lengthDelta is 7/4+1 = 2, so
        // lengths 5 to 9 are searched, clipped to the dictionary's limits.
        computeThresholds(inputLength);
        setSearchRange(inputLength-lengthDelta,inputLength + lengthDelta);
        // After setSearchRange the first test cannot hold; an empty set comes back when even the
        // shortest allowed length reaches maxLength.
        if (minLength < getDictionary().minLength || minLength >= getDictionary().maxLength){
        	return suggestionsVector;
        }
        
        // The extra slot holds a (char)0 terminator, set below, which search matches with the end
        // of a candidate word.
        target= new char[bufferLen];
        
        for (i=0; i<inputLength; i++) {
            target[i] = dictionary.lowerTable[word.charAt(i)];
        }           
                
        // new String(target) still includes the zero slot, so deleting index inputLength leaves
        // just the lowercased word for the binary search.
        StringBuffer buf=new StringBuffer(new String(target));
        
        buf.deleteCharAt(inputLength);
        String targetMod = buf.toString();
        target[inputLength] = (char)0;
           
        loW=dictionary.getSize();

        // Forward scanning starts at the input's own length, or at minLength when that length
        // reaches maxLength.
        dictIndex= inputLength;
        if (dictIndex>=getDictionary().maxLength){
            dictIndex=minLength;
        }
      
        // findNextStart moves dictIndex up to the first non-empty bucket within maxSearchLen and
        // sets wordIndex to that bucket's first word.
        if (findNextStart()) {


        	// When the forward scan starts at the input's own length and binarySearchRange
        	// returns bounds, the words strictly between them are returned at once with score
        	// inputLength+3 and no edit search. numErrors counts positions differing from the
        	// typed word, case included.
        	if(dictIndex==inputLength){
        		// The search spans the bucket for inputLength, from its first word through size-1
        		// words further.
        		int[] rangeBeforeAfter=dictionary.binarySearchRange(targetMod,wordIndex,wordIndex+dictionary.lengthIndex[dictIndex].size-1);
        		if(null!=rangeBeforeAfter){
        			for(i=rangeBeforeAfter[0]+1;i<rangeBeforeAfter[1];i++){
        				String tempstr=dictionary.wordAt(i);
            	        if (capFlag!=0) {
            	            String capitalized = tempstr.substring(0, 1).toUpperCase();
            	            if (tempstr.length()>1){
            	                capitalized=capitalized+tempstr.substring(1);
            	            }
            	            tempstr=capitalized;
            	        }
            	        int numErrors=0;
            	        for(int t=0;t<word.length();t++){
            	        	if(word.charAt(t)!=tempstr.charAt(t)){
            	        		numErrors++;
            	        	}
            	        }
            	        suggestionsVector.add(new WordMatchData(tempstr,inputLength + VENIFIER_LEVEL, numErrors, 0, inputLength));
            	        
            	           
        			}
        			return suggestionsVector;
        		}
        	}
        	
        	// endIndex becomes one past the last word of lengths dictIndex..maxSearchLen, counting
        	// on those buckets being stored one after another; loW keeps the forward start so the
        	// backward pass can begin just below it.
        	computeEndIndex();
            loW=wordIndex;
		    while (wordIndex<endIndex) {                	
		        found= false;
		        prepareSearch();
		        if (found) {
		            distance=Math.abs(inputLength-dictionary.wordLengths[wordIndex]);
		            bonus=0;
		            // boost match expectations for same beginnings and endings
		            if (target[0] == dictionary.lowerTable[dictionary.words[dictionary.wordOffsets[wordIndex]]])
		            {
		                bonus += 2; 
		            }
		            if (target[inputLength-1] == dictionary.lowerTable[dictionary.words[dictionary.wordOffsets[wordIndex]+ dictionary.wordLengths[wordIndex]-1]])
		            {
		                bonus++;
		            }
		            // The bonus is 2 for a shared first letter plus 1 for a shared last letter,
		            // added to the matched count only; numErrors, which decides what is kept, is
		            // unchanged.
		            currentMatch.matchedCharsCount+= bonus;
		            // Only candidates tied for the fewest errors survive: a lower error count
		            // discards the earlier list by resetting count to 1, an equal one is appended
		            // while room remains, and a higher one is dropped.
		            if (count == 0){
		                suggestions[0] = new WordMatchData(dictionary.wordAt(wordIndex),currentMatch.matchedCharsCount, currentMatch.numErrors, distance, 0);
		                count++;	
		            }
		            else{
		                 if (suggestions[0].numErrors > currentMatch.numErrors){
		                     suggestions[0] = new WordMatchData(dictionary.wordAt(wordIndex),currentMatch.matchedCharsCount, currentMatch.numErrors, distance, 0);
		                     count = 1;	
		                 }
		                 else if((suggestions[0].numErrors== currentMatch.numErrors)&&count<maxSuggestions) {
		                         suggestions[count] = new WordMatchData(dictionary.wordAt(wordIndex),currentMatch.matchedCharsCount, currentMatch.numErrors, distance, 0);
		                         count++;
		                              
		                      }
		            }
		        }
		        wordIndex++;
		    }
		   			   
        }
	    
		   // The backward pass covers shorter words: endIndex becomes the start of the first
		   // non-empty bucket from minLength up to the input length, and words run from loW-1 down
		   // to it. If no forward start was found, loW is still the dictionary size, so this pass
		   // begins at the last word.
		   dictIndex= minLength;
		   maxSearchLen= inputLength;
		   if (maxSearchLen>=getDictionary().maxLength){
		   		maxSearchLen=getDictionary().maxLength-1;
		   }                     
		   if (findNextEnd()) {
			   wordIndex=loW-1;
		       while (wordIndex>=endIndex) {                	
			        found= false;
			        prepareSearch();
			        if (found) {
			            distance=Math.abs(inputLength-dictionary.wordLengths[wordIndex]);
			            bonus=0;
			            // boost match expectations for same beginnings and endings
			            if (target[0] == dictionary.lowerTable[dictionary.words[dictionary.wordOffsets[wordIndex]]]){
			                bonus += 2; 
			            }
			            if (target[inputLength-1] == dictionary.lowerTable[dictionary.words[dictionary.wordOffsets[wordIndex]+ dictionary.wordLengths[wordIndex]-1]]){
			                bonus++;
			            }
			            currentMatch.matchedCharsCount+= bonus;

					    // Same fewest-errors rule as the forward pass, sharing count and
					    // suggestions with it.
					    if (count == 0){
					        suggestions[0] = new WordMatchData(dictionary.wordAt(wordIndex),currentMatch.matchedCharsCount, currentMatch.numErrors, distance, 0);
					         count++;	
					    }
					    else{          
					        if (suggestions[0].numErrors > currentMatch.numErrors){
					            suggestions[0] = new WordMatchData(dictionary.wordAt(wordIndex),currentMatch.matchedCharsCount, currentMatch.numErrors, distance, 0);
					            count = 1;	
					        }
					        else if((suggestions[0].numErrors== currentMatch.numErrors)&&count<maxSuggestions) {
					            suggestions[count] = new WordMatchData(dictionary.wordAt(wordIndex),currentMatch.matchedCharsCount, currentMatch.numErrors, distance, 0);
					            count++;
					        }
					    }
					}
					wordIndex--;
			   	}
		  	 }

		// Each split whose two parts suggest both finds adds "first second" with one error.
		// These skip the fewest-errors filter but still respect maxSuggestions.
		if(word.length()>2){
			for(int n=1;n<word.length();n++){
				// Every cut point from 1 to length-1 is tried, so a 5-letter word makes up to 4
				// first-part calls, each paired only when it returns a non-empty string.
				String firstPart=dictionary.suggest(word.substring(0,n),true);
				if (firstPart.length()>0){
					String secondPart=dictionary.suggest(word.substring(n,word.length()),true);
					if (secondPart.length()>0&&count<maxSuggestions ){
						suggestions[count] = new WordMatchData(firstPart+" "+secondPart,inputLength + VENIFIER_LEVEL, 1, 0, inputLength);
						count++;
					}                	
				}
			}
		}
		
		// The split entries are included here; only the first character of the whole string is
		// uppercased.
		for (i=0; i<count; i++) {
            if (capFlag!=0) {
               String cp= String.valueOf(Character.toUpperCase(suggestions[i].word.charAt(0)));
               if (suggestions[i].word.length() >1){
                   cp =cp+ suggestions[i].word.substring(1);
               }
               suggestions[i].word=cp;
            }   
        }        
                         
		// FindLongestCorrectSubstring reads target and the maxSearchLen set above; the TreeSet
		// then orders entries by WordMatchData's comparison and keeps one of any that compare
		// equal.
		for (i = 0; i < count; i++) 
        {
			suggestions[i].longestSubstringLen=FindLongestCorrectSubstring(suggestions[i].word);
            suggestionsVector.add(suggestions[i]);	            
        }
         
        return suggestionsVector;
    }
      
    // integer trunc is slightly buffered
    private void computeThresholds(int wordsize)
    {
        // Integer division by 3 and by 4, each plus one: a 2-letter word still gets cost 1 and
        // spread 1, and a 12-letter word gets cost 5 and spread 4.
        maxCost = (wordsize / VENIFIER_LEVEL) + 1;
        bestCost = (wordsize / VENIFIER_LEVEL) + 1;
        lengthDelta = (wordsize / (VENIFIER_LEVEL+1)) + 1;
    }

    /**
     * Recursive alignment of the candidate against target. Each call tries to place word letter
     * matchIdx at an unmatched target position from pos to pos+maxCost, then tries skipping it at
     * gap cost, undoing its changes to the shared fields after each recursive call. A path ends
     * once matchIdx reaches limitLen and pos is past the buffer; its cost plus pending gapCost is
     * recorded if no worse than bestCost and better than earlier paths for this word.
     */
    private void search()
    {
        char searchChar;
        int savePos,saveCost,loop;
        int savePermGap;
        int curPos, endPos,match=0;
        int run;

        if ((matchIdx < limitLen)||(matchIdx==limitLen&&pos<bufferLen)) { // pos limit if mismatch, term limit otherwise
            if (curCost<= bestCost) {
                
                // unexhausted search that could represent a better
                // match than a previous search

                if (matchIdx >= wordLen) {
                    // Past the word's end the letter to place is (char)0, which only the
                    // terminator in target can match.
                    searchChar= (char)0;
                }
                else {
                    searchChar= dictionary.lowerTable[dictionary.words[wordStart+matchIdx]];
                }
            
                saveCost=curCost;
                
                // search target buffer for a matching character, within the limits of
                // any previous matches, and tracking the swap position for later reversals
             	curPos= pos;
                // A window reaching bufferLen is cut to inputLength, the terminator slot: with pos
                // 2, maxCost 3 and inputLength 4, endPos is 4.
                endPos= (pos+maxCost)>=bufferLen ?inputLength :pos+maxCost;
                        
                loop=0;

            // For a match at pos, the cost set just below is replaced further down by the pending
            // gapCost, plus one when the run exceeds 1. That run counts the already matched
            // positions pos then steps over, or, when it is 1 or less, adds the distance to the
            // next matched position.
            if ((searchChar==target[curPos])&&(matchedPos[curPos]==-1)) {
                    // match on target
                    matchCount++;
                	matchedPos[curPos] =matchIdx;
                	matchedFrom[matchIdx]=curPos;
                    matchIdx++;
                    savePos= pos;
                    curCost+=Math.max(curPos-pos,gapCost);
                    savePermGap=gapCost;
                    gapCost=0;
                    loop++;
                    
                    // count already matched positions from pos on, or the distance to the next one
                    savePos=pos;
                    run=0;
                    while(pos<bufferLen&&matchedPos[pos]!=-1){
                    	pos++;
                    	run++;
                    }
                    if (run<=1){
                    	for (int next=pos; next<bufferLen; next++){
                    		if(matchedPos[next]!=-1){
                    			run+=next-pos;
                    			break;
                    		}
                    	}
                    }
                    
                    curCost=saveCost+savePermGap;              
                    if (run>1) {
                            curCost++; // separation cost
                    }
                    search();
                    pos= savePos;               
                    matchIdx--;
                    matchedPos[curPos]=-1;
                    matchedFrom[matchIdx]=-1;
                    matchCount--;              
                    gapCost=savePermGap;
                    curCost=saveCost;
            }
                        
            // Matches further ahead are explored twice: once continuing just after the matched
            // position with cost max(distance, gapCost), and once from the old pos with the
            // run-based cost used for a match at pos.
            curPos+=1;             
                
            while (curPos<=endPos) {
                if ((searchChar==target[curPos])&&(matchedPos[curPos]==-1)) {
                    // match on target
                    matchCount++;
                    matchedPos[curPos] =matchIdx;
                	matchedFrom[matchIdx]=curPos;
                    matchIdx++;
                    savePos= pos;
                    // Jumping from pos 1 to position 3 with gapCost 1 adds max(2,1) = 2.
                    curCost+=Math.max(curPos-pos,gapCost);
                    savePermGap=gapCost;
                    gapCost=0;
                    loop++;
                    match=1;
                    pos=curPos+1;
                    search();
                    pos= savePos;
                    
                    // count already matched positions from pos on, or the distance to the next one
                    run=0;
                    while(pos<bufferLen&&matchedPos[pos]!=-1){
                    	pos++;
                    	run++;
                    }
                    if (run<=1){
                    	for (int next=pos; next<bufferLen; next++){
                    		if(matchedPos[next]!=-1){
                    			run+=next-pos;
                    			break;
                            }
                    	}
                    }
                    
                    curCost=saveCost+savePermGap;              
                    if (run>1) {
                            curCost++; // separation cost
                    }
                    search();
                    pos= savePos;               
                    matchIdx--;
                    matchedPos[curPos]=-1;
                    matchedFrom[matchIdx]=-1;
                    matchCount--;
                    gapCost=savePermGap;
                    curCost=saveCost;
                }
                curPos+=1;
            }
       
            // A word letter is skipped when nothing matched it or a match ahead of pos was found,
            // but not when the only match was at pos; the terminator is never skipped, so every
            // finished path has matched it.
            if ((searchChar!=(char)0)&&((loop==0)||(match!=0))) {
                // skip this dictionary character at a gap cost
                  
                matchIdx++;                
                gapCost++;
                search();
                matchIdx--;
                gapCost--;
            }          
        }
    }
    else {
            curCost+=gapCost;
            // Recording needs a cost at or under bestCost and strictly under this word's best so
            // far; matchCount includes the terminator match, hence the -1.
            if (curCost <= bestCost && curCost < currentMatch.numErrors) {
                // exhausted search providing best match lower than previous
                if ((curCost < bestCost)){
                    bestCost = curCost;
                }
                currentMatch.numErrors = curCost;
                currentMatch.matchedCharsCount = matchCount-1;
                found= true;
            }
        }
    }    
     
    /**
     * Scores the candidate at wordIndex: aligns the shared prefix one-to-one and clears both maps
     * beyond it through the longer of the two lengths, which covers the terminator slot. It then
     * resets the per-word cost state and runs search, leaving found and currentMatch for the
     * caller. For target "helo" against "help", "hel" is matched and search starts at pos 3.
     */
    private void prepareSearch()
    {
    //!!! needs decomposition
        int stopLoop,i;

        wordStart= dictionary.wordOffsets[wordIndex];
        wordLen= dictionary.wordLengths[wordIndex];
        limitLen= wordLen +1;
        // set up for comparison loop
        if (inputLength>wordLen) {
            stopLoop=wordLen;
            i=inputLength;
        }
        else {
            stopLoop=inputLength;
            i=wordLen;
        }

	    // traverse target and word, comparing identical
	    // initial characters
        for (matchIdx= 0;
            (matchIdx<stopLoop)&&
            ((target[matchIdx])== dictionary.lowerTable[dictionary.words[wordStart+matchIdx]]);
            matchIdx++) {
            matchedPos[matchIdx] = matchedFrom[matchIdx]=matchIdx;
        }
        
       
        matchCount= matchIdx;
        i=i+1;
        for (int loop=matchIdx; loop<i; loop++) {
            matchedPos[loop] = matchedFrom[loop]=-1;
        }
        currentMatch.numErrors= 255;
        gapCost= 0;
        curCost= 0;
        pos= matchIdx;
        search();
    }

    /**
     * Walks buckets from dictIndex up to maxSearchLen, treating a negative start as empty; on
     * success dictIndex names the bucket and wordIndex its first word, on failure dictIndex ends
     * past maxSearchLen.
     */
    private boolean findNextStart()
    {
        while (dictIndex<=maxSearchLen) {
           
            wordIndex= dictionary.lengthIndex[dictIndex].start;
            if (wordIndex>=0) {
                return true;
            }
            dictIndex++;
        }
        return false;
    }

    /**
     * Same walk as findNextStart, but stores the bucket start in endIndex, the lower bound of the
     * backward pass.
     */
    private boolean findNextEnd()
    {
        while (dictIndex<=maxSearchLen) {
        
        	endIndex= dictionary.lengthIndex[dictIndex].start;
            if (endIndex>=0) {
                return true;
            }
            dictIndex++;
        }
        return false;
    }

    /**
     * The do-while always adds the current bucket and leaves dictIndex past maxSearchLen. With a
     * first bucket of 40 words starting at index 1000 and a next one of 25, endIndex is 1065.
     */
    private void computeEndIndex()
    {
        int endInt=0;
        do {
        	endInt+=dictionary.lengthIndex[dictIndex].size;
            dictIndex++;
        } while (dictIndex<=maxSearchLen);
        endIndex=wordIndex+endInt;
    }

    /**
     * Raises the lower bound to the dictionary's shortest length and caps the upper bound at one
     * below its longest.
     */
    private void setSearchRange(int min,int max)
    {
        if (min < getDictionary().getMinLength()){
            minLength= getDictionary().getMinLength();
        }
        else{
            minLength=min;
        }
        int maxWordLen = dictionary.getMaxLength();
        if (max > (maxWordLen-1)){
            maxSearchLen = (maxWordLen-1);
        }
        else{
            maxSearchLen= max;
        }
    }

	/**
	 * Scores the best run of two or more target characters found in word as its length plus
	 * maxSearchLen minus its start offset, so longer and earlier runs rank higher. If lowerTable
	 * leaves these letters unchanged, target "helo" with maxSearchLen 4 scores 3+4 = 7 against
	 * "hello". Uses target, inputLength and maxSearchLen left by the last getSpellingSuggestions
	 * call, and returns 0 with no shared run.
	 */
	public int FindLongestCorrectSubstring(String word){
		int wordLength=word.length();
		int lenOfBest=0;             
        char[] wordC=word.toCharArray();
        for (int i=0; i<inputLength-1; i++) {
            for (int j=i+1; j<inputLength; j++) {                 
                boolean toMatch=true;         
                int stopAt=j-i;
                int len=stopAt+1;
                // Every run target[i..j] of two or more letters is tried at each offset t where it
                // fits in word, comparing word letters through lowerTable; runs longer than word
                // are never tried because t's bound goes negative.
                for (int t=0; t<=wordLength-len; t++) {
                    toMatch=true;
                    int h=t;                        
                    for (int s=i; s<=j; s++) {
                        if (target[s]!=dictionary.lowerTable[wordC[h]]){
                        	toMatch=false;
                        	break;                                    
                        }
                        else{
                        	h++;
                        }
                    }
                    if(toMatch==true){
                        int score=len+(maxSearchLen-t);
                        if(lenOfBest<score){
                            lenOfBest=score;
                        } 
                    }
               }   
            }
        }
	return lenOfBest;
    }
	public WordDictionary getDictionary() {
		return dictionary;
	}
	
    /**
     * Used as the number 3: the divisor in computeThresholds (plus one for lengthDelta) and the
     * bonus in the score inputLength+3 given to direct same-length hits and to split suggestions.
     */
    private final static char VENIFIER_LEVEL = 3;
	
}
