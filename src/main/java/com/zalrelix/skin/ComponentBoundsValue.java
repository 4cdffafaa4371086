/*
 * Holds one coordinate expression of a component's bounds and turns it into an integer pixel
 * value. computeValue stores the skin frame, the bounds and the query in fields, then hands the
 * expression to ExpressionEvaluator, which calls evaluate back for each token. evaluate and
 * resolveTagAttribute read those fields, so they only work during a computeValue call. While
 * dependency tracking is on, the pass records whether the expression names its own component or
 * others and sets state to match. The resolved flag reports whether every referenced coordinate
 * was itself resolved at that time.
 */
package com.zalrelix.skin;

import com.zalrelix.utility.ExpressionEvaluator;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * ComponentBoundsValue holds one coordinate expression of a component's bounds and evaluates it.
 * It stores the original expression and tracks whether the coordinate refers to its own component or to others.
 * 
 */
public final class ComponentBoundsValue implements ExpressionEvaluator.EvaluateToken
{
	
	/**
	 * When an owner name starts with this prefix and the owner is missing, a
	 * ForwardReferenceException is thrown instead of EvaluateException, and computeValue swallows
	 * it without printing.
	 */
	private static final String FORWARD_PREFIX = "forward:";
	/**
	 * Of these states only STATE_STATIC changes behaviour here: once set, computeValue returns
	 * cachedValue without evaluating again.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_STATIC = 1;
	private static final int STATE_SELF_REFERENCING = 2;
	private static final int STATE_PARENT_REFERENCING = 3;

	/**
	 * Defaults to "0", so an unset coordinate evaluates to zero.
	 */
	private String expression = "0";
	/**
	 * Both reference flags are only set while trackDependencies is true, and computeValue clears
	 * them before each tracked pass.
	 */
	private boolean referencesThis = false;
	private boolean referencesOther = false;
	private int state = ComponentBoundsValue.STATE_NONE;
	/**
	 * Holds the last evaluated result after truncation to int; it is reused unchanged while state
	 * is static.
	 */
	private int cachedValue = 0;
	/**
	 * The skin frame, the bounds and the two queries are set by computeValue and read by the
	 * evaluate callbacks.
	 */
	private SkinFrame skinFrame = null;
	private Rectangle bounds = null;
	private InstanceQuery ownQuery = null;
	private InstanceQuery sourceQuery = null;
	/**
	 * Set by resolveTagAttribute when a referenced coordinate holder is not yet resolved; cleared
	 * at the start of each evaluating computeValue.
	 */
	private boolean pending = false;
	/**
	 * True only when computeValue was called with thisRef false.
	 */
	private boolean trackDependencies = false;
	private boolean resolved = false;

	/* accessor to expression */
	protected String getExpression()
	{
		return this.expression;
	}

	/* mutator for expression */
	protected void setExpression(String expression)
	{
		// Resetting state to STATE_NONE makes the next computeValue evaluate again, even if the
		// old expression had become static.
		this.expression = expression.trim();
		this.state = ComponentBoundsValue.STATE_NONE;
		this.referencesThis = false;
		this.referencesOther = false;
		this.resolved = false;
		this.cachedValue = 0;
	}

	/* returns true if this expression references this component */
	protected boolean isReferencingThis()
	{
		return referencesThis;
	}

	/* returns true if this expression references other components */
	protected boolean isReferencingOther()
	{
		return referencesOther;
	}

	/* returns true if the last evaluation did not depend on pending attributes */
	protected boolean isResolved()
	{
		return resolved;
	}

	/* create a copy object of this coordinate */
	protected ComponentBoundsValue copy()
	{
		// Only the expression is carried over, so the copy starts with STATE_NONE, cleared flags
		// and a zero cache, and it evaluates on its first computeValue.
		ComponentBoundsValue value = new ComponentBoundsValue();
		value.expression = expression;
		return value;
	}// end of copy()

