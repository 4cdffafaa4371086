package com.zalrelix.skin;

/**
 * This class is the skin component template  attributes
 */
public class ComponentTemplate
{
	/**
	 * The name is "Default" until setName is called.
	 */
	private String name = "Default";
	/**
	 * Each template makes its own attributes object. getAttributes returns this same object, so
	 * changes made through it affect the template.
	 */
	private ComponentAttributes attributes = new ComponentAttributes();
	
	/**
	 * Output debug info
	 */	
	public void output()
	{
		System.out.println("\tTemplate Name: "+this.name);
		System.out.println("\tTemplate: "+getClass());
		this.attributes.output();			// and local attributes
	}
	
	/**
	 * Get the template name
	 * @return String name
	 */	
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * Set the template Name
	 * @param name String
	 */	
	protected void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Return the skin component attributes
	 * @return ComponentAttributes attributes
	 */	
	public ComponentAttributes getAttributes()
	{
		return this.attributes;
	}
}
