package com.zalrelix.skin;

/**
 * A state condition and the action performed when it is met, optionally bound to an instance.
 */
public class SkinStateTrigger
{
	private InstanceQuery query = null;
	private String condition = null;
	private String action = null;

	public SkinStateTrigger(String condition, String action)
	{
		this(null, condition, action);
	}

	public SkinStateTrigger(InstanceQuery query, String condition, String action)
	{
		this.query = query;
		this.condition = condition;
		this.action = action;
	}

	public InstanceQuery getQuery()
	{
		return query;
	}

	public String getCondition()
	{
		return condition;
	}

	public String getAction()
	{
		return action;
	}

	public String getTrigger()
	{
		return condition;
	}

	public String getResponse()
	{
		return action;
	}
}
