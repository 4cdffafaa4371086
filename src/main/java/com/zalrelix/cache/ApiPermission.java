/*
 * Named permission with no actions, built on BasicPermission name matching.
 */
package com.zalrelix.cache;

import java.security.BasicPermission;

public class ApiPermission extends BasicPermission
{
	public ApiPermission( String name )
	{
		super( name );
	}
}
