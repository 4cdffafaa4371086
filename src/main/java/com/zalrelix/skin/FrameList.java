package com.zalrelix.skin;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * A common list of items, as a string or an image.
 */
public class FrameList extends FrameComponent
{
    //Member Data
    private String scrollPane = null;

    @Override
    public void output()
    {
        super.output();

        System.out.println("\t\tScrollPane: " + scrollPane);

        System.out.println("");
    }

    @Override
    protected void realize(SkinFrame frame, JComponent base) throws SkinException
    {
        //Find the theme
        ComponentTemplate template = frame.getSkin().findTemplate(getTemplate());
        if (template == null)
            throw new SkinException("Unknown template ID: " + getTemplate());
        if ((template instanceof ComponentList) == false)
            throw new SkinException("ComponentList expected: found " + template.getClass());

        //Build the list instance.
        InstanceList list = new InstanceList(frame, (ComponentList) template, this, getBorderInsets(frame.getSkin(), template));

        // Without a scroll pane the list is attached directly and is skin-bounded itself.
        if (scrollPane == null)
        {
            //Override the default merge geometry tagging.
            setSkinBounded(true);

            realizeParent(base, list);
            realizeComponent(frame.getSkin(), list, template);

            return;
        }

        //Find the theme
        ComponentTemplate templateScrollPane = frame.getSkin().findTemplate(scrollPane);
        // The scroll-pane template must be a ComponentScrollPane.
        if (templateScrollPane == null)
            throw new SkinException("Unknown scrollpane template ID: " + scrollPane);
        if (!(templateScrollPane instanceof ComponentScrollPane))
            throw new SkinException("ComponentScrollPane expected: found " + templateScrollPane.getClass());

        //Replicate the geometry of the list.
        FrameScrollPane frameScrollPane = new FrameScrollPane();
        // The scroll pane takes the list's bounds and the skin-bounded flag, and the list becomes
        // its viewport view.
        frameScrollPane.getBounds().copy(getBounds());

        //Assemble the scrollpane.
        InstanceScrollPane instanceScrollPane = new InstanceScrollPane(frame.getSkin(),
                                                                       frame,
                                                                       (ComponentScrollPane) templateScrollPane,
                                                                       frameScrollPane,
                                                                       template.getAttributes().getMargins());

        //Attach the list to the scrollpane.
        instanceScrollPane.setViewportView(list.getBaseComponent());

        //Command scrollpane to disable any border influence.
        instanceScrollPane.setBorder(null);

        //We will handle all the geometry.
        frameScrollPane.setSkinBounded(true);

        //Map position.
        realizeParent(base, instanceScrollPane);
        // The cast selects the JScrollPane overload, so the list template's border lands on the
        // viewport rather than on the pane, whose own border was cleared.
        realizeComponent(frame.getSkin(), (JScrollPane) instanceScrollPane, template);

        //Validate the object.
        instanceScrollPane.validate();
    }

    public String getScrollPane()
    {
        return scrollPane;
    }

    protected void setScrollPane(String source)
    {
        scrollPane = source;
    }
}
