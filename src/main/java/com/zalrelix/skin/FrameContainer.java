/*
 * Realizes a container entry of a skin frame. It looks up the entry's template in the frame's skin
 * and requires a ComponentContainer. It then builds an InstanceContainer with the computed border
 * insets, attaches it to the parent component, and applies the cursor and border.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;

/**
 * A container for a component-type object.
 */
public class FrameContainer extends FrameComponent
{
    @Override
    public void output()
    {
        super.output();

        System.out.println("");
    }

    @Override
    protected void realize(SkinFrame frame, JComponent base) throws SkinException
    {
        //Find the theme
        ComponentTemplate found = frame.getSkin().findTemplate(getTemplate());
        if (found == null)
            throw new SkinException("Unknown template ID: " + getTemplate());
        if ((found instanceof ComponentContainer) == false)
            throw new SkinException("ComponentContainer expected: found " + found.getClass());
        ComponentContainer template = (ComponentContainer) found;

        //Build it.
        InstanceContainer container = new InstanceContainer(frame, template, this, getBorderInsets(frame.getSkin(), template));

        //Override the default merge geometry tagging.
        setSkinBounded(true);

        // realizeParent resets skin bounding to false when base is a tabbed or split pane, so the
        // setSkinBounded(true) call above must come first.
        realizeParent(base, container);
        realizeComponent(frame.getSkin(), container, template);
    }
}
