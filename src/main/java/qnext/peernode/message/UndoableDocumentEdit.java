/*
 * Undo entry labelled "adjust links" that records no document changes of its own. undo and redo
 * only toggle one flag, so exactly one of canUndo and canRedo is true at any time.
 */
package qnext.peernode.message;

import javax.swing.undo.CompoundEdit;

public class UndoableDocumentEdit extends CompoundEdit
{
   private boolean canUndo;

   public UndoableDocumentEdit(int offset,int length)
   {
      super();
      canUndo=true;
   }

   public String toString()
   {
      return getPresentationName();
   }

   public String getPresentationName()
   {
      return("adjust links");
   }

   public boolean canRedo()
   {
      return(!canUndo);
   }

   public boolean canUndo()
   {
      return(canUndo);
   }

   public void undo()
   {
      canUndo=false;
   }

   public void redo()
   {
      canUndo=true;
   }
}