	/*
	 * getOriginOffset returns the origin of the component specified by the
	 * InstanceQuery object relative to the skin content pane, plus an offset
	 * @param other The other component that is referenced by the tag
	 * @param offset The offset added to the origin coordinate
	 * @param horizontal A flag indicating which dimension the offset is for, true
	 * if X axis, false if Y axis
	 * @return the horizontal or vertical position in pixels.
	 */
	private double getOriginOffset(InstanceQuery other, int offset, boolean horizontal)
	{
		// position of the referenced component relative to the skin content pane
		Point vLoc = SwingUtilities.convertPoint(other.getBaseComponent(), 0, 0, skinFrame.getSkinContentPane());
		// Example: a referenced component at (10,20) in the content pane with offset 30 on the X
		// axis gives 40.
		return (horizontal ? (vLoc.x + offset) : (vLoc.y + offset));
	}

	/* check to see if coordinate references a tag and get the attribute */
	private double resolveTagAttribute(InstanceQuery source, String token) throws ExpressionEvaluator.EvaluateException, ForwardReferenceException
	{
		// Expected token form is tag{owner}.attr, for example tag{forward:panel}.x2; the first "{"
		// and the first "}" are used.
		int openBrace = token.indexOf("{");
		int closeBrace = token.indexOf("}");
		if ((openBrace >= 0) && (closeBrace >= 0))
		{
			String owner = token.substring(openBrace + 1, closeBrace);
			boolean forward = owner.startsWith(FORWARD_PREFIX);
			if (forward == true)
			{
				owner = owner.substring(FORWARD_PREFIX.length());
			}
			if (owner.length() < 1)
			{
				throw new ExpressionEvaluator.EvaluateException("Attribute syntax error: " + token);
			}
			// Requires at least one character after "}.", so "tag{a}." is rejected.
			if (token.length() < (closeBrace + 3))
			{
				throw new ExpressionEvaluator.EvaluateException("Attribute syntax error: " + token);
			}
			if (token.charAt(closeBrace + 1) != '.')
			{
				throw new ExpressionEvaluator.EvaluateException("Attribute syntax error: " + token);
			}
			String attr = token.substring(closeBrace + 2);
			boolean thisRef = false;
			InstanceQuery other = null;
			// "this" maps to the source query; if source is null, other stays null and the
			// owner-not-found exception follows.
			if (owner.equals("this") == true)
			{
				if (trackDependencies == true)
				{
					referencesThis = true;
				}
				thisRef = true;
				other = source;
			}
			else
			{
				// When no tagged component is found, the source still matches if its own frame
				// component carries the same tag.
				other = skinFrame.getSkinContentPane().findTaggedComponent(owner);
				if ((other == null) && (source != null) && (source.getFrameComponent().getTag() != null) && (source.getFrameComponent().getTag().equals(owner) == true))
				{
					if (trackDependencies == true)
					{
						referencesThis = true;
					}
					other = source;
				}
				// A resolved owner is sorted as a self reference when it is the source, and as a
				// reference to another component otherwise.
				if ((trackDependencies == true) && (other != null))
				{
					if (other == source)
					{
						referencesThis = true;
					}
					else
					{
						referencesOther = true;
					}
				}
			}
			if (other == null)
			{
				if (forward == true)
				{
					throw new ForwardReferenceException("Attribute owner not found: " + owner);
				}
				else
				{
					throw new ExpressionEvaluator.EvaluateException("Attribute owner not found: " + owner);
				}
			}
			Border border = other.getBaseComponent().getBorder();
			Rectangle component_bounds = null;
			// A "this" reference reads the bounds passed to computeValue (an empty rectangle if
			// null); any other owner, even the source found by tag, reads its live component
			// bounds.
			if (thisRef == true)
			{
				component_bounds = bounds;
			}
			else
			{
				component_bounds = other.getBaseComponent().getBounds();

				// If this component sits in a scroll pane's viewport, use the bounds of
				// the scroll pane itself.
				if (other.getBaseComponent().getParent() instanceof javax.swing.JViewport)
				{
					// For a component inside a JViewport, the bounds of the viewport's parent are
					// used instead.
					component_bounds = other.getBaseComponent().getParent().getParent().getBounds();
				}
			}
			// Each geometric attribute marks pending when a coordinate it relies on is unresolved,
			// yet it still returns the current value so evaluation can go on.
			if (attr.equals("width"))
			{
				if (other.getComponentBounds().widthValueHolder().isResolved() == false)
				{
					pending = true;
				}
				return component_bounds.width;
			}
			if (attr.equals("height"))
			{
				if (other.getComponentBounds().heightValueHolder().isResolved() == false)
				{
					pending = true;
				}
				return component_bounds.height;
			}
			if (attr.equals("x"))
			{
				if (other.getComponentBounds().xValueHolder().isResolved() == false)
				{
					pending = true;
				}
				return component_bounds.x;
			}
			if (attr.equals("y"))
			{
				if (other.getComponentBounds().yValueHolder().isResolved() == false)
				{
					pending = true;
				}
				return component_bounds.y;
			}
			if (attr.equals("x2"))
			{
				if ((other.getComponentBounds().xValueHolder().isResolved() == false) || (other.getComponentBounds().widthValueHolder().isResolved() == false))
				{
					pending = true;
				}
				// Right edge: x 10 and width 50 give 60.
				return component_bounds.x + component_bounds.width;
			}
			if (attr.equals("y2"))
			{
				if ((other.getComponentBounds().yValueHolder().isResolved() == false) || (other.getComponentBounds().heightValueHolder().isResolved() == false))
				{
					pending = true;
				}
				return component_bounds.y + component_bounds.height;
			}
			if (attr.equals("ax"))
			{
				if (other.getComponentBounds().xValueHolder().isResolved() == false)
				{
					pending = true;
				}
				// The ax and ay forms give the origin relative to the skin content pane rather
				// than to the parent; ax2 with origin 15 and width 40 gives 55.
				return getOriginOffset(other, 0, true);
			}
			if (attr.equals("ay"))
			{
				if (other.getComponentBounds().yValueHolder().isResolved() == false)
				{
					pending = true;
				}
				return getOriginOffset(other, 0, false);
			}
			if (attr.equals("ax2"))
			{
				if ((other.getComponentBounds().xValueHolder().isResolved() == false) || (other.getComponentBounds().widthValueHolder().isResolved() == false))
				{
					pending = true;
				}
				return getOriginOffset(other, component_bounds.width, true);
			}
			if (attr.equals("ay2"))
			{
				if ((other.getComponentBounds().yValueHolder().isResolved() == false) || (other.getComponentBounds().heightValueHolder().isResolved() == false))
				{
					pending = true;
				}
				return getOriginOffset(other, component_bounds.height, false);
			}
			else if (attr.equalsIgnoreCase("border.left"))
			{
				if (border != null)
				{
					// Border attributes never mark pending and give 0 when the owner has no
					// border; border.width with left 2 and right 3 gives 5.
					return border.getBorderInsets(other.getBaseComponent()).left;
				}
				else
				{
					return 0;
				}
			}
			else if (attr.equalsIgnoreCase("border.right"))
			{
				if (border != null)
				{
					return border.getBorderInsets(other.getBaseComponent()).right;
				}
				else
				{
					return 0;
				}
			}
			else if (attr.equalsIgnoreCase("border.top"))
			{
				if (border != null)
				{
					return border.getBorderInsets(other.getBaseComponent()).top;
				}
				else
				{
					return 0;
				}
			}
			else if (attr.equalsIgnoreCase("border.bottom"))
			{
				if (border != null)
				{
					return border.getBorderInsets(other.getBaseComponent()).bottom;
				}
				else
				{
					return 0;
				}
			}
			else if (attr.equalsIgnoreCase("border.width"))
			{
				if (border != null)
				{
					return border.getBorderInsets(other.getBaseComponent()).left + border.getBorderInsets(other.getBaseComponent()).right;
				}
				else
				{
					return 0;
				}
			}
			else if (attr.equalsIgnoreCase("border.height"))
			{
				if (border != null)
				{
					return border.getBorderInsets(other.getBaseComponent()).top + border.getBorderInsets(other.getBaseComponent()).bottom;
				}
				else
				{
					return 0;
				}
			}
			else
			{
				// Unknown attribute names throw, and computeValue catches and prints the error.
				throw new ExpressionEvaluator.EvaluateException("Attribute not found: " + attr);
			}
		}
		else
		{
			throw new ExpressionEvaluator.EvaluateException("Attribute syntax error: " + token);
		}
	}

