package com.zalrelix.utility;

import com.zalrelix.common.dialog.util.FileTransferHandler;

import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DnDTools
 {

  // --- Methods ---
  static public List processDropFiles (DropTargetDropEvent dtde) throws Exception
   {

    // Create list to hold results
    List resultList = new ArrayList();

    // Get list of file(s) dragged
    File[] files = FileTransferHandler.getFiles (dtde.getTransferable());

    // Add file(s) to list
    if (files != null) resultList.addAll (Arrays.asList (files));

    // Return list with files identified
    return (resultList);

   }

 }
