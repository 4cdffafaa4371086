package com.zalrelix.skin;

import com.zalrelix.sax.Utility;
import com.zalrelix.utility.Toolbox;

import java.awt.Rectangle;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JViewport;

/**
 * Applies skin action tokens to components and evaluates on-condition tags against their current
 * state. Targets are named in braces. Unusable values are ignored or their exceptions swallowed,
 * so a bad tag simply has no effect.
 */
public class SkinComponentAction {

    /** The SkinAction object that has the parsed skin action data. */
    SkinAction skinAction = null;

    /** Static variables used to parse ON and STATE tags. */
    private static final String visibleKey = ".visible=";
    private static final String opaqueKey = ".opaque=";
    private static final String enableKey = ".enable=";
    private static final String selectKey = ".select=";
    private static final String textKey = ".text=";
    private static final String tooltipKey = ".tooltip=";
    private static final String imageDelayKey = ".image.delay=";
    private static final String imageLoopDelayKey = ".image.loop.delay=";
    /**
     * Each key ends in '=', so ".image.loop=" cannot match ".image.loop.delay=...", and the order
     * of the checks in evaluateState does not matter for these keys.
     */
    private static final String imageLoopKey = ".image.loop=";
    private static final String imageFrameKey = ".image.frame=";
    
    private static final String xKey = ".x=";
    private static final String yKey = ".y=";
    private static final String widthKey = ".width=";
    private static final String heightKey = ".height=";

    private static final String tabIndexKey = ".tab.index=";

    private static final String adjustZeroWidthKey = ".adjust.zero.width=";
    private static final String adjustZeroHeightKey = ".adjust.zero.height=";

    /**
     * This is the only key without '='. The text after it is "name=value", which matchesProperty
     * splits.
     */
    private static final String propertyKey = ".property.";

    /**
     * Constructor that takes the SkinAction object that
     * has the parsed skin action data.
     */
    public SkinComponentAction(SkinAction action) {
        skinAction = action;
    }

    /**
     * Create the proper query object
     * with instance objects associated with the specified named component.
     * @param base The base instance component query.
     * @param tag The action tag name.
     */
    private InstanceQuery resolveTarget(InstanceQuery base, String tag) {
        // Only the first '{' and the first '}' are used. "{}" yields an empty name and returns
        // null, which applyAttribute and evaluateState treat as the skin-wide target for property
        // actions only. "{this}" keeps the base query.
        int nameStart = tag.indexOf("{");
        int nameEnd = tag.indexOf("}");
        if (nameStart < 0 || nameEnd < 0) {
            return null;
        }
        String name = tag.substring(nameStart+1, nameEnd);
        if (name.length()<1) {
            return null;
        }
        if (name.equals("this")) {
            return base;
        }
        SkinWindow win = skinAction.getFrame().getSkinContentPane();
        return win.findTaggedComponent(name);
    }

