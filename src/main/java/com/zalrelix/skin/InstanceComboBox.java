package com.zalrelix.skin;

import com.zalrelix.skin.label.RichLabel;
import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JToolTip;
import javax.swing.ListCellRenderer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileFilter;

/**
 * Runtime combo box built from a template. When not editable it paints its own face from the
 * template image strip, and rollover, popup and arrow button state choose the strip frame.
 */
public class InstanceComboBox extends JComboBox implements InstanceQuery, InstanceUndo
  {
  private ComponentComboBox componentComboBox = null;
  private FrameComboBox frameComboBox = null;
  private Skin skin = null;
  private Dimension preferredSize = null;
  private Area regionArea = null;
  private ComponentBounds componentBounds = new ComponentBounds();
  private String themeWindowID = null;
  private Insets borderInsets = null;
  private boolean rollover = false;
  private boolean popupVisible = false;
  private SkinTextEditContextMenu.ContextListener contextListener;
  private UndoListener undoListener = null;
  private JComponent linkedComponent = null;
  private RichLabel textLabel = new RichLabel();
  private boolean buttonRolloverLocked = false;          // Keeps the button highlighted regardless of rollover

  public InstanceComboBox(Skin skin, SkinFrame frame, ComponentComboBox componentComboBox, FrameComboBox frameComboBox, Insets borderInsets)
    {
    // Remember template references
    Skin.validateThread();
    this.componentComboBox = componentComboBox;
    this.frameComboBox = frameComboBox;
    this.skin = skin;
    this.borderInsets = borderInsets;

    // Set our UI class
    SkinComboBoxUI skinComboBoxUI = new SkinComboBoxUI(skin, componentComboBox);
    // Kept in place by updateUI below. getButton and paintComponent cast both this UI and its
    // arrow button, so any other UI would break them.
    setUI(skinComboBoxUI);

    // Set the combo box renderer
    setRenderer(new ComboCellRenderer());

    // Apply our attributes from the template.
    InstanceToolBox.applyAttributes(frameComboBox, componentComboBox, this);

    // Initialize the combo box
    setInstanceBounds(frame);

    new SkinAdapter(this, frameComboBox);

    // Is the combo box editable?
    setEditable(frameComboBox.getEditable());

    //Obtain the context listener
     contextListener = (SkinTextEditContextMenu.ContextListener) skin.getEditContextMenu().getMenuListener(this);

    //We want both the combo box itself and the editor component to be able to kick off the
    //context menu
    addMouseListener(contextListener);
    // Mouse events go to the deepest component, so the editor component needs its own listener for
    // the context menu to open over it.
    getEditor().getEditorComponent().addMouseListener(contextListener);

    //Let the context menu's shortcut keys work over this combo box
    addKeyListener(skin.getEditContextMenu().getKeyListener(this));

    // Instantiate an undo listener for this instance
    undoListener = new UndoListener();

    // Add popup visibility listener
    addPopupMenuListener(new PopupMenuListener()
    {
    public void popupMenuCanceled(PopupMenuEvent arg0) { }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0)
      {
      // popupVisible feeds the pressed image and isHighlighted, hence the repaint here and when
      // the popup opens.
      popupVisible = false;
      repaint();
      }

    public void popupMenuWillBecomeVisible(PopupMenuEvent arg0)
      {
      popupVisible = true;
      repaint();
      }
    });

    // Add mouse over handler
    addMouseListener(new MouseAdapter()
      {
      @Override
      public void mouseEntered(MouseEvent arg0)
        {
        rollover = true;
        repaint();
        if (linkedComponent != null)
          linkedComponent.repaint();
        }

      @Override
      public void mouseExited(MouseEvent arg0)
        {
        rollover = false;
        repaint();
        if (linkedComponent != null)
          linkedComponent.repaint();
        }
      });
    }

  public InstanceComboBox(SkinFrame frame, ComponentComboBox componentComboBox, FrameComboBox frameComboBox, Insets borders)
    {
    // frame must not be null here, because the skin is read from it.
    this(frame.getSkin(), frame, componentComboBox, frameComboBox, borders);
    }

  public InstanceComboBox(Skin skin, ComponentComboBox componentComboBox, FrameComboBox frameComboBox, Insets borders)
    {
    // With no frame, setInstanceBounds receives null.
    this(skin, null, componentComboBox, frameComboBox, borders);
    }

  public SkinTextEditContextMenu.ContextListener getContextListener()
    {
    return contextListener;
    }

  @Override
  public void updateUI()
    {
    // JComboBox calls updateUI while it is being constructed, so the look-and-feel UI is installed
    // first and then replaced in the constructor. Later look-and-feel updates leave SkinComboBoxUI
    // in place.
    if (!(this.getUI() instanceof SkinComboBoxUI))
      {
      super.updateUI();
      }
    }

  public UndoListener getUndoListener()
    {
    return undoListener;
    }

  /**********************************************************************/

  public void setThemeWindowID(String themeWindowID)
    {
    this.themeWindowID = themeWindowID;
    }

  /**********************************************************************/

  public String getThemeWindowID()
    {
    return themeWindowID;
    }

  /**********************************************************************/

  public Insets getBorderInsets()
    {
    return borderInsets;
    }

  /**********************************************************************/

  public ComponentBounds getComponentBounds()
    {
    return componentBounds;
    }

  /**********************************************************************/

  @Override
  public JToolTip createToolTip()
    {
    return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this));
    }

  /**********************************************************************/

  public void setRegionArea(Area regionArea)
    {
    this.regionArea = regionArea;
    }

  /**********************************************************************/

  @Override
  public boolean contains(int x, int y)
    {
    if (regionArea == null)
      return super.contains(x, y);

    return regionArea.contains(x, y);
    }

  /**********************************************************************/

  @Override
  public boolean contains(Point point)
    {
    return contains(point.x, point.y);
    }

  /**********************************************************************/

  public int getFrameItemSelected(int defaultVal)
   {
   Skin.validateThread();
   // A null selection, or one that is not a FrameItem, returns defaultVal.
   if (this.getSelectedItem() instanceof FrameItem)
     {
     return ((FrameItem) this.getSelectedItem()).getValue();
     }

   return defaultVal;
   }

  /**********************************************************************/

  public boolean removeFrameItem(int val)
   {
   // Only the first item with the value is removed. Returning at once avoids the index shift that
   // removal causes. Returns false when nothing matches.
   Skin.validateThread();
   // Check through all of the items, and get the ones that match
   for (int i = 0; i < getItemCount(); i++)
     {
     Object item = getItemAt(i);
     if (item instanceof FrameItem)
       {
       FrameItem frameItem = (FrameItem) item;
       if (frameItem.getValue() == val)
         {
         this.removeItem(item);
         return true;
         }
       }
     }
   return false;
   }

  /**********************************************************************/

  public boolean setFrameItemSelected(int val)
   {
   // The first match by value wins. The selection is left unchanged when nothing matches.
   Skin.validateThread();
   // Check through all of the items, and get the ones that match
   for (int i = 0; i < getItemCount(); i++)
     {
     Object item = getItemAt(i);
     if (item instanceof FrameItem)
       {
       FrameItem frameItem = (FrameItem) item;
       if (frameItem.getValue() == val)
         {
         this.setSelectedItem(item);
         return true;
         }
       }
     }
   return false;
   }

  /**********************************************************************/

  public boolean setFrameItemSelected(String text)
   {
   // Labels are compared ignoring case, and a null text matches nothing.
   Skin.validateThread();
   // Check through all of the items, and get the ones that match
   for (int i = 0; i < getItemCount(); i++)
     {
     Object item = getItemAt(i);
     if (item instanceof FrameItem)
       {
       FrameItem frameItem = (FrameItem) item;
       if (frameItem.getLabel().equalsIgnoreCase(text))
         {
         this.setSelectedItem(item);
         return true;
         }
       }
     }
   return false;
   }

  /**********************************************************************/

  public void resetState()
    {
    this.popupVisible = false;
    this.rollover = false;
    }

  /**********************************************************************/

  @Override
  public void setEnabled(boolean state)
    {
    Skin.validateThread();
    // Equivalent to state != isEnabled(): it runs only on a real change and clears the popup and
    // rollover flags.
    if (!state == this.isEnabled())
      {
      super.setEnabled(state);
      resetState();
      }
    }

  /**********************************************************************

        METHOD DESCRIPTION:
        Set absolute bounds in layout

    **********************************************************************/

   public void setInstanceBounds(SkinFrame skinFrame)
    {
    // Update our bounds and add a frame listener
    InstanceToolBox.updateBounds(skinFrame, this);
    }

  /**********************************************************************/

  @Override
  public Dimension getPreferredSize()
    {
    Skin.validateThread();
    if (skin == null)
      {
      return super.getPreferredSize();
      }

    return InstanceToolBox.resolvePreferredSize(skin, this, preferredSize);
    }

  /**********************************************************************/

  @Override
  public void setPreferredSize(Dimension dimension)
    {
    Skin.validateThread();
    preferredSize = dimension;
    }

  /**********************************************************************/

  public Dimension getPreferredSize(Graphics g)
    {
    Skin.validateThread();
    // Manually set preferred size
    if (preferredSize != null)
      {
      return preferredSize;
      }

    Skin.prepareGraphics(g);

    // Determine the ideal size. Default to 90 units for now.
    Dimension dim1 = new Dimension(90, 0);

    // Now add the margins and insets. Add in the margins and objects
    Insets insets = componentComboBox.getAttributes().getMargins();

    // Get the font.  Use either that manually set or the global font
    Font font = (frameComboBox.getFont() != null) ? frameComboBox.getFont() : componentComboBox.getAttributes().getFont();

    // Vertical size
    dim1.height = Math.max(g.getFontMetrics(font).getHeight() + componentComboBox.getMargins().top + componentComboBox.getMargins().bottom,
                             componentComboBox.getBaseImage().getIconHeight()/componentComboBox.getBaseImageCount());

    // Width is always 90. Height is the larger of the font height plus the template margins and
    // one image frame, plus the attribute margins. Example: font 15 with margins 3 and 3 gives 21,
    // and a 96 px strip of 4 frames gives 24, so 24 plus attribute margins 2 and 2 is 28. A base
    // image must be set.
    dim1.height += insets.top + insets.bottom;

    // Get the clipped bounds
    return InstanceToolBox.clampSize(this, dim1);
    }

  /**********************************************************************/

  public void setExpressionBounds(Rectangle bounds)
    {
    }


  /**********************************************************************

    PUBLIC CONTROL METHODS:

   **********************************************************************/
  public void close()
    {
    return;
    }

  /**********************************************************************

        METHOD DESCRIPTION:
        Return component used in Java Swing: In case control does not have
        that directly as part of its definition

    **********************************************************************/

    public JComponent getBaseComponent()
      {
      Skin.validateThread();
      return this;
      }

    /**********************************************************************

        METHOD DESCRIPTION:
        Return pointer to template blocker for this component

    **********************************************************************/

    public ComponentTemplate getComponentTemplate()
      {
      return componentComboBox;
      }

   /**********************************************************************/

  public FrameComponent getFrameComponent()
    {
    return frameComboBox;
    }

  /**********************************************************************/

  public JButton getButton()
    {
    Skin.validateThread();
    // The cast holds because updateUI keeps SkinComboBoxUI installed.
    SkinComboBoxUI skinComboBoxUI = (SkinComboBoxUI)this.getUI();
    return skinComboBoxUI.getArrowButton();
    }

  /**********************************************************************/

  public void lockButtonRollover(boolean rolloverLocked)
  {
  // While locked, isHighlighted stays true whatever the pointer or popup does.
  this.buttonRolloverLocked = rolloverLocked;
  }

  /**********************************************************************/

  public void setButtonVisible(boolean visible)
    {
    Skin.validateThread();
    SkinComboBoxUI skinComboBoxUI = (SkinComboBoxUI)this.getUI();
    skinComboBoxUI.getArrowButton().setVisible(visible);
    }

  /**********************************************************************/

  public void setRollover(boolean rolloverValue)
    {
    this.rollover = rolloverValue;
    }

  /**********************************************************************/

  protected boolean isHighlighted()
    {
    // True if we either have the rollover, or if the popup is visible or if the button rollover is locked on
    return (rollover || popupVisible || buttonRolloverLocked);
    }

  /**********************************************************************/

  protected boolean isPopupActive()
    {
    // The popup counts as active only when shouldPaint says painting is required.
    return popupVisible && InstanceToolBox.shouldPaint(this);
    }

  /**********************************************************************

    PAINTING:

    This method paints the body of this combo box.

    **********************************************************************/

  @Override
  protected void paintComponent(Graphics g)
    {
    // Editable combos return before drawing anything and leave painting to the editor component.
    Skin.validateThread();

    // If we are being used as an editor, leave it up to the renderer to draw
    if (isEditable())
      return;

    // Determine if the component is highlighted
    boolean paintRequired = InstanceToolBox.shouldPaint(this);
    // Hover comes from either the combo or its arrow button. The arrow button must be an
    // InstanceButton for these casts.
    boolean hover = this.rollover || ((InstanceButton)getButton()).getRollover();
    if (!paintRequired)
      {
      hover = false;
      }
    // Is the button pressed?
    boolean pressed = (popupVisible && paintRequired) | ((InstanceButton)getButton()).isPressedEffective();

    // Get a reference to the parent frame.
    SkinFrame sf = SkinWindow.getSkinFrame(this);

    // Let the content pane paint behind this combo box
    if (sf != null)
      sf.getSkinContentPane().clipToContent(this, g);

    // Retrieve the button "skin" image and all appropriate info
    ThemeGraphics themeGraphics = skin.getThemeManager().prepareComponent(sf, this, g, borderInsets);

    // Metrics for image scaling
    int imageIndex = 0;

    // Determine which image on the textfield to use
    if (hover)
      {
      // Later checks override earlier ones, giving the order disabled 3, pressed 2, hover 1, else
      // 0. getImageIndex then maps the index to a strip row.
      imageIndex = 1;
      }

    // If pressed/popup active
    if (pressed)
      {
      imageIndex = 2;
      }

    // Image value for a disabled button
    if (!isEnabled())
      {
      imageIndex = 3;
      }

    // Get the image offset
    int row = componentComboBox.getImageIndex(imageIndex);

    // Get a handle to the base image
    ImageIcon baseImage = componentComboBox.getBaseImage();

    // Calculate the "clip" height
    int imageHeight    = baseImage.getIconHeight()/componentComboBox.getBaseImageCount();
    // Offset of the chosen frame. For example, row 2 of a 96 px strip of 4 frames starts at y 48.
    int imageYPosition = imageHeight * row;
    int sX1, sX2;
    int dX1, dX2;

    // Draw the left side.  Start with the portion of the image that does not
    // stretch
    sX1 = 0;
    // Columns 0 to edgeClip[0] are copied at their natural width, and the rest of the image is
    // stretched over the remaining width. Example: a 120 px image with edgeClip[0] 8 and editor
    // width 200 maps source 8..120 (112 px) onto destination 8..200 (192 px).
    sX2 = componentComboBox.getEdgeClip()[SkinBorder.EDGE_LEFT];

    dX1 = 0;
    dX2 = componentComboBox.getEdgeClip()[SkinBorder.EDGE_LEFT];

    // Destination sizes come from the editor component's bounds, not from the combo's own bounds.
    Rectangle bounds = getEditor().getEditorComponent().getBounds();

    // With button stretching the frame fills the editor height; otherwise it is drawn at its
    // natural frame height.
    if (componentComboBox.getButtonStretched())
      g.drawImage(baseImage.getImage(), dX1, 0, dX2, bounds.height, sX1, imageYPosition, sX2, imageYPosition + imageHeight, null);
    else
      g.drawImage(baseImage.getImage(), dX1, 0, dX2, imageHeight, sX1, imageYPosition, sX2, imageYPosition + imageHeight, null);

    // Draw the remainder
    int x1 = componentComboBox.getEdgeClip()[SkinBorder.EDGE_LEFT];

    int destinationWidth    = bounds.width - x1;
    int destinationIncWidth = baseImage.getIconWidth()-componentComboBox.getEdgeClip()[SkinBorder.EDGE_LEFT];

    int xDestinationPos = x1;
    int xDestinationTot = xDestinationPos + destinationWidth;
    int xSourcePos = componentComboBox.getEdgeClip()[SkinBorder.EDGE_LEFT];
    int xSourceTot = xSourcePos + destinationIncWidth;

    if (componentComboBox.getButtonStretched())
      g.drawImage(baseImage.getImage(), xDestinationPos, 0, xDestinationTot, bounds.height, xSourcePos, imageYPosition, xSourceTot, imageYPosition + imageHeight, null);
    else
      g.drawImage(baseImage.getImage(), xDestinationPos, 0, xDestinationTot, imageHeight, xSourcePos, imageYPosition, xSourceTot, imageYPosition + imageHeight, null);

    // Draw a focus rectangle if the combo box has the input focus
    if (hasFocus() && isEnabled() && !pressed)
      {
      // Show only if there is a frame and it wants the focus shown
      if (sf != null && sf.showFocus())
        {
        g.setColor(skin.getFocusColor());
        // Drawn inset from the editor edges, and skipped while pressed or while the popup shows.
        g.drawRect(bounds.x + 2, bounds.y + 3, bounds.width - 4, bounds.height - 7);
        }
      }

    // Draw the text inside of the frame
    String myText = "";

    // Set the current text
    if (this.getSelectedItem() != null)
      {
    	// FileFilter objects are shown by their description rather than by toString
    	if (this.getSelectedItem() instanceof FileFilter)
    		myText = ((FileFilter) this.getSelectedItem()).getDescription();
    	else
    		myText = this.getSelectedItem().toString();
    }

    // Trim off any nulls
    if (myText == null)
      {
      // Both getDescription and toString may return null.
      myText = "";
      }

    // Saved so the text can be clipped to the editor area and the clip restored afterwards.
    Shape oldClip = g.getClip();

    if (isEnabled())
      {
      // The alternate colour applies only in the plain state (index 0) and only when one is
      // defined.
      if (imageIndex == 0 && componentComboBox.getAttributes().getAlternate() != null)
        g.setColor(componentComboBox.getAttributes().getAlternate());
      else
        g.setColor(getForeground());
      }
    else
      {
      g.setColor(componentComboBox.getAttributes().getDisabledColor());
      }

    // Draw inside the given bounds
    g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);

    textLabel.setText(myText);
    textLabel.setFont(getFont());
    textLabel.setColor(g.getColor());
    // Left and top add the template margins to the border. Right and bottom use the border alone.
    Insets inset2 = new Insets(borderInsets.top + componentComboBox.getMargins().top, borderInsets.left + componentComboBox.getMargins().left, borderInsets.bottom, borderInsets.right);
    textLabel.paint(g, bounds, inset2, Skin.JUSTIFY_LEFT, false, true, 0, false, Skin.getHyperlinkColors(), true);

    // Restore the original clip
    g.setClip(oldClip);

    // Do it on out
    skin.getThemeManager().restoreComponent(this, themeGraphics);
    }

  /**********************************************************************

        INTERNAL CLASS DESCRIPTION:

          Implements the widget for the dropdown of the ComboBox

    **********************************************************************/
  private class ComboCellRenderer extends JLabel implements ListCellRenderer
    {
    public ComboCellRenderer()
      {
      // Opaque so the selection background actually shows.
      setOpaque(true);
      this.setFont(componentComboBox.getAttributes().getFont());
      }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
      {
      // Get the margins from the template
      Insets margins = componentComboBox.getDropMargins();
      // Empty text becomes a space so the row keeps a full text line height instead of collapsing.
      setText((value.toString().length() == 0) ? " " : value.toString());

      setBackground(isSelected ? componentComboBox.getSelectBackground() : componentComboBox.getAttributes().getBackground());
      setForeground(isSelected ? componentComboBox.getSelectForeground() : componentComboBox.getAttributes().getForeground());
      setBorder(BorderFactory.createEmptyBorder(margins.top, margins.left, margins.bottom, margins.right));

      // The same label is reconfigured and returned for every cell, so every property must be set
      // on each call.
      return this;
      }

    }

  }
