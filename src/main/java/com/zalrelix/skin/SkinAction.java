package com.zalrelix.skin;

import com.zalrelix.sax.Utility;

import java.awt.event.MouseEvent;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * Interprets skin action strings. Groups are separated by ';' and tokens by ':', and the first
 * token of a group chooses the handler.
 */
public class SkinAction {

    public final static String ID_SYSTEM = "system";
    public final static String ID_WINDOW = "window";
    public final static String ID_APPLICATION = "application";
    public final static String ID_INSTANCE = "instance";
    public final static String ID_COMPONENT = "component";
    public final static String ID_CONDITION = "if";
    public final static String ID_STATE = "state";
    public final static String ID_ELSE = "else";
    public final static String ID_CHAIN = "+";

    private final static String propertyValueTag = "property.value";
    private final static String stateValueTag = "state.value";

    private SkinFrame frame = null;
    private MouseEvent mouseEvent = null;

    private SkinComponentAction componentAction = new SkinComponentAction(this);
    private SkinWindowAction windowAction = new SkinWindowAction(this);
    private SkinSystemAction systemAction = new SkinSystemAction(this);

    public SkinAction(SkinFrame frame) {
        this.frame = frame;
    }

    protected SkinFrame getFrame() {
        return this.frame;
    }

    protected void setMouseEvent(MouseEvent mouseEvent) {
        this.mouseEvent = mouseEvent;
    }

    protected MouseEvent getMouseEvent() {
        return this.mouseEvent;
    }

    /**
     * Only the "state." and "component." prefixes are evaluated. Any other condition is false.
     */
    private boolean evaluateCondition(InstanceQuery source, String condition) {
        boolean result = false;

        if (condition.startsWith(ID_STATE + "."))
            result = frame.getSkin().getBridge().evaluateState(frame, condition.substring(ID_STATE.length() + 1));

        else if (condition.startsWith(ID_COMPONENT + "."))
            result = componentAction.evaluateState(source, frame, condition.substring(ID_COMPONENT.length() + 1));

        return result;
    }