    /** Apply the specified "enabled" action to the component. */
    private void applyEnabled(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 3) {            
            // Only exact lower-case "true" or "false" change the state, and any other value is
            // ignored. The same holds for visible, opaque and the adjust.zero flags.
            if (tokens[3].equals("true")) {
                query.getBaseComponent().setEnabled(true);
            } else if (tokens[3].equals("false")) {
                query.getBaseComponent().setEnabled(false);
            }
        }          
    }

    /** Apply the specified "visible" action to the component. */
    private void applyVisible(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 3) {            
            if (tokens[3].equals("true")) {
                query.getBaseComponent().setVisible(true);
            } else if (tokens[3].equals("false")) {
                query.getBaseComponent().setVisible(false);
            }
        }          
    }

    /** Apply the specified "adjust.zero.width" action to the component. */
    private void applyAdjustZeroWidth(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 3) {            
            if (tokens[3].equals("true")) {
                query.getComponentBounds().setAdjustZeroWidth(true);
            } else if (tokens[3].equals("false")) {
                query.getComponentBounds().setAdjustZeroWidth(false);
            }
        }          
    }

    /** Apply the specified "adjust.zero.height" action to the component. */
    private void applyAdjustZeroHeight(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 3) {            
            if (tokens[3].equals("true")) {
                query.getComponentBounds().setAdjustZeroHeight(true);
            } else if (tokens[3].equals("false")) {
                query.getComponentBounds().setAdjustZeroHeight(false);
            }
        }          
    }

    /** Apply the specified "opaque" action to the component. */
    private void applyOpaque(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 3) {            
            if (tokens[3].equals("true")) {
                query.getBaseComponent().setOpaque(true);
            } else if (tokens[3].equals("false")) {
                query.getBaseComponent().setOpaque(false);
            }
        }          
    }

    /** Apply the specified "select" action to the component. */
    private void applySelected(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 3) {
            // Unlike the other boolean actions, any value other than exactly "true" deselects.
            boolean value = tokens[3].equals("true");
            Object [] args = new Object[1];
            args[0] = new Boolean(value);
            Toolbox.objectReflection(query, query.getClass(), "setSelected", args);
        }
    }

    /** Apply the specified "text" action to the component. */
    private void applyText(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 3) {
            Object [] args = new Object[1];
            args[0] = tokens[3];
            Toolbox.objectReflection(query, query.getClass(), "setText", args);
        }
    }

    /** Apply the specified "border" action to the component. */
    private void applyBorder(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 3) {
            FrameBorder fb = skinAction.getFrame().getSkin().findBorder(tokens[3]);
            SkinBorder skinBorder = new SkinBorder(fb);
            // The template's margins are added so that swapping the border keeps the component's
            // configured spacing.
            skinBorder.addMargin(query.getComponentTemplate().getAttributes().getMargins());
            query.getBaseComponent().setBorder(skinBorder);
        }
    }

    /** Apply the specified "tooltip" action to the component. */
    private void applyTooltip(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 3) {
            query.getBaseComponent().setToolTipText(tokens[3]);
        }
    }

    /** Apply the specified "icon" action to the component. */
    private void applyIcon(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 3) {
            try {
                ImageIcon icon = null;
                // "image{name}" or "image {name}" names a skin image; anything else is loaded as
                // bytes through the content pane. If the braces are missing or the load returns
                // null, null is still passed to setIcon. An exception skips setIcon and leaves the
                // icon as it was.
                if (tokens[3].startsWith("image")) {
                    String image = Utility.trimWhiteSpace(tokens[3].substring(5));
                    if (image.startsWith("{") && image.endsWith("}")) {
                        image = image.substring(1, image.length()-1);                        
                        icon = Skin.findImage(image);
                    }
                } else {
                    byte [] b = skinAction.getFrame().getSkinContentPane().loadBytes(tokens[3]);
                    if (b != null) {
                        icon = SkinUtility.createImageIcon(b);
                    }
                }
                Object [] args = new Object[1];
                args[0] = icon;
                Toolbox.objectReflection(query, query.getClass(), "setIcon", args);
            } catch (Exception ex) {
            }
        }
    }

    /** Apply the specified "property" action to the component. */
    private void applyProperty(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 3) {
            try {
                String key = "";
                String value = "";
                // The split is at the first '=' only, so "a=b=c" stores key "a" with value "b=c".
                // With no '=', the value stored is empty.
                int index = tokens[3].indexOf("=");
                if (index < 0) {
                    key = tokens[3];
                } else {
                    key = tokens[3].substring(0,index);
                    value = tokens[3].substring(index+1);
                }
                // A null query comes only from the "{}" target and writes to the skin instead of a
                // component.
                if (query == null) {
                    skinAction.getFrame().getSkin().putProperty(key,value);
                } else {
                    query.getFrameComponent().putProperty(key, value);
                }
            } catch (Exception ex) {
            }
        }
    }

    /** Apply the specified "image.delay" action to the component. */
    private void applyImageDelay(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 3) {
            try {
                int value = Integer.parseInt(tokens[3]);
                Object [] args = new Object[1];
                args[0] = new Integer(value);
                Toolbox.objectReflection(query, query.getClass(), "setDelay", args);
            } catch (Exception ex) {
            }
        }
    }

    /** Apply the specified "image.loop.delay" action to the component. */
    private void applyLoopDelay(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 3) {
            try {
                int value = Integer.parseInt(tokens[3]);
                Object [] args = new Object[1];
                args[0] = new Integer(value);
                Toolbox.objectReflection(query, query.getClass(), "setLoopDelay", args);
            } catch (Exception ex) {
            }
        }
    }

    /** Apply the specified "image.loop" action to the component. */
    private void applyLoop(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 3) {
            try {
                int value = Integer.parseInt(tokens[3]);
                Object [] args = new Object[1];
                args[0] = new Integer(value);
                Toolbox.objectReflection(query, query.getClass(), "setLoop", args);
            } catch (Exception ex) {
            }
        }
    }

    /** Apply the specified "image.frame" action to the component. */
    private void applyAnimationFrame(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 3) {
            try {
                int value = Integer.parseInt(tokens[3]);
                Object [] args = new Object[1];
                args[0] = new Integer(value);
                Toolbox.objectReflection(query, query.getClass(), "setAnimationFrame", args);
            } catch (Exception ex) {
            }
        }
    }

    /** Apply the specified "x" action to the component. */
    private void applyX(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 3) {
            // This is the same redirect as in applyBounds: a view inside an InstanceScrollPane
            // gets its bounds set on the scroll pane. applyY, applyWidth and applyHeight follow
            // the same rule.
            if (query.getBaseComponent().getParent() instanceof JViewport
                    && query.getBaseComponent().getParent().getParent() instanceof InstanceScrollPane) {
                InstanceScrollPane isp = (InstanceScrollPane)query.getBaseComponent().getParent().getParent();
                isp.getComponentBounds().setX(tokens[3]);
            } else {
                query.getComponentBounds().setX(tokens[3]);
            }
        }
    }

    /** Apply the specified "y" action to the component. */
    private void applyY(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 3) {
            if (query.getBaseComponent().getParent() instanceof JViewport
                    && query.getBaseComponent().getParent().getParent() instanceof InstanceScrollPane) {
                InstanceScrollPane isp = (InstanceScrollPane)query.getBaseComponent().getParent().getParent();
                isp.getComponentBounds().setY(tokens[3]);
            } else {
                query.getComponentBounds().setY(tokens[3]);
            }
        }
    }

    /** Apply the specified "width" action to the component. */
    private void applyWidth(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 3) {
            if (query.getBaseComponent().getParent() instanceof JViewport
                    && query.getBaseComponent().getParent().getParent() instanceof InstanceScrollPane) {
                InstanceScrollPane isp = (InstanceScrollPane)query.getBaseComponent().getParent().getParent();
                isp.getComponentBounds().setWidth(tokens[3]);
            } else {
                query.getComponentBounds().setWidth(tokens[3]);
            }
        }
    }

    /** Apply the specified "height" action to the component. */
    private void applyHeight(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 3) {
            if (query.getBaseComponent().getParent() instanceof JViewport
                    && query.getBaseComponent().getParent().getParent() instanceof InstanceScrollPane) {
                InstanceScrollPane isp = (InstanceScrollPane)query.getBaseComponent().getParent().getParent();
                isp.getComponentBounds().setHeight(tokens[3]);
            } else {
                query.getComponentBounds().setHeight(tokens[3]);
            }
        }
    }

    /** Apply the specified "tab.index" action to the component. */
    private void applyTabIndex(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 3) {
            try {
                int index = Integer.parseInt(tokens[3]);
                // Only InstanceTab queries take a tab index; other targets and non-numeric values
                // are ignored. The layout pass and repaint show the newly selected tab right away.
                if (query instanceof InstanceTab) {
                    InstanceTab it = (InstanceTab)query;
                    it.setSelectedIndex(index);
                    it.invalidate();
                    it.validate();
                    it.repaint();
                }
            } catch (Exception ex) {
            }
        }
    }

    /** Apply a "focus request" to the specified Java component. */
    private void focusComponent(InstanceQuery query) {
        query.getBaseComponent().requestFocus();
    }

    /**
     * Method used to sync the component bounds with the x, y, width and height;
     * null entries are filled in from the current bounds.
     */
    private void syncBounds(InstanceQuery iq, String [] tokens) {
        // This mutates tokens. A null entry is replaced by the current value and that side is left
        // unchanged on the component, so the caller's array ends up holding all four values. Only
        // indices 0 to 3 are read, so a fifth entry such as the transition time is ignored.
        if (tokens[0] != null) {
            iq.getComponentBounds().setX(tokens[0]);
        } else {
            tokens[0] = iq.getComponentBounds().getX();
        }

        if (tokens[1] != null) {
            iq.getComponentBounds().setY(tokens[1]);
        } else {
            tokens[1] = iq.getComponentBounds().getY();
        }

        if (tokens[2] != null) {
            iq.getComponentBounds().setWidth(tokens[2]);
        } else {
            tokens[2] = iq.getComponentBounds().getWidth();
        }

        if (tokens[3] != null) {
            iq.getComponentBounds().setHeight(tokens[3]);
        } else {
            tokens[3] = iq.getComponentBounds().getHeight();
        }
    }

    /** Method that applies bounds (x,y,width,height) to the wrapping scroll pane if any, else to the component. */
    private void applyBounds(InstanceQuery query, String [] bounds) {
        // A JViewport manages the location of its view, so a component shown inside an
        // InstanceScrollPane is positioned and sized through the scroll pane instead.
        if (query.getBaseComponent().getParent() instanceof JViewport
                && query.getBaseComponent().getParent().getParent() instanceof InstanceScrollPane) {
            InstanceScrollPane isp = (InstanceScrollPane)query.getBaseComponent().getParent().getParent();
            syncBounds(isp, bounds);
        } else {
            syncBounds(query, bounds);
        }       
    }

    /** Method that gets the bounds of the wrapping scroll pane if any, else of the component. */
    private Rectangle getBounds(InstanceQuery query) {
        if (query.getBaseComponent().getParent() instanceof JViewport
                && query.getBaseComponent().getParent().getParent() instanceof InstanceScrollPane) {
            // These are actual pixel bounds, unlike the string values held by
            // getComponentBounds().
            return query.getBaseComponent().getParent().getParent().getBounds();
        } else {
            return query.getBaseComponent().getBounds();
        }
    }

    /** Method that animates bounds (x,y,width,height) of the wrapping scroll pane if any, else of the component. */
    private void animateBounds(InstanceQuery query, String [] bounds, int time) {
        SkinFrame frame = SkinWindow.getSkinFrame(query.getBaseComponent());
        SkinWindow window = frame.getSkinContentPane();
        // The starting rectangle is in pixels and is taken from the scroll pane when the component
        // sits in one, so it matches what applyBounds changes.
        Rectangle bounds1 = getBounds(query);
        // The target is applied and the window laid out before bounds2 is read, so the end
        // rectangle comes from the laid-out component rather than from parsing the strings here.
        // This call also replaces null entries of bounds with the current values (see syncBounds).
        applyBounds(query, bounds);
        SkinWindow.updateSizedWindow(frame, true, false);
        Rectangle bounds2 = getBounds(query);
        
        // k is the largest change in pixels across x, y, width and height, and the animation takes
        // one step per pixel of that change. Example: moving from (0,0,100,20) to (30,0,40,20)
        // gives k = max(30, 0, 60, 0) = 60.
        int k = Math.max(Math.abs(bounds2.x - bounds1.x), Math.abs(bounds2.y - bounds1.y));
        k = Math.max(k, Math.abs(bounds2.width - bounds1.width));
        k = Math.max(k, Math.abs(bounds2.height - bounds1.height));

        // With no visible change, the target is already applied and laid out, so nothing is
        // animated or painted here.
        if (k<1) {
            return;
        }

        // Intermediate bounds for each step.
        String [] cb = new String[4];

        // Start time of the animation.
        long startTime = System.currentTimeMillis();

        // Steps run from 1 to k-1 only. The exact target is applied after the loop, so rounding in
        // the steps never leaves the component off its final bounds.
        for (int i=1; i<k; i++) {
            // These are the per-step increments. In the example above x grows 0.5 and width
            // shrinks 1.0 per step, and the int cast truncates, so step 3 gives x = 1 and width =
            // 97.
            double x = (double)(bounds2.x - bounds1.x)/k;
            double y = (double)(bounds2.y - bounds1.y)/k;
            double width = (double)(bounds2.width - bounds1.width)/k;
            double height = (double)(bounds2.height - bounds1.height)/k;

            cb[0] = Integer.toString((int)(bounds1.x + x*i));
            cb[1] = Integer.toString((int)(bounds1.y + y*i));
            cb[2] = Integer.toString((int)(bounds1.width + width*i));
            cb[3] = Integer.toString((int)(bounds1.height + height*i));

            applyBounds(query, cb);
            SkinWindow.updateSizedWindow(frame, true, false);
            // paintImmediately draws each step now rather than queueing a repaint, so every
            // intermediate step is seen while the loop keeps running.
            window.paintImmediately(window.getBounds());

            // Okay find out how long this slice took.
            long now = System.currentTimeMillis();
            // Step i is due time/k*i ms after the start. The division is integer and happens
            // first, so with time = 500 and k = 60 the steps are due 8 ms apart. When time is
            // smaller than k every due time is 0 and no step sleeps.
            long due = time/k * i;
            long elapsed = now - startTime;
            if (elapsed < due) {
                try {
                    Thread.currentThread().sleep(due - elapsed);
                } catch (InterruptedException ex) {
                }
            } else {
                // When behind schedule, i jumps to the step the elapsed time belongs to, less one
                // because the loop then adds one. With time = 600 and k = 60 (10 ms per step), 95
                // ms elapsed moves i to at least 8, so step 9 is drawn next and the late steps are
                // skipped. The max keeps i from moving backwards.
                double ms = (double)time/(double)k;
                i = Math.max(i, (int)((double)elapsed/ms)-1);
            }
        }

        // This reapplies the requested strings rather than the last integer step. Null entries
        // were filled from the starting values at the first applyBounds, so those sides go back to
        // their original values instead of a pixel number.
        applyBounds(query, bounds);
        frame = SkinWindow.getSkinFrame(query.getBaseComponent());
        SkinWindow.updateSizedWindow(frame, true, false);
        window.paintImmediately(window.getBounds());
    }

    /** Apply transition to position. */
    private void applyTransition(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 3) {
            try {
                String [] bounds = new String[5];

                int j=0;
                // Delimiters are returned so that empty fields are noticed. "10,,200,,300" fills
                // bounds as {"10", null, "200", null, "300"}, and the null x and height entries
                // keep their current values.
                StringTokenizer st = new StringTokenizer(tokens[3], ",", true);
                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    if (s.equals(",")) {
                        j++;
                        // A fifth comma means too many fields, and the whole action is dropped.
                        if (j == bounds.length) {
                            return;
                        }
                    } else {
                        bounds[j] = s;
                    }
                }
                // Exactly four commas are required; otherwise nothing happens.
                if (j != bounds.length-1) {
                    return;
                }

                // bounds[4] is the duration in milliseconds. A null or non-numeric value throws
                // and is swallowed below, so the transition is skipped. Values are not trimmed, so
                // " 300" also fails to parse.
                animateBounds(query, bounds, Integer.parseInt(bounds[4]));
            } catch (Throwable t) {
            }
        }
    }

    /**
     * This method is single resource for applying any of the following atomic actions:
     * <UL>
     * <LI> {name}.enable=[true | false] </LI>
     * <LI> {name}.select=[true | false] </LI>
     * <LI> {name}.visible=[true | false] </LI>
     * <LI> {name}.adjust.zero.width=[true | false] </LI>
     * <LI> {name}.adjust.zero.height=[true | false] </LI>
     * <LI> {name}.opaque=[true | false] </LI>
     * <LI> {name}.text={text} </LI>
     * <LI> {name}.border={border template name} </LI>
     * <LI> {name}.tooltip={text} </LI>
     * <LI> {name}.icon={image name} </LI>
     * <LI> {name}.property={property name}={property value} </LI>
     * <LI> {name}.image.loop={loop count} </LI>
     * <LI> {name}.image.loop.delay={milliseconds} </LI>
     * <LI> {name}.image.delay={milliseconds} </LI>
     * <LI> {name}.image.frame={frame} </LI>
     * <LI> {name}.x={x location} </LI>
     * <LI> {name}.y={y location} </LI>
     * <LI> {name}.width={width} </LI>
     * <LI> {name}.height={height} </LI>
     * <LI> {name}.tab.index={tab index} </LI>
     * <LI> {name}.focus </LI>
     * <LI> {name}.transition={x},{y},{width},{height},{milliseconds} </LI>
     * </UL>
     * @param query The resolved instance component query.
     * @param tokens The action tokens to perform.
     * @param tokensCount The number of tokens.
     */
    private void applyAttribute(InstanceQuery query, String [] tokens, int tokensCount) {
        // tokens[1] is the braced target name, tokens[2] the attribute and tokens[3] its value;
        // tokens[0] is not read here. Unknown attributes are ignored.
        if (tokensCount > 2) {
            if (query != null) {       
                if (tokens[2].equals("enable")) {
                    applyEnabled(query,tokens,tokensCount);
                } else if (tokens[2].equals("select")) {
                    applySelected(query,tokens,tokensCount);
                } else if (tokens[2].equals("visible")) {
                    applyVisible(query,tokens,tokensCount);
                } else if (tokens[2].equals("adjust.zero.width")) {
                    applyAdjustZeroWidth(query,tokens,tokensCount);
                } else if (tokens[2].equals("adjust.zero.height")) {
                    applyAdjustZeroHeight(query,tokens,tokensCount);
                } else if (tokens[2].equals("opaque")) {
                    applyOpaque(query,tokens,tokensCount);
                } else if (tokens[2].equals("text")) {
                    applyText(query,tokens,tokensCount);
                } else if (tokens[2].equals("border")) {
                    applyBorder(query,tokens,tokensCount);
                } else if (tokens[2].equals("tooltip")) {
                    applyTooltip(query,tokens,tokensCount);
                } else if (tokens[2].equals("icon")) {
                    applyIcon(query,tokens,tokensCount);
                } else if (tokens[2].equals("property")) {
                    applyProperty(query,tokens,tokensCount);
                } else if (tokens[2].equals("image.delay")) {
                    applyImageDelay(query,tokens,tokensCount);
                } else if (tokens[2].equals("image.loop.delay")) {
                    applyLoopDelay(query,tokens,tokensCount);
                } else if (tokens[2].equals("image.loop")) {
                    applyLoop(query,tokens,tokensCount);
                } else if (tokens[2].equals("image.frame")) {
                    applyAnimationFrame(query,tokens,tokensCount);
                } else if (tokens[2].equals("x")) {
                    applyX(query,tokens,tokensCount);
                } else if (tokens[2].equals("y")) {
                    applyY(query,tokens,tokensCount);
                } else if (tokens[2].equals("width")) {
                    applyWidth(query,tokens,tokensCount);
                } else if (tokens[2].equals("height")) {
                    applyHeight(query,tokens,tokensCount);
                } else if (tokens[2].equals("tab.index")) {
                    applyTabIndex(query,tokens,tokensCount);
                } else if (tokens[2].equals("focus")) {
                    focusComponent(query);
                } else if (tokens[2].equals("transition")) {
                    applyTransition(query,tokens,tokensCount);
                }
            } else {
                // Without a resolved target, only the skin-wide "{}" property action applies;
                // anything else is dropped.
                if (tokens[1].equals("{}")) {
                    if (tokens[2].equals("property")) {
                        applyProperty(null,tokens,tokensCount);
                    }
                }
            }
        }
    }

    /**
     * Apply specified action to the component.
     */
    protected void applyComponentAction(InstanceQuery query, String [] tokens, int tokensCount) {
        if (tokensCount > 1) {           
            // The query passed in is only kept for "{this}". A null result makes applyAttribute
            // fall back to skin-wide handling.
            query = resolveTarget(query, tokens[1]);
            applyAttribute(query,tokens,tokensCount);
        }
    }

    /** Method that evaluates the ".visible=..." on-condition state. */
    private boolean matchesVisible(InstanceQuery query, String visible) {
        // Initially check the visible state.
        String actualVisible = query.getBaseComponent().isVisible() + "";
        // The comparison ignores case, so "TRUE" matches here even though applyVisible only
        // accepts "true". The other boolean checks below behave the same way.
        return visible.equalsIgnoreCase(actualVisible);
    }

    /** Method that evaluates the ".adjust.zero.width=..." on-condition state. */
    private boolean matchesAdjustZeroWidth(InstanceQuery query, String adjustZeroWidth) {
        String actualAdjustZeroWidth = query.getComponentBounds().getAdjustZeroWidth() + "";
        return adjustZeroWidth.equalsIgnoreCase(actualAdjustZeroWidth);
    }

    /** Method that evaluates the ".adjust.zero.height=..." on-condition state. */
    private boolean matchesAdjustZeroHeight(InstanceQuery query, String adjustZeroHeight) {
        String actualAdjustZeroHeight = query.getComponentBounds().getAdjustZeroHeight() + "";
        return adjustZeroHeight.equalsIgnoreCase(actualAdjustZeroHeight);
    }

    /** Method that evaluates the ".opaque=..." on-condition state. */
    private boolean matchesOpaque(InstanceQuery query, String opaque) {
        String actualOpaque = query.getBaseComponent().isOpaque() + "";
        return opaque.equalsIgnoreCase(actualOpaque);
    }

    /** Method that evaluates the ".enable=..." on-condition state. */
    private boolean matchesEnabled(InstanceQuery query, String enable) {
        String actualEnabled = query.getBaseComponent().isEnabled() + "";
        return enable.equalsIgnoreCase(actualEnabled);
    }

    /** Method that evaluates the ".select=..." on-condition state. */
    private boolean matchesSelected(InstanceQuery query, String select) {
        boolean b = false;
        Object [] args = new Object[0];
        Object o = Toolbox.objectReflection(query, query.getClass(), "isSelected", args);
        if (o instanceof Boolean) {
            b = ((Boolean)o).booleanValue();
        }
        String actualSelected = b + "";
        return select.equalsIgnoreCase(actualSelected);
    }

    /** Method that evaluates the ".text=..." on-condition state. */
    private boolean matchesText(InstanceQuery query, String text) {
        String s = "";
        Object [] args = new Object[0];
        // Any result other than a String counts as empty text, so only an empty condition matches
        // it.
        Object o = Toolbox.objectReflection(query, query.getClass(), "getText", args);
        if (o instanceof String) {
            s = (String)o;
        }
        return text.equalsIgnoreCase(s);
    }

    /** Method that evaluates the ".tooltip=..." on-condition state. */
    private boolean matchesTooltip(InstanceQuery query, String tooltip) {
        String actualTooltip = query.getBaseComponent().getToolTipText();
        if (actualTooltip == null) {
            actualTooltip = "";
        }
        return tooltip.equalsIgnoreCase(actualTooltip);
    }

    /** Method that evaluates the ".image.delay=..." on-condition state. */
    private boolean matchesImageDelay(InstanceQuery query, String delay) {
        String s = "";
        Object [] args = new Object[0];
        Object o = Toolbox.objectReflection(query, query.getClass(), "getDelay", args);
        // Any result other than an Integer counts as empty, so only an empty condition matches.
        // The same applies to the loop, frame and tab index checks below.
        if (o instanceof Integer) {
            s = ((Integer)o).toString();
        }
        return delay.equalsIgnoreCase(s);
    }

    /** Method that evaluates the ".image.loop.delay=..." on-condition state. */
    private boolean matchesLoopDelay(InstanceQuery query, String delay) {
        String s = "";
        Object [] args = new Object[0];
        Object o = Toolbox.objectReflection(query, query.getClass(), "getLoopDelay", args);
        if (o instanceof Integer) {
            s = ((Integer)o).toString();
        }
        return delay.equalsIgnoreCase(s);
    }

    /** Method that evaluates the ".image.loop=..." on-condition state. */
    private boolean matchesLoop(InstanceQuery query, String loop) {
        String s = "";
        Object [] args = new Object[0];
        Object o = Toolbox.objectReflection(query, query.getClass(), "getLoop", args);
        if (o instanceof Integer) {
            s = ((Integer)o).toString();
        }
        return loop.equalsIgnoreCase(s);
    }

    /** Method that evaluates the ".image.frame=..." on-condition state. */
    private boolean matchesAnimationFrame(InstanceQuery query, String frame) {
        String s = "";
        Object [] args = new Object[0];
        Object o = Toolbox.objectReflection(query, query.getClass(), "getAnimationFrame", args);
        if (o instanceof Integer) {
            s = ((Integer)o).toString();
        }
        return frame.equalsIgnoreCase(s);
    }

    /** Method that evaluates the ".tab.index=..." on-condition state. */
    private boolean matchesTabIndex(InstanceQuery query, String tabIndex) {
        String s = "";
        Object [] args = new Object[0];
        Object o = Toolbox.objectReflection(query, query.getClass(), "getSelectedIndex", args);
        if (o instanceof Integer) {
            s = ((Integer)o).toString();
        }
        return tabIndex.equalsIgnoreCase(s);
    }

    /** Method that evaluates the ".property.{property name}=..." on-condition state. */
    private boolean matchesProperty(InstanceQuery query, String property) {
        try {
            String key = "";
            String value = "";
            String currValue = "";
            int index = property.indexOf("=");
            if (index < 0) {
                key = property;
            } else {
                key = property.substring(0,index);
                value = property.substring(index+1);
            }
            if (query == null) {
                currValue = skinAction.getFrame().getSkin().getProperty(key);
            } else {
                currValue = query.getFrameComponent().getProperty(key);
            }
            Skin.LOG.log(Level.INFO, "Property Evaluate (" + key + ") current=" + currValue + " condition=" + value);
            // A property that is absent never matches. One stored with an empty value matches a
            // condition written without '=' or with nothing after it.
            if (currValue == null) {
                return false;
            }
            return value.equalsIgnoreCase(currValue);
        } catch (Exception ex) {
            Skin.LOG.log(Level.SEVERE, "evaluate property", ex);
            return false;
        }
    }

    /** Method that evaluates the ".x=..." on-condition state. */
    private boolean matchesX(InstanceQuery query, String x) {
        // This compares the stored string of the component itself, not pixels and not the
        // enclosing scroll pane that applyX writes to. The comparison ignores case.
        return x.equalsIgnoreCase(query.getComponentBounds().getX());
    }

    /** Method that evaluates the ".y=..." on-condition state. */
    private boolean matchesY(InstanceQuery query, String y) {
        return y.equalsIgnoreCase(query.getComponentBounds().getY());
    }

    /** Method that evaluates the ".width=..." on-condition state. */
    private boolean matchesWidth(InstanceQuery query, String width) {
        return width.equalsIgnoreCase(query.getComponentBounds().getWidth());
    }

    /** Method that evaluates the ".height=..." on-condition state. */
    private boolean matchesHeight(InstanceQuery query, String height) {
        return height.equalsIgnoreCase(query.getComponentBounds().getHeight());
    }
 
    /**
     * This method is single resource for evaluating any of the following on-condition states:
     * <UL>
     * <LI> {name}.enable=[true | false] </LI>
     * <LI> {name}.select=[true | false] </LI>
     * <LI> {name}.visible=[true | false] </LI>
     * <LI> {name}.adjust.zero.width=[true | false] </LI>
     * <LI> {name}.adjust.zero.height=[true | false] </LI>
     * <LI> {name}.opaque=[true | false] </LI>
     * <LI> {name}.text={text} </LI>
     * <LI> {name}.tooltip={text} </LI>
     * <LI> {name}.property.{property name}={property value} </LI>
     * <LI> {name}.image.loop={loop count} </LI>
     * <LI> {name}.image.loop.delay={milliseconds} </LI>
     * <LI> {name}.image.delay={milliseconds} </LI>
     * <LI> {name}.image.frame={frame} </LI>
     * <LI> {name}.x={x location} </LI>
     * <LI> {name}.y={y location} </LI>
     * <LI> {name}.width={width} </LI>
     * <LI> {name}.height={height} </LI>
     * <LI> {name}.tab.index={tab index} </LI>
     * </UL>
     * @param query The base instance component query (should be used if "this" is specified in the tag).
     * @param frame Skin frame.
     * @param tag The on-condition tag to evaluate.
     */
    public boolean evaluateState(InstanceQuery query, SkinFrame frame, String tag) {
        // The target is everything up to the first '}'. The rest, starting with '.', is matched
        // against the keys below. A tag with no '}' evaluates to false.
        int index = tag.indexOf('}');
        if (index < 0) {
            return false;
        }
        String s = tag.substring(0, index+1);
        query = resolveTarget(query, s);
        tag = tag.substring(s.length(), tag.length());
        if (query != null) {
            if (tag.startsWith(visibleKey)) {
                return matchesVisible(query, tag.substring(visibleKey.length()));
            } else if (tag.startsWith(adjustZeroWidthKey)) {
                return matchesAdjustZeroWidth(query, tag.substring(adjustZeroWidthKey.length()));
            } else if (tag.startsWith(adjustZeroHeightKey)) {
                return matchesAdjustZeroHeight(query, tag.substring(adjustZeroHeightKey.length()));
            } else if (tag.startsWith(opaqueKey)) {
                return matchesOpaque(query, tag.substring(opaqueKey.length()));
            } else if (tag.startsWith(enableKey)) {
                return matchesEnabled(query, tag.substring(enableKey.length()));
            } else if (tag.startsWith(selectKey)) {
                return matchesSelected(query, tag.substring(selectKey.length()));
            } else if (tag.startsWith(textKey)) {
                return matchesText(query, tag.substring(textKey.length()));
            } else if (tag.startsWith(tooltipKey)) {
                return matchesTooltip(query, tag.substring(tooltipKey.length()));
            } else if (tag.startsWith(propertyKey)) {
                return matchesProperty(query, tag.substring(propertyKey.length()));
            } else if (tag.startsWith(imageDelayKey)) {
                return matchesImageDelay(query, tag.substring(imageDelayKey.length()));
            } else if (tag.startsWith(imageLoopDelayKey)) {
                return matchesLoopDelay(query, tag.substring(imageLoopDelayKey.length()));
            } else if (tag.startsWith(imageLoopKey)) {
                return matchesLoop(query, tag.substring(imageLoopKey.length()));
            } else if (tag.startsWith(imageFrameKey)) {
                return matchesAnimationFrame(query, tag.substring(imageFrameKey.length()));
            } else if (tag.startsWith(xKey)) {
                return matchesX(query, tag.substring(xKey.length()));
            } else if (tag.startsWith(yKey)) {
                return matchesY(query, tag.substring(yKey.length()));
            } else if (tag.startsWith(widthKey)) {
                return matchesWidth(query, tag.substring(widthKey.length()));
            } else if (tag.startsWith(heightKey)) {
                return matchesHeight(query, tag.substring(heightKey.length()));
            } else if (tag.startsWith(tabIndexKey)) {
                return matchesTabIndex(query, tag.substring(tabIndexKey.length()));
            }
        } else {
            // Without a resolved target, only "{}.property.name=value" is checked, against
            // skin-wide properties; everything else is false.
            if (s.equals("{}")) {
                if (tag.startsWith(propertyKey)) {
                    return matchesProperty(null, tag.substring(propertyKey.length()));
                }
            }
        }
        return false;
    }
}
