/*
 * Evaluates infix arithmetic over doubles. evaluate strips whitespace, splits the text on operator
 * characters, and wraps each piece in a token; any piece that is not an operator is turned into a
 * number by the caller's EvaluateToken. evaluateRange then works in place on the shared token
 * array: each operation writes its result into the operator's slot as VALUE and marks both
 * operands NONE. Parentheses are collapsed first, recursively, then three precedence tiers run in
 * order: * / %, then + -, then < >, where < yields the smaller and > the larger operand.
 */
package com.zalrelix.utility;

import java.util.StringTokenizer;

// --------------------------------------------------------------------------
// Description:
//  Handles expressions.
// --------------------------------------------------------------------------
public class ExpressionEvaluator 
{
/**
 * Token type codes: VALUE marks a numeric operand, and NONE marks a blank or used-up slot that
 * operand searches step over.
 */
private static final int    ADD               = 0;
private static final int    SUBTRACT          = 1;
private static final int    MULTIPLY          = 2;
private static final int    DIVIDE            = 3;
private static final int    OPEN_PARENTHESIS  = 4;
private static final int    CLOSE_PARENTHESIS = 5;
private static final int    VALUE             = 6;
private static final int    NONE              = 7;
private static final int    LESS_THAN         = 8;
private static final int    GREATER_THAN      = 9;
private static final int    MODULO            = 10;

//  Resolve (flatten) the parentheses recursively.
//  ================================================================
private static void resolveParentheses(ExpressionToken[] tokens, int start, int end) throws EvaluateException
{
    // Index of the outermost unclosed '(' in the range, or -1 when none is open; nestOpen counts
    // the inner '(' seen since then.
    int openParen  = -1;
    int nestOpen   = 0;
    
    for(int idx = start; idx <= end; idx++)
    {
        if (tokens[idx].type == OPEN_PARENTHESIS)
        {
            if (openParen < 0)
            {
                openParen = idx;
            }
            else
            {
                // Nested pairs.
                nestOpen++;
            }
        }
        else if (tokens[idx].type == CLOSE_PARENTHESIS)
        {
            if (openParen < 0)
            {
                // A ')' with no '(' before it in this range is rejected.
                throw new EvaluateException("Mismatched paratheses");
            }
            
            if (nestOpen > 0)
            {
                // Resolve nested pair.
                nestOpen--;
            }
            else
            {
                // A pair is handled only at its outermost level; the recursive call blanks both
                // parentheses and leaves one VALUE inside, so its return value is not needed here.
                evaluateRange(tokens, openParen, idx);
                openParen = -1;
            }
        }
    }
}

//  Find the operand for a given operator.
//  ================================================================
private static int findOperand(ExpressionToken[] tokens, int start, int end, int opIdx, int direction) throws EvaluateException
{
    int idx;

    // Walks away from the operator in the given direction, skipping NONE slots; the first VALUE
    // found is the operand, while an operator or parenthesis in the way, or running off the range,
    // is a syntax error.
    idx = opIdx + direction;
    while (idx >= start && idx <= end)
    {
        if (tokens[idx].type == VALUE)
        {
            return idx;
        }
        else if (tokens[idx].type != NONE)
        {
            throw new EvaluateException("Expression Syntax");
        }
    
        idx += direction;
    }          
        
    throw new EvaluateException("Expression Syntax"); 
}

//  Flatten tokens for the specified operator.
//  ================================================================
private static void applyOperators(ExpressionToken[] tokens, int start, int end, int[] opList) throws EvaluateException
{
    int lhs_operand;
    int rhs_operand;
    double    value;
    
    // Scans left to right, so operators of one tier group from the left. For 8-3-2, the first '-'
    // becomes 5 with 8 and 3 blanked; the second '-' then skips the blank slot, finds 5, and gives
    // 3.
    for(int i = start+1; i < end; i++)
    {
        if (tokens[i].type != NONE)
        {            
            for (int j = 0; j < opList.length; j++)
            {
                if(tokens[i].type == opList[j])
                {
                    // Locate the operands.
                    lhs_operand = findOperand(tokens, start, end, i, -1);
                    rhs_operand = findOperand(tokens, start, end, i, 1);
                    
                    // Perform op on operands.
                    switch (opList[j])
                    {
                        case LESS_THAN:
                            value = Math.min(tokens[lhs_operand].value, tokens[rhs_operand].value);
                            break;
                        case GREATER_THAN:
                            value = Math.max(tokens[lhs_operand].value, tokens[rhs_operand].value);
                            break;
                        case MODULO:
                            value = tokens[lhs_operand].value % tokens[rhs_operand].value;
                            break;
                        case ADD:
                            value = tokens[lhs_operand].value + tokens[rhs_operand].value;
                            break;
                        case SUBTRACT:
                            value = tokens[lhs_operand].value - tokens[rhs_operand].value;
                            break;
                        case MULTIPLY:
                            value = tokens[lhs_operand].value * tokens[rhs_operand].value;
                            break;
                        case DIVIDE:
                            // Only division checks its divisor; % goes straight to Java's double
                            // remainder.
                            if (tokens[rhs_operand].value == 0)
                            {
                                throw new EvaluateException("Division by zero"); 
                            }
                            
                            value = tokens[lhs_operand].value / tokens[rhs_operand].value;
                            break;
                        default:
                            throw new EvaluateException("Expression Syntax"); 
                    }
                    
                    // Moved the operator along with the calculated value.
                    tokens[i].type = VALUE;
                    // Putting the result in the operator's slot keeps it between its neighbours,
                    // so the next operator on either side finds it as its operand.
                    tokens[i].value = value;
                    
                    // Convert the operands to empty unused tokens.
                    tokens[lhs_operand].type = NONE;
                    tokens[rhs_operand].type = NONE;
                    
                    break;
                }
            }
        }
    }
}

//  Check that the parenthesis at start is closed only at end.
//  ================================================================
private static boolean wrapsRange(ExpressionToken[] tokens, int start, int end)
{
    // Counts nesting depth from start; if it returns to zero before end, the first '(' closes
    // early. For (1)+(2) the depth is zero at the first ')', so false is returned and the outer
    // parentheses are not peeled.
    int depth = 0;
    
    for (int idx = start; idx < end; idx++)
    {
        if (tokens[idx].type == OPEN_PARENTHESIS)
        {
            depth++;
        }
        else if (tokens[idx].type == CLOSE_PARENTHESIS)
        {
            depth--;
        }
        
        if (depth == 0)
        {
            return false;
        }
    }
    
    return true;
}

//  Recursively evaluate tokens.
//  ================================================================
private static double evaluateRange(ExpressionToken[] tokens, int start, int end) throws EvaluateException
{
    // Peel off redundant outer parenthesis.
    if (tokens[start].type == OPEN_PARENTHESIS &&
        tokens[end].type   == CLOSE_PARENTHESIS &&
        wrapsRange(tokens, start, end))
    {
        // Only one layer is peeled per call; any further layer becomes an ordinary pair for
        // resolveParentheses.
        tokens[start].type = NONE;
        tokens[end].type   = NONE;
        
        start++;
        end--;
    }
    
    // Resolve all parentheses.
    resolveParentheses(tokens, start, end);

    // Resolve all multiply/divide/modulo.
    applyOperators(tokens, start, end, new int[] { MULTIPLY, DIVIDE, MODULO } );

    // Resolve all add/subtract.
    applyOperators(tokens, start, end, new int[] { ADD, SUBTRACT } );

    // Resolve all less than/greater than.
    applyOperators(tokens, start, end, new int[] { LESS_THAN, GREATER_THAN } );
    
    // Find answer.
    for (int i = start; i <= end; i++)
    {
        // Once every tier has run, a well-formed range holds a single VALUE, and the first one
        // found is returned.
        if (tokens[i].type == VALUE)
        {
            return tokens[i].value;
        }
    }

    throw new EvaluateException("Expression Syntax"); 
}

//  Evaluate the specified arithmetic expression.
//  ================================================================
public static double evaluate(String expression, EvaluateToken evaluator) throws EvaluateException
{
    ExpressionToken[] tokens;
    StringTokenizer   tokenizer;
    int               tokenNum;
    
    // Convert expression into a token list.
    expression = removeWhiteSpace(expression);
    // Delimiters are returned as tokens, so each operator and parenthesis gets its own slot;
    // whitespace is already gone, so spaces never reach this step.
    tokenizer = new StringTokenizer(expression, "()+-/*%>< ", true);
    // countTokens sizes the array to exactly the number of pieces the loop below produces.
    tokens = new ExpressionToken[tokenizer.countTokens()];
    
    tokenNum = 0;
    while(tokenizer.hasMoreTokens())
    {
        // Building a token may call the caller's evaluator, so an EvaluateException from it stops
        // evaluation here.
        tokens[tokenNum++] = new ExpressionToken(tokenizer.nextToken(), evaluator);
    }
    
    // Evaluate all tokens within the token list.
    return evaluateRange(tokens, 0, tokens.length-1); 
}

//  Remove the white space from the specified string.
//  ================================================================
public static String removeWhiteSpace (String string)
{
    // Removes every whitespace character, including spaces inside an operand, so "1 2" is read as
    // "12".
    return string.replaceAll("\\s", "");
}

public interface EvaluateToken
{
    /**
     * Receives the raw text of each operand token, such as "3" or a name, and returns its numeric
     * value.
     */
    public double evaluate(String token) throws EvaluateException;
}

private static class ExpressionToken
{       
    public String data  = "";
    public int    type  = NONE;
    /**
     * value stays 0.0 unless the token is a VALUE.
     */
    public double value = 0.0;