    /**
     * Here actions[0] is "if" and actions[1] is the condition. When the condition is true,
     * everything after it is passed on, and executeActions cuts it at the first else. When it is
     * false, the scan finds the else that belongs to this if. Each nested if adds 1 and each else
     * at a nonzero count takes 1 away. For example, "if:c1:if:c2:a:else:b:else:d" with c1 false
     * runs only "d". A lone "if" does nothing.
     */
    private void executeElse(InstanceQuery c, String actions[], int tokens, boolean componentActionsOnly) {
        try {
            // Handle If, Else Statements
            //
            if (tokens > 1) {
                if (evaluateCondition(c, actions[1])) {
                    String op[] = new String[tokens - 2];
                    for (int i = 2; i < tokens; i++)
                        op[i - 2] = actions[i];
                    executeActions(c, op, tokens - 2, componentActionsOnly);
                } else {
                    int nestedCount = 0;
                    // Search for terminal else
                    for (int i = 2; i < tokens; i++) {
                        if (actions[i].equals(ID_ELSE)) {
                            //
                            // Found an else
                             // Only act on this if count is 0.
                            if (nestedCount == 0) {
                                String op[] = new String[tokens - (i + 1)];
                                for (int k = i + 1; k < tokens; k++)
                                    op[k - (i + 1)] = actions[k];
                                executeActions(c, op, tokens - (i + 1), componentActionsOnly);
                                break;
                            } else
                                nestedCount--;
                        } else if (actions[i].equals(ID_CONDITION))
                            nestedCount++;   // Count nested conditions
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Process action chains (+).
    //
    private boolean executeChain(InstanceQuery c, String actions[], int tokens, boolean componentActionsOnly) {
        // Splits at the first "+" token, runs the left side, then runs the right side, which
        // handles any further "+". It returns true so the caller does not also dispatch the whole
        // list. Since ':' separates tokens, "+" must be its own token, as in "a:x:+:b:y".
        boolean executed = false;
        int chainIndex = -1;

        // An empty list counts as handled, so nothing is dispatched for it.
        if (tokens == 0)
            return true;
        for (int i = 0; i < tokens; i++) {
            if (actions[i].equals(ID_CHAIN)) {
                chainIndex = i;
                break;
            }
        }

        if (chainIndex >= 0) {
            executed = true;

            // Execute first operation set.

            String op1[] = new String[chainIndex];
            for (int i = 0; i < chainIndex; i++)
                op1[i] = actions[i];
            executeActions(c, op1, op1.length, componentActionsOnly);

            // Execute other operations, we still may have chain in the next
            // group (i.e a + b c).
            //
            String op2[] = new String[tokens - chainIndex - 1];
            for (int i = chainIndex + 1; i < tokens; i++)
                op2[i - (chainIndex + 1)] = actions[i];
            executeActions(c, op2, op2.length, componentActionsOnly);
        }
        return executed;
    }

    private void executeActions(InstanceQuery source, String actions[], int tokens, boolean componentActionsOnly) {
        // componentActionsOnly blocks system, window, application and instance actions, but never
        // component actions.
        try {

            // List tokens for debugging purposes only
            if (tokens > 0) {

                if (frame.getSkin() != null) {
                    StringBuffer actionChain = new StringBuffer();
                    actionChain.append("Action Chain ");

                    for (int i = 0; i < tokens; i++)
                        actionChain.append("[" + actions[i] + "]");
                    Skin.LOG.log(Level.INFO, actionChain.toString());
                }

                // Handle if conditions
                //
                if (actions[0].equals(ID_CONDITION)) {
                    executeElse(source, actions, tokens, componentActionsOnly);
                } else {
                    // When test for else,.. If condition is true and false must resolve before else is ever called.
                    //
                    for (int i = 0; i < tokens; i++) {
                        if (actions[i].equals(ID_ELSE)) {
                            tokens = i;
                            break;
                        }
                    }

                    // Process action chains (+).
                    //
                    if (executeChain(source, actions, tokens, componentActionsOnly))
                        return;

                    // Handle system commands
                    //
                    if (actions[0].equals(ID_SYSTEM) && !componentActionsOnly) {
                        systemAction.handleSystemCommand(source, actions, tokens);
                    }

                    // Handle Main Frame Window Actions
                    //
                    else if (actions[0].equals(ID_WINDOW) && !componentActionsOnly) {
                        windowAction.handleWindowCommand(source, actions, tokens);
                    }

                    // Handle Component Actions
                    //
                    else if (actions[0].equals(ID_COMPONENT))
                        componentAction.applyComponentAction(source, actions, tokens);

                    // Handle Application Actions
                    else if (actions[0].equals(ID_APPLICATION) && !componentActionsOnly) {
                        // Application actions go to the parent callback first, then to each child
                        // callback in order.
                        if (frame.getSkinContentPane().parent != null)
                            frame.getSkinContentPane().parent.parseAction(source, actions, tokens);
                        ApplicationCallback children[] = frame.getSkinContentPane().getChildCallbacks();
                        for (int i = 0; i < children.length; i++)
                            children[i].parseAction(source, actions, tokens);
                    }

                    // Handle Instance actions
                    else if (actions[0].equals(ID_INSTANCE) && !componentActionsOnly) {
                        // Instance actions go only to the callback that owns the source. If none
                        // is found, the action is ignored.
                        ApplicationCallback cb = frame.getSkinContentPane().findInstanceCallback(source);
                        if (cb != null)
                            cb.parseAction(source, actions, tokens);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //
    // Retrieve the state property for the component referenced sourceID.
    private String resolvePropertyReference(InstanceQuery query, String sourceIDToken) {
        // The token must start with '{'. The property name begins two characters after '}', which
        // assumes exactly one space: "{this} text" gives "this" and "text". "{}" reads skin
        // runtime properties. An unknown id gives "". A token with nothing after '}' makes
        // substring throw, which also gives "".
        try {
            String propertyValue = "";
            int sourceIDStart = sourceIDToken.indexOf("{");
            int sourceIDEnd = sourceIDToken.indexOf("}");

            // Note: must start with { to resolve, this must be at the front of the resource property
            // to avoid possible collision with other state variables.
            // "{sourceID} propertyName"
            //
            if (sourceIDStart == 0 && sourceIDEnd > sourceIDStart) {
                String sourceID = sourceIDToken.substring(sourceIDStart + 1, sourceIDEnd);
                String propertyName = sourceIDToken.substring(sourceIDEnd + 2);
                InstanceQuery lookupComponent = null;

                // {this} propertyName
                //
                if (sourceID.equals("this"))
                    lookupComponent = query;
                else
                    lookupComponent = frame.getSkinContentPane().findTaggedComponent(sourceID);

                if (lookupComponent != null)
                    propertyValue = lookupComponent.getFrameComponent().getProperty(propertyName);
                else if (sourceID.equals(""))
                {
                   // no sourceID, do runtime attributes
                   propertyValue = frame.getSkin().getProperty(propertyName);
                }
            }
            return propertyValue;
        } catch (Exception e) {
            return "";
        }
    }


    // Replace property value expressions with the value of the property.
    //
    // format: property.value {id} xxxxxxxxx : ( more variables )
    //
    private String expandPropertyValues(InstanceQuery sourceComponent, String skinAction) {
        // The expression ends at the first ':' or ';' after the tag, or at the end of the string.
        // For "x:property.value {this} text;y", the body is "property.value {this} text" and the
        // tail is ";y". The call recurses on the whole result, so substituted text is scanned
        // again.
        String finalString;
        int sepValueIndex = skinAction.indexOf(propertyValueTag);
        if (sepValueIndex < 0)
            return skinAction;
        else {
            int valueEndIndex = skinAction.indexOf(":", sepValueIndex);

            // If : not found.. check for end of line.
            if (valueEndIndex < 0)
                valueEndIndex = skinAction.length();

            // If ; exists before the end, use that instead.
            //
            int endIndex = skinAction.indexOf(";", sepValueIndex);
            if (endIndex >= 0 && endIndex < valueEndIndex)
                valueEndIndex = endIndex;

            String head = skinAction.substring(0, sepValueIndex);
            String tail = skinAction.substring(valueEndIndex, skinAction.length());
            String body = skinAction.substring(sepValueIndex, valueEndIndex);
            String sourceIDToken = body.substring(propertyValueTag.length());

            sourceIDToken = Utility.trimWhiteSpace(sourceIDToken);
            // We found the first property request expand, this may not resolve to a token with found state values.

            finalString = resolvePropertyReference(sourceComponent, sourceIDToken);
            finalString = head + finalString + tail;
            // Check for more replacements.
            //  If the replacement still contains the property value tag, we will continue.
            return expandPropertyValues(sourceComponent, finalString);
        }
    }

    // Replace state value expressions with the value of the state.
    //
    // format: state.value id: xxxxxxxxx ( more variables )
    //
    private String expandStateValues(InstanceQuery sourceComponent, String skinAction) {
        // One character after the tag is skipped, so "state.value id" queries "id". The tag must
        // be followed by at least one character, otherwise substring throws and nothing here
        // catches it.
        String finalString;
        int sepValueIndex = skinAction.indexOf(stateValueTag);
        if (sepValueIndex < 0)
            return skinAction;
        else {
            int valueEndIndex = skinAction.indexOf(":", sepValueIndex);

            // if : not found.. check for end of line.
            if (valueEndIndex < 0)
                valueEndIndex = skinAction.length();

            // if ; exists before the end, use that instead.
            //
            int endIndex = skinAction.indexOf(";", sepValueIndex);
            if (endIndex >= 0 && endIndex < valueEndIndex)
                valueEndIndex = endIndex;

            String head = skinAction.substring(0, sepValueIndex);
            String tail = skinAction.substring(valueEndIndex, skinAction.length());
            String body = skinAction.substring(sepValueIndex, valueEndIndex);

            String queryToken = frame.getSkin().queryStateValue(frame, body.substring(stateValueTag.length() + 1));

            finalString = head + queryToken + tail;
            // Check for more replacements.
            //  Possible recursive call if replacement still contains a state value query.
            return expandStateValues(sourceComponent, finalString);
        }
    }

    //
    // Parse a skin action string.
    //
    public void parseAction(InstanceQuery sourceComponent, String skinAction, boolean componentActionsOnly) {
        StringTokenizer tokenizer;
        int currentActionToken = 0;
        Skin.validateThread();

        // Properties are expanded before state values, so a property value may contain a
        // state.value expression, but not the other way round.
        skinAction = expandStateValues(sourceComponent, expandPropertyValues(sourceComponent, skinAction));

        // Tokenize action group. Action group is broken into a list of
        // actions with :;
        //
        tokenizer = new StringTokenizer(skinAction, ":;", true);
        String actions[] = new String[tokenizer.countTokens()];

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().trim();
            if (token.equals(";")) {
                executeActions(sourceComponent, actions, currentActionToken, componentActionsOnly);
                currentActionToken = 0;
            } else if (!token.equals(":"))
                actions[currentActionToken++] = token;
        }

        // Execute remaining actions, if there no terminal ;
        executeActions(sourceComponent, actions, currentActionToken, componentActionsOnly);
    }

}
