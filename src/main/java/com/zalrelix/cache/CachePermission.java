/*
 * A second named permission type, separate from ApiPermission, with no actions.
 */
package com.zalrelix.cache;

import java.security.BasicPermission;

public class CachePermission extends BasicPermission
{
	public CachePermission( String name )
	{
		super( name );
	}
}
