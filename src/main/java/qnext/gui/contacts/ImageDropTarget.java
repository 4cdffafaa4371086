/*
 * Sets the user's avatar from a file dropped on the component, through server.qnextApp's user
 * tree. The drop is accepted as soon as any data flavor is offered, before the files are examined.
 * Only a single file with an image extension goes on, and dragExit and dragOver just delegate.
 */
package qnext.gui.contacts;

import com.zalrelix.utility.DnDTools;
import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.ImageTools;

import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.util.List;

import qnext.client.server.QnextServerCore;

/**
 * This class takes care of processing image drop events
 */
public class ImageDropTarget extends DropTarget {

    private QnextServerCore server = null;


    public ImageDropTarget(QnextServerCore s) {
        server = s;
    }


    @Override
    public void dragExit(DropTargetEvent dtde) {
        super.dragExit(dtde);
    }


    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        super.dragOver(dtde);
    }


    @Override
    public void drop(DropTargetDropEvent dtde) {
        boolean accepted = false;
        try {            
            List<File> droppedFiles = null;
            // Accepting here is what lets DnDTools read the dropped files.
            if (dtde.getCurrentDataFlavors().length > 0) {
                dtde.acceptDrop(dtde.getDropAction());
                accepted = true;
                droppedFiles = DnDTools.processDropFiles(dtde);
            }
            
            if (droppedFiles == null) return;
            // We will process one image only
            if (droppedFiles.size() != 1) return;
            
            File file = droppedFiles.get(0);
            String ext = FileTools.getExtension(file);
            // Make sure we have an Image
            if (!ImageTools.isImageFile(ext)) return;
            
            server.qnextApp.getUserTree().setAvatarFromFile(file);
        }
        catch(Exception e) {
            e.printStackTrace();
            // After acceptance, a failure is reported with dropComplete(false). A failure before
            // acceptance rejects the drop.
            if (accepted) dtde.dropComplete(false);
            else dtde.rejectDrop();
        }
    }
}
