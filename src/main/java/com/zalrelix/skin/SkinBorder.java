/*
 * A Swing Border that paints a nine-part frame image from a FrameBorder. The four corners are
 * copied at their drawClip sizes, and the edges are stretched between them. Insets come from the
 * edgeClip array. setEdges can drop a side's inset and addMargin can widen all sides, and painting
 * uses these adjusted insets for its background fill. A missing FrameBorder, or one without an
 * image, gives zero insets and paints nothing.
 */
package com.zalrelix.skin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.border.Border;

/**
 * This class renders a FrameBorder using its edgeClip property to determine
 * the insets of the border and the drawClip property to determine how to
 * sample the parts of the image.
 */

public class SkinBorder implements Border
{
	/**
	 * Index order shared by the edgeClip array, the drawClip array and the edges flags: left, top,
	 * right, bottom.
	 */
	protected static final int EDGE_LEFT = 0;
	protected static final int EDGE_TOP = 1;
	protected static final int EDGE_RIGHT = 2;
	protected static final int EDGE_BOTTOM = 3;

    private FrameBorder frameBorder = null;
    private Insets insets = new Insets(0,0,0,0);
    private boolean edges[] =
    {
        true, true, true, true
    };

    public SkinBorder(FrameBorder frameBorder)
    {
        // A FrameBorder without an image is not kept, so paintBorder returns early and the insets
        // stay zero.
        if (frameBorder != null && frameBorder.getImage() != null)
        {
            this.frameBorder = frameBorder;

            int edgeClip[] = frameBorder.getEdgeClip();
            // Insets takes top, left, bottom, right, hence the reordering of the
            // left/top/right/bottom indexes.
            insets = new Insets(edgeClip[EDGE_TOP], edgeClip[EDGE_LEFT],
                edgeClip[EDGE_BOTTOM], edgeClip[EDGE_RIGHT]);
        }
    }

	/**
	 * Can only zero insets: passing true later does not restore an inset already cleared. The
	 * first four entries are copied, so a shorter array throws.
	 */
	public void setEdges(boolean edges[])
	{
        if (edges[EDGE_LEFT] == false)
        {
            insets.left = 0;
        }
        if (edges[EDGE_TOP] == false)
        {
            insets.top = 0;
        }
        if (edges[EDGE_RIGHT] == false)
        {
            insets.right = 0;
        }
        if (edges[EDGE_BOTTOM] == false)
        {
            insets.bottom = 0;
        }
        System.arraycopy(edges, 0, this.edges, 0, 4);
	}

    public boolean isBorderOpaque()
    {
        return true;
    }

    public Insets getFrameBorderInsets()
    {
        // Recomputed from edgeClip each time, so unlike getBorderInsets it ignores setEdges and
        // addMargin.
        if (frameBorder == null || frameBorder.getImage() == null)
        {
            return new Insets(0, 0, 0, 0);
        }
        int edgeClip[] = frameBorder.getEdgeClip();
        return new Insets(edgeClip[EDGE_TOP], edgeClip[EDGE_LEFT],
            edgeClip[EDGE_BOTTOM], edgeClip[EDGE_RIGHT]);
    }

    public Insets getBorderInsets(Component c)
    {
        // A copy is returned so callers cannot change this border's insets.
        return (Insets) insets.clone();
    }

