/*
 * Paints a grid of palette cells for a ColorPicker and maps mouse points back to the colors of
 * those cells. Each cell's color comes from the picker's current Palette, looked up by kind and by
 * a column-major index that starts at offset, so repainting after the picker swaps palettes shows
 * the new colors. Both paintComponent and colorAt recompute the cell size from the current bounds
 * before using it. The picker's initial color, hovered color and hovered panel decide which cells
 * get the highlight frame instead of the gray one.
 */
package qnext.services.colorpicker;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JPanel;

public class ColorPanel extends JPanel {
	
	private int rows;
	private int columns;
	private int gap;
	private int kind;
	private int offset;
	private ColorPicker parent;
	private Color outerBorderColor = new Color (247, 150, 70);
	private Color innerBorderColor = new Color (253, 233, 216);
	
	/**
	 * Scratch points reused by computeCellSize and computeCellLocation for every cell, so painting
	 * and hit testing allocate no new points per cell.
	 */
	private Point cellSize = new Point ();
	private Point cellLocation = new Point ();
	
	public ColorPanel (ColorPicker parent, int rows, int columns, int gap, int kind, int offset) {
		
		super ();
		this.parent = parent;
		this.rows = rows;
		this.columns = columns;
		this.gap = gap;
		this.kind = kind;
		this.offset = offset;
		
	}
	
	private void computeCellSize (Point size) {
		
		Rectangle bounds = getBounds ();
		// When there is a gap, two pixels per cell are reserved for its one-pixel gray frame; for
		// example width 200, 10 columns and gap 4 give (200 - 36) / 10 - 2 = 14.
		size.x = columns == 1 ? bounds.width - 2 : (bounds.width - gap * (columns - 1)) / columns - (gap > 0 ? 2 : 0);
		size.y = rows == 1 ? bounds.height - 2 : (bounds.height - gap * (rows - 1)) / rows - (gap > 0 ? 2 : 0);
		
	}
	
	private void computeCellLocation (int column, int row, Point p) {
		
		// The stride is the cell size plus the gap plus the two frame pixels, so with the 14-pixel
		// example the cells start at 0, 20, 40 and so on.
		p.x = column * (cellSize.x + gap + (gap > 0 ? 2 : 0));
		p.y = row * (cellSize.y + gap + (gap > 0 ? 2 : 0));
		
	}

	private Color cellColor (int column, int row) {
		
		// The index is column-major: in a 5-row strip at offset 10, column 0 row 3 asks for index
		// 13.
		return parent.getPalette().colorFor(kind, offset + column * rows + row);
		
	}
	
	/**
	 * Returns null for points in the gaps or outside every cell; the hit rectangle starts at the
	 * cell origin, not at the fill, which is inset by one pixel.
	 */
	protected Color colorAt (Point p) {
		
		computeCellSize (cellSize);
		Rectangle rectangle = new Rectangle (0, 0, cellSize.x, cellSize.y);
		
		for (int column = 0; column < columns; column++) {
			for (int row = 0; row < rows; row++) {
				computeCellLocation (column, row, cellLocation);
				rectangle.setLocation (cellLocation);
				if (rectangle.contains (p))
					return cellColor (column, row);
			}
		}
		
		return null;
		
	}
	
	protected void paintComponent (Graphics g) {

		Rectangle bounds = getBounds ();
		computeCellSize (cellSize);
		
		if (gap == 0) {
			g.setColor (Color.GRAY);
			g.drawRect (0, 0, bounds.width - 1, bounds.height - 1);
		}
		else {
			g.setColor (getBackground ());
			g.fillRect (0, 0, bounds.width, bounds.height);
		}
			
		for (int column = 0; column < columns; column++) {
			for (int row = 0; row < rows; row++) {
				
				Color color = cellColor (column, row);
				boolean initial = color.equals(parent.getInitialColor());
				// A hover highlight also needs this panel to be the hovered one, while any cell
				// equal to the initial color is framed no matter where the mouse is.
				boolean hovered = color.equals(parent.getHoveredColor()) && equals(parent.getHoveredPanel());
				boolean hilighted = hovered || initial;
				computeCellLocation (column, row, cellLocation);
				
				// Highlighted cells skip the gray frame because the three nested highlight
				// rectangles take its place.
				if (gap != 0 && !hilighted) {
					g.setColor (Color.GRAY);
					g.drawRect (cellLocation.x, cellLocation.y, cellSize.x + 1, cellSize.y + 1);
				}
				
				g.setColor (color);
				g.fillRect (cellLocation.x + 1, cellLocation.y + 1,  cellSize.x, cellSize.y);
				
				if (hilighted) {
					g.setColor (outerBorderColor);
					g.drawRect (cellLocation.x + 1, cellLocation.y + 1, cellSize.x - 1, cellSize.y - 1);
					g.setColor (outerBorderColor);
					g.drawRect (cellLocation.x + 2, cellLocation.y + 2, cellSize.x - 3, cellSize.y - 3);
					g.setColor (innerBorderColor);
					g.drawRect (cellLocation.x + 3, cellLocation.y + 3, cellSize.x - 5, cellSize.y - 5);
				}
				
			}
		}

	}

}
