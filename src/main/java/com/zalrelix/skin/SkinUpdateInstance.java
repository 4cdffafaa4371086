/*
 * Applies "instance" update nodes of a skin update document to live components and to the matching
 * components held in frame templates. handleInstance reads the node's action and id, gathers every
 * live instance with that id across the owned skin windows, and dispatches "colorset" to
 * applyColorSet or "imageset" to applyImageSet with glue from parseGlue. Both setters change the
 * live instances first and then every same-id component that each FrameTemplate collects. Colour
 * values can name a skin constant through the "constant:" prefix, which processValue resolves.
 */
package com.zalrelix.skin;

import com.zalrelix.sax.SAXHandler;
import com.zalrelix.skin.image.ImageGlue;
import com.zalrelix.utility.DocumentTools;
import com.zalrelix.utility.DocumentWrapper;
import com.zalrelix.utility.IDocumentValueListener;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.ImageIcon;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SkinUpdateInstance implements IDocumentValueListener
{
    /**
     * For example "constant:panelText" resolves to whatever skin.findConstant returns for
     * "panelText".
     */
    private static final String CONSTANT_PREFIX = "constant:";

    private Skin skin;
    private DocumentWrapper documentWrapper;
    /**
     * Filled on the first findComponents call and reused for every later call on this instance.
     */
    private SkinWindow[] skinWindows;
    /**
     * DocumentTools receives this object as its value listener; parseGlue reads typed attributes
     * through it.
     */
    private DocumentTools documentTools = new DocumentTools(this);

    protected SkinUpdateInstance(Skin skin, DocumentWrapper documentWrapper)
    {
        this.skin = skin;
        this.documentWrapper = documentWrapper;
    }

    private ArrayList<InstanceQuery> findComponents(String id)
    {
        ArrayList<InstanceQuery> result = new ArrayList<>();

        // If we haven't collected them, collect the skin windows
        if(skinWindows == null)
            skinWindows = SkinUtility.findAllOwnedWindows();

        // Iterate through each window
        for(int index = 0; index < skinWindows.length; index++)
            skinWindows[index].findSubskinComponent(id, result);

        return result;
    }

    private void applyColor(InstanceQuery query, String field, Color value, boolean shouldSet)
    {
        // Foreground and background go to both the frame and base component, and shouldSet also
        // stores the colour in the template's attributes; a "hyperlinks" field only affects
        // labels, giving all three hyperlink colours the same value, and any other field is
        // ignored.
        if(field.equals("foreground"))
        {
            // Update the template's foreground color attribute
            if(shouldSet)
                query.getComponentTemplate().getAttributes().setForeground(value);
            
            // Apply to the frame and base component
            query.getFrameComponent().setForeground(value);
            query.getBaseComponent().setForeground(value);
        }
        else if (field.equals("background"))
        {
            // Update the template's background color attribute
            if(shouldSet)
                query.getComponentTemplate().getAttributes().setBackground(value);

            // Apply to the frame and base component
            query.getFrameComponent().setBackground(value);
            query.getBaseComponent().setBackground(value);           
        }
        else if (field.equals("hyperlinks") && query instanceof InstanceLabel)
            ((InstanceLabel)query).setHyperlinkColors(new Color[] { value, value, value });       
    }
    
    private void applyColorToComponent(FrameComponent component, String field, Color value)
    {
        // Template components take only foreground and background; "hyperlinks" and unknown fields
        // leave them unchanged.
        if(field.equals("foreground"))
            component.setForeground(value);
        else if (field.equals("background"))
            component.setBackground(value);
    }

    public String processValue(String value)
    {
        // The value is replaced only when it starts with the prefix, has a name after it and the
        // constant exists; "constant:" alone or an unknown name comes back unchanged.
        if(value.startsWith(CONSTANT_PREFIX))
        {
            String name = value.substring(CONSTANT_PREFIX.length());

            if(name.length() > 0)
            {
                String constant = skin.findConstant(name);

                if(constant != null)
                    value = constant;
            }
        }

        return value;
    }

    private void applyColorSet(FrameTemplate[] templates, String id, NamedNodeMap attributes, ArrayList<InstanceQuery> components)
    {
        // Defaults are field "foreground", value "0,0,0" and setcomponent "false"; only the exact
        // string "true" turns setcomponent on.
        String field = documentWrapper.getValue(attributes, "field", "foreground");
        String rawColor = processValue(documentWrapper.getValue(attributes, "value", "0,0,0"));
        String setCompString = documentWrapper.getValue(attributes, "setcomponent", "false");
        boolean shouldSet = setCompString.equals("true");
        Color color;

        try
        {
            // A colour that fails to parse falls back to black after its stack trace is printed,
            // so the update still runs.
            color = SAXHandler.parseEncodedColor(rawColor);
        }
        catch(Exception exception)
        {
            color = Color.BLACK;
            exception.printStackTrace();
        }

        // Apply the color to all the instances of this component in the system
        for(int index = 0; index < components.size(); index++)
        {
            InstanceQuery query = components.get(index);

            applyColor(query, field, color, shouldSet);
        }

        // One buffer is reused for every template; collectComponents returns how many leading
        // entries it filled for this id, and only those are read.
        FrameComponent[] results = new FrameComponent[1024];

        for(int index = 0; index < templates.length; index++)
        {
            int count = templates[index].collectComponents(id, results);

            for(int pointer = 0; pointer < count; pointer++)
            {
                FrameComponent component = results[pointer];

                applyColorToComponent(component, field, color);
            }
        }
    }

    private void applyImageSet(FrameTemplate[] templates, String id, NamedNodeMap attributes, ArrayList<InstanceQuery> components, ImageGlue glue)
    {
        // The file name is used as written; unlike colour values it does not go through
        // processValue.
        String imageFile = documentWrapper.getValue(attributes, "value", "");
        // If no image is found, nothing changes, neither instances nor templates.
        ImageIcon imageIcon = Skin.findImage(imageFile);

        // Did we find it?
        if(imageIcon != null)
        {
            // Apply the image to all the instances of this component in the system
            for(int index = 0; index < components.size(); index++)
            {
                InstanceQuery query = components.get(index);

                // Apply to the frame component and base component
                if(query instanceof InstanceImage)
                {
                    // Only image instances change; the frame component is cast to FrameImage and
                    // gets both the image and the glue, which is null when the node has no glue
                    // child.
                    InstanceImage image = (InstanceImage)query;

                    ((FrameImage)image.getFrameComponent()).setImage(imageIcon);
                    ((FrameImage)image.getFrameComponent()).setGlue(glue);
                    image.setIcon(imageIcon);
                }
            }

            FrameComponent[] results = new FrameComponent[1024];

            for(int index = 0; index < templates.length; index++)
            {
                int count = templates[index].collectComponents(id, results);

                for(int pointer = 0; pointer < count; pointer++)
                {
                    FrameComponent component = results[pointer];

                    // Template components that are not FrameImage are skipped.
                    if(component instanceof FrameImage)
                    {
                        ((FrameImage)component).setImage(imageIcon);
                        ((FrameImage)component).setGlue(glue);
                    }
                }
            }
        }
    }

    private ImageGlue parseGlue(Node node)
    {
        // Without a "glue" child this returns null; otherwise missing attributes default to
        // vertical true and anchor, start and end 0.
        ImageGlue result = null;
        Node glue = documentWrapper.getChild(node, "glue");

        if(glue != null)
        {
            result = new ImageGlue();

            result.setVertical(documentTools.getBooleanValue(glue.getAttributes(), "vertical", true));
            result.setAnchor(documentTools.getIntegerValue(glue.getAttributes(), "anchor", 0));
            result.setStart(documentTools.getIntegerValue(glue.getAttributes(), "start", 0));
            result.setEnd(documentTools.getIntegerValue(glue.getAttributes(), "end", 0));
        }

        return result;
    }

    protected void handleInstance(Node node, FrameTemplate[] templates)
    {
        NamedNodeMap attributes = node.getAttributes();
        Node actionNode = attributes.getNamedItem("action");
        Node idNode = attributes.getNamedItem("id");

        // Nodes missing either the action or the id attribute are ignored.
        if((actionNode != null) && (idNode != null))
        {
            // Instances are gathered before the action is checked, so an unknown action still
            // scans the windows and then does nothing.
            ArrayList<InstanceQuery> components = findComponents(idNode.getNodeValue());
            String action = actionNode.getNodeValue();

            if("colorset".equals(action))
                applyColorSet(templates, idNode.getNodeValue(), attributes, components);
            else if("imageset".equals(action))
                applyImageSet(templates, idNode.getNodeValue(), attributes, components, parseGlue(node));
        }
    }   
}
