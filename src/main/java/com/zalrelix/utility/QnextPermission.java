/*
 * A named permission with no actions; a trailing ".*" covers a whole hierarchy of names.
 */
package com.zalrelix.utility;

import java.security.BasicPermission;

public class QnextPermission extends BasicPermission
 {

  // --- Constructors ---
  public QnextPermission (String name)
   {
    super(name);
   }

 }