    /**
     * Cumulative: calling this twice with a 2-pixel margin adds 4 pixels per side.
     */
    public void addMargin(Insets margin)
    {
        insets.top += margin.top;
        insets.left += margin.left;
        insets.bottom += margin.bottom;
        insets.right += margin.right;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width,
        int height)
    {
        if (frameBorder == null)
        {
            return;
        }

        ImageIcon image = frameBorder.getImage();
        boolean paintBackground = c.isOpaque();
        Color paintColor = c.getBackground();
        // For a scroll pane the fill follows its viewport's view, so the border background matches
        // the content rather than the scroll pane.
        if (c instanceof InstanceScrollPane)
        {
            InstanceScrollPane scroll = (InstanceScrollPane)c;
            paintBackground = scroll.getViewport().getView().isOpaque();
            paintColor = scroll.getViewport().getView().getBackground();                    
        }
        
        if (paintBackground)
        {
            g.setColor(paintColor);
            g.fillRect(x, y, width, insets.top);
            g.fillRect(x, y, insets.left, height);
            g.fillRect(x, y + height - insets.bottom, width, insets.bottom);
            g.fillRect(x + width - insets.right, y, insets.right, height);
        }
        // The source image size; the right and bottom pieces are measured back from these edges.
        int clipWidth = image.getIconWidth();
        int clipHeight = image.getIconHeight();
        int drawClip[] = frameBorder.getDrawClip();

		try
		{
	        // A corner is drawn when either of its adjacent edges is enabled.
	        if (edges[EDGE_TOP] || edges[EDGE_LEFT])
	        {
				// top left corner
	
	            g.drawImage(image.getImage(), x, y, x + drawClip[EDGE_LEFT], y
	                + drawClip[EDGE_TOP], 0, 0, drawClip[EDGE_LEFT], drawClip[EDGE_TOP], null);
	        }
	        if (edges[EDGE_TOP] || edges[EDGE_RIGHT])
	        {
	            // top right corner
	
	            g.drawImage(image.getImage(), x + width - drawClip[EDGE_RIGHT], y, x
	                + width, y + drawClip[EDGE_TOP], clipWidth - drawClip[EDGE_RIGHT], 0,
	                clipWidth, drawClip[EDGE_TOP], null);
	        }
	        if (edges[EDGE_BOTTOM] || edges[EDGE_LEFT])
	        {
				// bottom left corner
	
	            g.drawImage(image.getImage(), x, y + height - drawClip[EDGE_BOTTOM], x
	                + drawClip[EDGE_LEFT], y + height, 0, clipHeight - drawClip[EDGE_BOTTOM],
	                drawClip[EDGE_LEFT], clipHeight, null);
	        }
	        if (edges[EDGE_BOTTOM] || edges[EDGE_RIGHT])
	        {
				// bottom right corner
	
	            g.drawImage(image.getImage(), x + width - drawClip[EDGE_RIGHT], y
	                + height - drawClip[EDGE_BOTTOM], x + width, y + height, clipWidth
	                - drawClip[EDGE_RIGHT], clipHeight - drawClip[EDGE_BOTTOM], clipWidth,
	                clipHeight, null);
	        }
	        // Stretches a one-pixel-wide column of the image across the gap between the corners.
	        // With left and right drawClip of 8 and a width of 100, source column 8 fills
	        // destination x 8 to 92.
	        if (edges[EDGE_TOP])
	        {
	            // top edge border
	
	            g.drawImage(image.getImage(), x + drawClip[EDGE_LEFT], y, x + width
	                - drawClip[EDGE_RIGHT], y + drawClip[EDGE_TOP], drawClip[EDGE_LEFT], 0,
	                drawClip[EDGE_LEFT] + 1, drawClip[EDGE_TOP], null);
	        }
	
	        if (edges[EDGE_BOTTOM])
	        {
	            // bottom edge border
	
	            g.drawImage(image.getImage(), x + drawClip[EDGE_LEFT], y + height
	                - drawClip[EDGE_BOTTOM], x + width - drawClip[EDGE_RIGHT], y + height, drawClip[EDGE_LEFT],
	                clipHeight - drawClip[EDGE_BOTTOM], drawClip[EDGE_LEFT] + 1, clipHeight, null);
	        }
	
	        // Unlike the top and bottom, the side edges stretch the whole strip between the corner
	        // pieces rather than a single row.
	        if (edges[EDGE_LEFT])
	        {
	            // left edge border
	
	            g.drawImage(image.getImage(), x, y + drawClip[EDGE_TOP], x + drawClip[EDGE_LEFT],
	                y + height - drawClip[EDGE_BOTTOM], 0, drawClip[EDGE_TOP],
	                drawClip[EDGE_LEFT], clipHeight - drawClip[EDGE_BOTTOM], null);
	        }
	
	        if (edges[EDGE_RIGHT])
	        {
	            // right edge border
	
	            g.drawImage(image.getImage(), x + width - drawClip[EDGE_RIGHT], y
	                + drawClip[EDGE_TOP], x + width, y + height - drawClip[EDGE_BOTTOM],
	                clipWidth - drawClip[EDGE_RIGHT], drawClip[EDGE_TOP], clipWidth,
	                clipHeight - drawClip[EDGE_BOTTOM], null);
	        }    
		}
		catch (Exception e)
		{
            // A drawing failure is printed and the rest of the border is skipped.
            e.printStackTrace();
		}
    }
}
