/*
 * A combo popup whose list is shown in a skinned scroll pane built from the skin's
 * "Default.ScrollPane" template. The viewport border is named by the skin property
 * "Combo.Menu.Border". The popup is at least as wide as the list's preferred width. Its height
 * covers the visible rows plus that border's top and bottom insets. If the skinned scroll pane
 * cannot be built, the base scroller is kept.
 */
package com.zalrelix.skin;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicComboPopup;

public class SkinComboPopup
    extends BasicComboPopup
{
    private Skin skin = null;
    private InstanceScrollPane scrollPane = null;
    private SkinBorder viewportBorder = null;
    /**
     * Zero insets, shared by every popup, so the scroller fills the popup completely.
     */
    private static Insets emptyInsets = new Insets(0, 0, 0, 0);
    private JComboBox comboBox;

    public SkinComboPopup(Skin skin, JComboBox combo)
    {
        super(combo);
        
        this.skin = skin;
        this.comboBox = combo;    
        // The base scroller is swapped for the skinned one when it can be built. createScrollPane
        // returns null if "Default.ScrollPane" is missing or is not a ComponentScrollPane.
        InstanceScrollPane skinnedScroller = createScrollPane();
        if (skinnedScroller != null)
        {
            remove(super.scroller);
            super.scroller = skinnedScroller;
        }
        // The scroller is added as the popup's single centered child whether or not it was
        // swapped.
        setLayout(new BorderLayout());
        add(super.scroller, BorderLayout.CENTER);
        configureScroller();
        // The cast requires the combo to be an InstanceComboBox; the popup background comes from
        // its template attributes.
        setBackground(((InstanceComboBox)combo).getComponentTemplate().getAttributes().getBackground());		
    }

    public Insets getInsets()
    {
        return emptyInsets;
    }

    public void setVisible(boolean show)
    {
        // The border is cleared on every show or hide, so the popup has no border of its own.
        setBorder(null);
        if (show)
        {
            // Height is asked for every item, but getPopupHeightForRowCount caps the rows: 20
            // items with a maximum row count of 8 give the height of 8 rows plus the border.
            setPopupSize(Math.max(list.getPreferredSize().width,
                getPreferredSize().width), getPopupHeightForRowCount(comboBox
                .getItemCount()));
        }
        super.setVisible(show);
    }

    protected int getPopupHeightForRowCount(int maxRowCount)
    {
        int popupHeightForMenu = super.getPopupHeightForRowCount(Math.min(maxRowCount,
            comboBox.getMaximumRowCount()));

        if (viewportBorder != null)
        {
            // The insets do not depend on the component, so null is passed.
            Insets border = viewportBorder.getBorderInsets(null);
            popupHeightForMenu += border.top + border.bottom;
        }
        return popupHeightForMenu;
    }

    private InstanceScrollPane createScrollPane()
    {
        ComponentTemplate childTemplate = skin.findTemplate("Default.ScrollPane");

        if (childTemplate == null)
        {
            return null;
        }

        // Only a ComponentScrollPane template can build the InstanceScrollPane, so any other
        // template type falls back to the base scroller.
        if (!(childTemplate instanceof ComponentScrollPane))
        {
            return null;
        }
        FrameScrollPane scrollPaneFrame = new FrameScrollPane();

        try
        {
            scrollPane = new InstanceScrollPane(skin, null, 
                (ComponentScrollPane) childTemplate, scrollPaneFrame, 
                scrollPaneFrame.getBorderInsets(skin, childTemplate));

            scrollPane.getBaseComponent().setFocusable(true);                    

            // Realized after the InstanceScrollPane exists, since realizeComponent receives it as
            // its query.
            scrollPaneFrame.realizeComponent(skin, (InstanceQuery) scrollPane, childTemplate);
            scrollPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            viewportBorder = new SkinBorder(skin.findBorder(
                skin.getProperty("Combo.Menu.Border")));
            scrollPane.setViewportBorder(viewportBorder);
            // The popup's own list becomes the view, so the skinned scroller shows the same items
            // as the base one.
            scrollPane.setViewportView(list);
        }
        catch (SkinException e)
        {
            // On SkinException no skinned scroll pane is returned.
            scrollPane = null;
            viewportBorder = null;
        }
        return scrollPane;
    }
}
