package com.zalrelix.skin;

import com.zalrelix.utility.ExpressionEvaluator;

/**
 * This class is thrown when a forward reference of a dynamic a property is encountered during
 * skin processing
 *
 */
public class ForwardReferenceException extends ExpressionEvaluator.EvaluateException
{
	/**
	 * Constructor
	 * @param message String
	 */
	public ForwardReferenceException(String message)
	{
		// As an EvaluateException subtype, it is also caught by handlers for EvaluateException.
		super(message);
	}
}
