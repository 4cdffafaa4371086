package com.zalrelix.skin;

import java.awt.Rectangle;

/**
 * ComponentBounds defines the contents of a "Bounds" section in a skin file.
 * <br>
 * <b>X				Y				Width				Height</b><br>
 * % ref s=nnnn %	% ref s=nnnn %	% ref s=nnnn %		% ref s=nnnn %<br>
 * % ref o=ssss %	% ref o=ssss %	% ref o=ssss %		% ref o=ssss %<br>
 * % ref l=pppp %	% ref l=pppp %	% ref l=pppp %		% ref l=pppp %<br>
 * % ref d=dddd %	% ref d=dddd %	% ref d=dddd %		% ref d=dddd %<br>
 * ((% ref % / x %) + y)	etc.
 *
 * This class represents the data contained within a "Bounds" section in a skin file.  This includes
 * the expression made of various clauses that are evaluated when all elements of the expression are
 * resolved.
 */
public final class ComponentBounds {

	/**
	 * Each holder keeps one expression from the Bounds section. All four must resolve before
	 * isValid reports true.
	 */
	private ComponentBoundsValue xValue = new ComponentBoundsValue();
	private ComponentBoundsValue yValue = new ComponentBoundsValue();
	private ComponentBoundsValue widthValue = new ComponentBoundsValue();
	private ComponentBoundsValue heightValue = new ComponentBoundsValue();
	/**
	 * Both default to true. When set, applyBounds keeps the previous width or height on a zero
	 * result.
	 */
	private boolean adjustZeroWidth = true;
	private boolean adjustZeroHeight = true;
	
	@Override
	public String toString()
	{
		// Gives the raw expressions as x,y,width,height, not computed numbers.
		return
		getX() + "," + getY() + "," +
		getWidth() + "," + getHeight();
	}
	
	/**
	 * The holders are returned live, so callers resolve or change them in place.
	 */
	protected ComponentBoundsValue xValueHolder() { return xValue; }
	protected ComponentBoundsValue yValueHolder() { return yValue; }
	protected ComponentBoundsValue widthValueHolder() { return widthValue; }
	protected ComponentBoundsValue heightValueHolder() { return heightValue; }


	/**
	 * @return	True is a width of zero as computed by a clause should be adjusted by each
	 * skin object to a width that is appropriate for that object.
	 */
	public boolean getAdjustZeroWidth() { return adjustZeroWidth; }

	/**
	 * Establishes a new adjust zero width value for the clause.
	 * @param	adjustZeroWidth	True if the width of zero computed by a clause should
	 * be adjust by each skin object to a width that makes sense for that object.
	 */
	public void setAdjustZeroWidth(boolean adjustZeroWidth) { this.adjustZeroWidth = adjustZeroWidth; }

	/**
	 * @return	True is a height of zero as computed by a clause should be adjusted by each
	 * skin object to a height that is appropriate for that object.
	 */
	public boolean getAdjustZeroHeight() { return adjustZeroHeight; }
	
	/**
	 * Establishes a new adjust zero height value for the clause.
	 * @param	adjustZeroHeight	True if the height of zero computed by a clause should
	 * be adjust by each skin object to a height that makes sense for that object.
	 */
	public void setAdjustZeroHeight(boolean adjustZeroHeight) { this.adjustZeroHeight = adjustZeroHeight; }

	/**
	 * Return the bounds expression described by this bounds clause.
	 * <br>
	 * Return the components holding the left edge, top edge, width, height as described by this
	 * bounds clause.  This expression may contain a variety of references and operators.
	 * @return	The bounds expression described by this clause.
	 */
	public String getX() { return xValue.getExpression(); }

	/**
	 * Establishes a new expression to determine the left edge of the bounds of the
	 * component controlled by this bounds clause.
	 * @param	expression	The new expression to determine the left edge of the bounds.
	 */
	public void setX(String expression) { xValue.setExpression(expression); }

	/**
	 * Return the bounds expression described by this bounds clause.
	 * <br>
	 * Return the components holding the left edge, top edge, width, height as described by this
	 * bounds clause.  This expression may contain a variety of references and operators.
	 * @return	The bounds expression described by this clause.
	 */
	public String getY() { return yValue.getExpression(); }

	/**
	 * Establishes a new expression to determine the top edge of the bounds of the
	 * component controlled by this bounds clause.
	 * @param	expression	The new expression to determine the top edge of the bounds.
	 */
	public void setY(String expression) { yValue.setExpression(expression); }

