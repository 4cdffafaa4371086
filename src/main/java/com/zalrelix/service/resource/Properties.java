/*
 * Defines string constants naming expected resource properties, such as quality and image size
 * limits; the class keeps no state, so an instance from its public constructor carries nothing.
 */
package com.zalrelix.service.resource;

/**
 * Properties contains constants used in various expected resource properties.
 * 
 */
public class Properties
{
	public static final String PROPERTY_QUALITY = "quality";
	public static final String PROPERTY_IMAGE_SIZABLE = "image.sizable";
	public static final String PROPERTY_IMAGE_SIZE_MINIMUM = "image.size.minimum";
	public static final String PROPERTY_IMAGE_SIZE_MAXIMUM = "image.size.maximum";
	public static final String PROPERTY_IMAGE_SIZE_NATIVE = "image.size.native";

	public Properties()
	{
	}
}