    // Constructor
    // =========================
    public ExpressionToken(String data, EvaluateToken evaluate) throws EvaluateException
    {
        this.data = data;    
        this.type = classifyType(data);
        // Only operand text reaches the evaluator; operators and parentheses keep only their type.
        if (this.type == VALUE)
        {
            // Not an operator so evaluate the number.
            this.value = evaluate.evaluate(data);
        }
    }
    
    //  Classify the type of expression.
    //  ================================================================
    private int classifyType(String data)
    {
        if (data == null)
        {
            return NONE;
        }
        else if (data.equals("+"))
        {
            return ADD;
        }
        else if (data.equals("-"))
        {
            return SUBTRACT;
        }
        else if (data.equals("*"))
        {
            return MULTIPLY;
        }
        else if (data.equals("/"))
        {
            return DIVIDE;
        }
        else if (data.equals("%"))
        {
            return MODULO;
        }
        else if (data.equals("("))
        {
            return OPEN_PARENTHESIS;
        }
        else if (data.equals(")"))
        {
            return CLOSE_PARENTHESIS;
        }
        else if (data.equals("<"))
        {
            return LESS_THAN;
        }
        else if (data.equals(">"))
        {
            return GREATER_THAN;
        }
        else if (data.equals(" "))
        {
            return NONE;
        }
        else
        {
            // Any text other than a single operator or parenthesis character is an operand,
            // including names and numbers.
            return VALUE;
        }
    }
}
public static class EvaluateException extends Exception
{
    private String message = "";
    
    public EvaluateException(String msg)
    {
        // The message is kept in this class's own field because the superclass constructor is not
        // given it.
        message = msg;
    }
    
    /**
     * Overridden so callers get the stored message, since the superclass holds none.
     */
    public String getMessage()
    {
        return message;
    }
    
}
}