	/* resolves a single token of the expression */
	public double evaluate(String token) throws ExpressionEvaluator.EvaluateException
	{
		// Tokens that start with a digit or "." are parsed as numbers, so "12" gives 12.0; the
		// token must not be empty, because charAt(0) is read first.
		if ((token.charAt(0) >= '0') && (token.charAt(0) <= '9') || (token.charAt(0) == '.'))
		{
			return Double.valueOf(token);
		}

		// computeValue sets at most one of ownQuery and sourceQuery, so this picks the query for
		// the current pass.
		InstanceQuery source = (ownQuery != null ? ownQuery : sourceQuery);
		Border border = null;
		JComponent base_comp = null;

		if (source != null)
		{
			JComponent c = source.getBaseComponent();
			if (c != null)
			{
				if (c.getParent() != null)
				{
					// The parent of the source's base component is cast to JComponent and acts as
					// the reference for the parent.* tokens and the bridge.
					base_comp = (JComponent) c.getParent();
					border = ((JComponent) c.getParent()).getBorder();
				}
			}
		}

		if (skinFrame != null && skinFrame.getSkin() != null)
		{
			// The skin bridge sees every non-numeric token first, tag tokens included; a non-null
			// answer wins and counts as a reference to other components.
			Double dVal = skinFrame.getSkin().getBridge().evaluateExpressionToken(token, base_comp, border);
			if (dVal != null)
			{
				if (trackDependencies == true)
				{
					referencesOther = true;
				}

				return dVal.doubleValue();
			}
		}

		if (token.equalsIgnoreCase("parent.width"))
		{
			if (trackDependencies == true)
			{
				referencesOther = true;
			}
			if (base_comp != null)
			{
				return base_comp.getBounds().width;
			}
			else
			{
				// With no parent component, parent.width falls back to the window width.
				return skinFrame.getWindow().getSize().width;
			}
		}
		else if (token.equalsIgnoreCase("parent.height"))
		{
			if (trackDependencies == true)
			{
				referencesOther = true;
			}

			if (base_comp != null)
			{
				return base_comp.getBounds().height;
			}
			else
			{
				return skinFrame.getWindow().getSize().height;
			}
		}
		else if (token.equalsIgnoreCase("window.width"))
		{
			if (trackDependencies == true)
			{
				referencesOther = true;
			}
			return skinFrame.getWindow().getSize().width;
		}
		else if (token.equalsIgnoreCase("window.height"))
		{
			if (trackDependencies == true)
			{
				referencesOther = true;
			}

			return skinFrame.getWindow().getSize().height;
		}
		else if (token.equalsIgnoreCase("client.width"))
		{
			if (trackDependencies == true)
			{
				referencesOther = true;
			}
			// client.* sizes come from the title container, while content.* sizes come from the
			// content container.
			return skinFrame.getSkinContentPane().getTitleContainer().getSize().width;
		}
		else if (token.equalsIgnoreCase("client.height"))
		{
			if (trackDependencies == true)
			{
				referencesOther = true;
			}

			return skinFrame.getSkinContentPane().getTitleContainer().getSize().height;
		}
		else if (token.equalsIgnoreCase("content.width"))
		{
			if (trackDependencies == true)
			{
				referencesOther = true;
			}
			return skinFrame.getSkinContentPane().getContentContainer().getSize().width;
		}
		else if (token.equalsIgnoreCase("content.height"))
		{
			if (trackDependencies == true)
			{
				referencesOther = true;
			}

			return skinFrame.getSkinContentPane().getContentContainer().getSize().height;
		}
		else if (token.equalsIgnoreCase("parent.border.left"))
		{
			if (trackDependencies == true)
			{
				referencesOther = true;
			}
			if (border != null)
			{
				return border.getBorderInsets(base_comp).left;
			}
			else
			{
				return 0;
			}
		}
		else if (token.equalsIgnoreCase("parent.border.right"))
		{
			if (trackDependencies == true)
			{
				referencesOther = true;
			}
			if (border != null)
			{
				return border.getBorderInsets(base_comp).right;
			}
			else
			{
				return 0;
			}
		}
		else if (token.equalsIgnoreCase("parent.border.top"))
		{
			if (trackDependencies == true)
			{
				referencesOther = true;
			}
			if (border != null)
			{
				return border.getBorderInsets(base_comp).top;
			}
			else
			{
				return 0;
			}
		}
		else if (token.equalsIgnoreCase("parent.border.bottom"))
		{
			if (trackDependencies == true)
			{
				referencesOther = true;
			}
			if (border != null)
			{
				return border.getBorderInsets(base_comp).bottom;
			}
			else
			{
				return 0;
			}
		}
		else if (token.equalsIgnoreCase("parent.border.width"))
		{
			if (trackDependencies == true)
			{
				referencesOther = true;
			}
			if (border != null)
			{
				return border.getBorderInsets(base_comp).left + border.getBorderInsets(base_comp).right;
			}
			else
			{
				return 0;
			}
		}
		else if (token.equalsIgnoreCase("parent.border.height"))
		{
			if (trackDependencies == true)
			{
				referencesOther = true;
			}
			if (border != null)
			{
				return border.getBorderInsets(base_comp).top + border.getBorderInsets(base_comp).bottom;
			}
			else
			{
				return 0;
			}
		}
		else if (token.equalsIgnoreCase("frame.inset.width"))
		{
			if (trackDependencies == true)
			{
				referencesOther = true;
			}
			// frame.inset.* sizes come from the base size of the skin content pane.
			return skinFrame.getSkinContentPane().getBaseSize().width;
		}
		else if (token.equalsIgnoreCase("frame.inset.height"))
		{
			if (trackDependencies == true)
			{
				referencesOther = true;
			}
			return skinFrame.getSkinContentPane().getBaseSize().height;
		}
		else if (token.startsWith("tag{"))
		{
			// Unlike the names above, this prefix is case-sensitive, so "TAG{" is not recognized.
			return resolveTagAttribute(source, token);
		}
		else
		{
			// Any other name throws EvaluateException, and computeValue prints it and returns 0.
			throw new ExpressionEvaluator.EvaluateException("Unrecognized token: " + token);
		}
	}// end of evaluate(String)

