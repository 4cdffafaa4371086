/*
 * Renders table header cells as a label drawn over a stretched title image, with optional images
 * on either side. Each call to getTableCellRendererComponent picks a column description: first by
 * column index, then by the cell value as a name, then a default. It stores that description, the
 * rollover state and the current image in fields that paintContent reads later. paintContent both
 * measures and draws: with draw false it only returns a size, which getPreferredSize uses, and
 * with draw true paintComponent paints. The text is kept in two rich labels, one of them wrapped
 * in underline markup for rollover.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.label.RichLabel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class SkinTableCellRenderer extends DefaultTableCellRenderer
{
    private ImageIcon titleImage;

    private ImageIcon titleRolloverImage;

    private Skin skin;

    /**
     * Keys are column names and boxed column indexes in one table; a String key and an Integer key
     * never compare equal, so the two kinds cannot collide.
     */
    private Hashtable<Object, SkinTableColumnDescription> descriptions = new Hashtable<Object, SkinTableColumnDescription>();

    private ImageIcon currentImage = null;

    private SkinBorder border;

    private SkinTableColumnDescription defaultDescription = new SkinTableColumnDescription();
    private SkinTableColumnDescription currentDescription;

    private RichLabel underlinedLabel = new RichLabel();

    private RichLabel plainLabel = new RichLabel();

    private boolean rollover = false;

    /**
     * The title border falls back to the table's general border. With a title image the cell is
     * made non-opaque, so no background is filled under the image.
     */
    public SkinTableCellRenderer(Skin skin, ComponentTable table)
    {
        this.titleImage = table.getTitleImage();
        this.titleRolloverImage = table.getTitleRolloverImage();
        this.skin = skin;
        FrameBorder frameBorder = skin.findBorder(table.getTitleBorder() != null ? table.getTitleBorder() : table.getAttributes().getBorder());
        this.border = new SkinBorder(frameBorder);
        setFont(table.getTitleFont());
        setBackground(table.getTitleBackground());
        setForeground(table.getTitleForeground());
        setBorder(border);

        if (titleImage != null)
        {
            setOpaque(false);
        }
    }

    public void putDescription(String name, SkinTableColumnDescription description)
    {
        descriptions.put(name, description);
    }

    public SkinTableColumnDescription getDescription(int index)
    {
        return descriptions.get(index);
    }

    public void putDescription(int index, SkinTableColumnDescription description)
    {
        descriptions.put(index, description);
    }

    public SkinTableColumnDescription getDescription(String name)
    {
        return descriptions.get(name);
    }

    /**
     * The null checks are needed because the label constructor calls setText before this class's
     * field initializers have created the two labels.
     */
    public void setText(String text)
    {
        Skin.validateThread();

        if (underlinedLabel != null)
        {
            underlinedLabel.setText("[u]" + text + "[/u]");
        }

        if (plainLabel != null)
        {
            plainLabel.setText(text);
        }

        super.setText(text);
    }

    /**
     * The text is the description's data when it is set; otherwise it is the value with a leading
     * space, or a single space for a null value.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        SkinTableColumnDescription description = getDescription(column);

        if ((description == null) && (value instanceof String))
        {
            description = getDescription((String) value);
        }
        
        if (description == null)
        {
            description = defaultDescription;
        }

        currentDescription = description;
  
        setText((description.getData() != null ? description.getData() : " " + (value != null ? value.toString() : "")).toString());

        // Rollover requires all three: this column is the one the header tracks under the pointer,
        // a rollover image exists, and the description allows rollover.
        rollover = ((column == ((InstanceTable) table).getSkinTableHeader().getContainerFocusedItem()) && (titleRolloverImage != null))
                && description.isRollover();

        currentImage = rollover ? titleRolloverImage : titleImage;

        return this;
    }

    /**
     * When the cell has no graphics of its own, it measures with the application frame's graphics,
     * against an empty rectangle.
     */
    public Dimension getPreferredSize()
    {
        Graphics graphics = getGraphics();

        if (graphics == null)
        {
            graphics = skin.getBridge().getApplicationFrame().getGraphics();
        }

        Dimension result = paintContent(graphics, new Rectangle(0, 0, 0, 0), false);
        graphics.dispose();

        return result;
    }

    protected void paintComponent(Graphics g)
    {
        paintContent(g, getBounds(), true);
    }

    /**
     * The title image is stretched over the bounds from the origin; only its height counts toward
     * the size.
     */
    private Dimension paintTitleImage(Graphics graphics, Rectangle bounds, boolean draw)
    {
        Dimension dimension = new Dimension(0, 0);

        // Before the first getTableCellRendererComponent call, currentImage is null and falls back
        // to the plain title image.
        if (currentImage == null)
        {
            currentImage = titleImage;
        }

        if (currentImage != null)
        {
            if (draw)
            {
                graphics.drawImage(currentImage.getImage(), 0, 0, bounds.width, bounds.height, 0, 0, currentImage.getIconWidth(),
                        currentImage.getIconHeight(), null);
            }

            dimension.height = currentImage.getIconHeight();
        }

        return dimension;
    }

    /**
     * Reserves only leftInset horizontally. The image is drawn inside that space, just after the
     * border, centred vertically.
     */
    private Dimension paintLeftImage(Graphics graphics, Rectangle bounds, boolean draw, Insets borderInsets, SkinTableColumnDescription description)
    {
        Dimension dimension = new Dimension(description.getLeftInset(), 0);

        if (description.getLeftImage() != null)
        {
            dimension.height = description.getLeftImage().getIconHeight();

            if (draw)
            {
                int x = borderInsets.left;
                int y = (bounds.height - dimension.height) / 2;
                graphics.drawImage(description.getLeftImage().getImage(), x, y, null);
            }
        }

        return dimension;
    }

    /**
     * Mirrors paintLeftImage: it reserves only rightInset horizontally and draws the image against
     * the right border inset, centred vertically.
     */
    private Dimension paintRightImage(Graphics graphics, Rectangle bounds, boolean draw, Insets borderInsets, SkinTableColumnDescription description)
    {
        Dimension dimension = new Dimension(description.getRightInset(), 0);

        if (description.getRightImage() != null)
        {
            dimension.height = description.getRightImage().getIconHeight();

            if (draw)
            {
                int x = bounds.width - borderInsets.right - description.getRightImage().getIconWidth();
                int y = (bounds.height - dimension.height) / 2;
                graphics.drawImage(description.getRightImage().getImage(), x, y, null);
            }
        }

        return dimension;
    }

    private Dimension paintContent(Graphics graphics, Rectangle bounds, boolean draw)
    {
        Dimension titleSize = paintTitleImage(graphics, bounds, draw);
        SkinTableColumnDescription description = ((currentDescription == null) ? defaultDescription : currentDescription);
        Insets insets = border.getBorderInsets(this);
        // The underlined label is used only when drawing, so measuring always uses the plain text.
        RichLabel label = (rollover && description.isUnderlineRollover() && draw) ? underlinedLabel : plainLabel;
        label.setFont(getFont());
        label.setColor(graphics.getColor());
        Dimension leftSize = paintLeftImage(graphics, bounds, draw, insets, description);
        Dimension rightSize = paintRightImage(graphics, bounds, draw, insets, description);
        Insets textInsets = border.getBorderInsets(this);
        textInsets.left += leftSize.width;
        textInsets.right += rightSize.width;
        // Centres one line of text vertically within the bounds.
        textInsets.top = (bounds.height - graphics.getFontMetrics().getHeight()) / 2;
        Dimension size = label.paint(graphics, bounds, textInsets, Skin.JUSTIFY_LEFT, false, draw, 0, false, Skin.getHyperlinkColors(), true);
        // Example: text measuring 80 by 14, a left inset of 16, a right inset of 0, a border of 2
        // on every side and a 20-pixel title image give a size of 100 by 24.
        size.width += leftSize.width + rightSize.width;
        size.height = Math.max(Math.max(titleSize.height, size.height), Math.max(leftSize.height, rightSize.height));
        size.width += insets.left + insets.right;
        size.height += insets.top + insets.bottom;
    
        return size;
    }
}