	/**
	 * Return the bounds expression described by this bounds clause.
	 * <br>
	 * Return the components holding the left edge, top edge, width, height as described by this
	 * bounds clause.  This expression may contain a variety of references and operators.
	 * @return	The bounds expression described by this clause.
	 */
	public String getWidth() { return widthValue.getExpression(); }

	/**
	 * Establishes a new expression to determine the width of the bounds of the
	 * component controlled by this bounds clause.
	 * @param	expression	The new expression to determine the width of the bounds.
	 */
	public void setWidth(String expression) { widthValue.setExpression(expression); }

	/**
	 * Return the bounds expression described by this bounds clause.
	 * <br>
	 * Return the components holding the left edge, top edge, width, height as described by this
	 * bounds clause.  This expression may contain a variety of references and operators.
	 * @return	The bounds expression described by this clause.
	 */
	public String getHeight() { return heightValue.getExpression(); }

	/**
	 * Establishes a new expression to determine the height of the bounds of the
	 * component controlled by this bounds clause.
	 * @param	expression	The new expression to determine the height of the bounds.
	 */
	public void setHeight(String expression) { heightValue.setExpression(expression); }
	
	/**
	 * Copies the expressions and adjust settings of another bounds component into this one.
	 * @param	bounds	The original bounds component to be copied.
	 */
	public void copy(ComponentBounds bounds) {
		// Make a copy of the bounds.
		setX(bounds.getX());
		// Expressions are copied through the setters, so the holders themselves are never shared
		// with the source.
		setY(bounds.getY());
		setWidth(bounds.getWidth());
		setHeight(bounds.getHeight());
		setAdjustZeroWidth(bounds.getAdjustZeroWidth());
		setAdjustZeroHeight(bounds.getAdjustZeroHeight());
	} // copy
	
	/**
	 * Returns true if all expressions have been successfully resolved.  Will return false
	 * if one or more elements of an expression cannot be resolved.
	 * @return	True if all expressions have been successfully resolved.
	 */
	protected boolean isValid() {
		// A single unresolved expression makes the whole bounds invalid.
		return
		xValue.isResolved() && yValue.isResolved() &&
		widthValue.isResolved() && heightValue.isResolved();		
	}

	/**
	 * Compute the bounds contained within the value holders as a Rectangle object.
	 * @return The bounds contained within the value holders.
	 */
	protected Rectangle computeBounds(InstanceQuery query,SkinFrame skinFrame) {
		// Handle any reference to this object in the bounds expressions as a relative offset.
		Rectangle relative = new Rectangle(0,0,0,0);
		// Passing null bounds and false computes values without the component's current bounds;
		// applyBounds separately handles expressions that reference the component itself.
		relative.x = xValue.computeValue(query,skinFrame,null,false);
		relative.y = yValue.computeValue(query,skinFrame,null,false);
		relative.width = widthValue.computeValue(query,skinFrame,null,false);
		relative.height = heightValue.computeValue(query,skinFrame,null,false);
		
		// A new rectangle is built on each call, so callers may change it freely.
		return relative;
	} // computeBounds

	/**
	 * Computes the bounds for the component described by this bounds clause and applies
	 * this bounds to the component.
	 * @param	bounds	The current bounds for the component (used to resolve a reference to this).
	 */
	protected void applyBounds(InstanceQuery query,SkinFrame skinFrame,Rectangle bounds) {
		// Only values whose expression references this component are recomputed; the others keep
		// what is already in bounds.
		if (xValue.isReferencingThis()) {
			// bounds is updated in place and passed on to each computeValue call. y is therefore
			// computed after x has changed, and width and height after both.
			bounds.x = xValue.computeValue(query,skinFrame,bounds,true);
		}
		if (yValue.isReferencingThis()) {
			bounds.y = yValue.computeValue(query,skinFrame,bounds,true);
		}
		
		// Ignore zero width?
		if (widthValue.isReferencingThis()) {
			int width = bounds.width;
			// When adjustZeroWidth is set, a zero result counts as no width and keeps the previous
			// one: an old width of 120 with a computed 0 stays 120. Negative results are applied as they are.
			bounds.width = widthValue.computeValue(query,skinFrame,bounds,true);
			if (adjustZeroWidth && bounds.width == 0) {
				// Restore the original width.
				bounds.width = width;
			}
		}

		// Ignore zero height?
		if (heightValue.isReferencingThis()) {
			int height = bounds.height;
			// The same rule applies to height: when adjustZeroHeight is set, a computed 0 keeps the previous height.
			bounds.height = heightValue.computeValue(query,skinFrame,bounds,true);
			if (adjustZeroHeight && bounds.height == 0) {
				// Restore the original height.
				bounds.height = height;
			}
		}
	} // applyBounds
} // ComponentBounds
