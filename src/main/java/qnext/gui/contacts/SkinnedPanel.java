/*
 * Panel that holds a skin reference and can stop the contact tree's cell editing when it is
 * pressed.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.Skin;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public class SkinnedPanel extends JPanel
{
  private Skin skin = null;

  protected void setSkin(Skin newSkin)
  {
    this.skin = newSkin;
  }

  protected Skin getSkin()
  {
    return this.skin;
  }

  public void installClickStopper(final ContactTree contactTree, boolean enabled)
  {
    // Passing false installs nothing, and each call with true adds a further listener.
    if (enabled)
      addMouseListener(new MouseAdapter()
      {
        @Override
        public void mousePressed(MouseEvent event)
        {
          contactTree.stopEditing();
        }
      });
  }
}