	/* compute updated value */
	protected int computeValue(InstanceQuery source, SkinFrame skinFrame, Rectangle bounds, boolean thisRef)
	{
		int result = 0;
		try
		{
			// A static expression skips all field updates and returns cachedValue at once.
			if (state != ComponentBoundsValue.STATE_STATIC)
			{
				// With thisRef true, tracking is off, so the reference flags and state keep their
				// earlier values.
				this.trackDependencies = (thisRef == false);
				if (trackDependencies == true)
				{
					// Clearing both flags first means they describe only the current expression.
					referencesOther = false;
					referencesThis = false;
				}
				// set pending to false first in case it is still true
				pending = false;
				this.skinFrame = skinFrame;
				// ownQuery is used for self-relative evaluation and sourceQuery for tracked
				// evaluation; evaluate takes whichever is non-null.
				ownQuery = (thisRef == true) ? source : null;
				sourceQuery = (thisRef == false) ? source : null;
				if (bounds == null)
				{
					// A null bounds becomes an empty rectangle, so a "this" reference reads zeros
					// instead of failing.
					this.bounds = new Rectangle(0, 0, 0, 0);
				}
				else
				{
					this.bounds = bounds;
				}
				// do the evaluation
				cachedValue = (int) ExpressionEvaluator.evaluate(expression, this);

				// A reference to other components outranks a self reference: "parent.width -
				// tag{this}.width" becomes STATE_PARENT_REFERENCING, while "5+3" becomes static
				// and later calls return 8 without evaluating.
				if (trackDependencies == true)
				{
					if (referencesOther == true)
					{
						state = ComponentBoundsValue.STATE_PARENT_REFERENCING;
					}
					else if (referencesThis == true)
					{
						state = ComponentBoundsValue.STATE_SELF_REFERENCING;
					}
					else
					{
						state = ComponentBoundsValue.STATE_STATIC;
					}
				}
				// If pending is true at this point, that means that our parser encountered
				// some construct that need for the component to be created first. Perhaps
				// a tag attribute
				resolved = (pending == false);
			}
			// The double result was truncated toward zero when cached, so 12.9 gives 12 and -2.5
			// gives -2.
			result = cachedValue;
		}
		catch (ForwardReferenceException forward)
		{
			// just leave with default value
		}
		catch (Exception exception)
		{
			// If evaluation throws, result stays 0 even when an older cachedValue exists, and
			// state and resolved keep their old values while the reference flags and pending may
			// already be cleared.
			exception.printStackTrace();
			// just leave with default value
		}
		return result;
	}

}
