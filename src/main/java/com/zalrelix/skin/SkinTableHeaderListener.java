/*
 * Tracks the header column under the pointer through a rollover helper, mapping each mouse point
 * to a column index and repainting the whole header when that column changes.
 */
package com.zalrelix.skin;

import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;

public class SkinTableHeaderListener implements ContainerRolloverListener
{
   private ContainerRollover rollover;
   private JTableHeader tableHeader;

   public SkinTableHeaderListener(JTableHeader jTableHeader)
   {
      tableHeader = jTableHeader;
      rollover = new ContainerRollover(tableHeader, this);
      rollover.setClearOnPress(false);
   }

   public int getContainerFocusedItem()
   {
      // Gives -1 when no column is tracked.
      Integer item = (Integer) rollover.getCurrentItem();
      return ((item == null) ? -1 : item.intValue());
   }

   public void repaintContainerItems(Object prev, Object current)
   {
      tableHeader.repaint();
   }

   public Object getContainerItem(MouseEvent event)
   {
      return tableHeader.columnAtPoint(event.getPoint());
   }
}
