/*
 * Checks that two bracketed sums multiply: (1+2)*(3+4) is 3 times 7, so 21, with each operand read
 * by Double::parseDouble.
 */
package com.zalrelix.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExpressionEvaluatorTest
{
	@Test
	public void evaluatesTwoParenthesisedGroups() throws Exception
	{
		assertEquals( 21.0, ExpressionEvaluator.evaluate( "(1+2)*(3+4)", Double::parseDouble ), 0.0 );
	}
}
