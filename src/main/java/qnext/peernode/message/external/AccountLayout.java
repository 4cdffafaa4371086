/*
 * Lays out a horizontal strip of equally sized account items inside the owner, with two skin
 * buttons that scroll the strip when the items do not fit. The constructor adds the buttons to the
 * owner first, so children 0 and 1 are the buttons and every later child is an item, and all index
 * arithmetic here relies on that order. The scroll position is the shared field scrollindex:
 * clicks, ensureVisible and scroll change it and request a revalidate, and layoutContainer then
 * clamps it and hides the items before it. Visible-item counts assume every item is as wide as
 * child 2.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.Skin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

public class AccountLayout
  implements LayoutManager2, MouseListener
  {
  /**
   * Pixels between adjacent items; it is also added to the usable width in the visible-count
   * formulas so the last item needs no trailing gap.
   */
  private static final int
    GAP = 3;
    
  private InstanceButton
    leftButton,
    rightButton;
    
  private JComponent
    owner;
  
  /**
   * Offset of the first shown item among the items (child index minus 2); it may be out of range
   * between layouts, since only layoutContainer clamps it.
   */
  private int
    scrollindex = 0;
  
  private Insets
    autoscroll = new Insets( 0, 0, 0, 0 );
  
  public AccountLayout( JComponent owner, Skin skin )
    {
    this.owner = owner;
    leftButton = skin.utility.createTemplateButton( "Account.List.Button.Left" );
    rightButton = skin.utility.createTemplateButton( "Account.List.Button.Right" );
    
    owner.add( leftButton );
    owner.add( rightButton );
    leftButton.addMouseListener( this );
    rightButton.addMouseListener( this );
    }
 
  /**
   * Fills one reused Insets with the current button widths, which are zero while layoutContainer
   * has hidden the buttons; every caller gets the same object.
   */
  protected Insets getAutoscrollInsets()
    {
    autoscroll.left = leftButton.getWidth();
    autoscroll.right = rightButton.getWidth();
    return autoscroll;
    }

  public void mouseExited( MouseEvent e )
    {
    // nop
    }
   
  public void mouseEntered( MouseEvent e )
    {
    // nop
    }
    
  public void mouseReleased( MouseEvent e )
    {
    // nop
    }
    
  public void mousePressed( MouseEvent e )
    {
    // nop
    }
    
  public void ensureVisible( int index )
    {
    scrollindex = index;
    owner.revalidate();
    owner.repaint();
    }
        
  /**
   * Moves the offset by delta and returns true only if it stays between 0 and the last start that
   * still fills the strip. Example: 800 px wide with no insets, 20 px buttons and 97 px items
   * gives startx 20, endx 780, width 100 and numvisible (760+3)/100 = 7; with 12 children, meaning
   * 10 items, offsets up to 12-2-7 = 3 are accepted.
   */
  protected boolean scroll( Container parent, int delta )
    {
    if( ( scrollindex + delta ) < 0 )
      return false;

    
    int
      startx = leftButton.getWidth();
    
    Insets
      insets = parent.getInsets();
      
    Dimension
      size = parent.getSize();
  
    int
      totalW = size.width - ( insets.left + insets.right ),
      endx = totalW - rightButton.getWidth(),
      width,
      numvisible;

    // if last visible, bail
      
    Component
      c = parent.getComponent( 2 );
 
    width = c.getPreferredSize().width + GAP;
    numvisible = ( ( endx - startx ) + GAP ) / width;

    if( ( scrollindex + delta ) > ( parent.getComponentCount() - 2 - numvisible ) )
      return false;
    
    scrollindex += delta;
    owner.revalidate();
    owner.repaint();
    return true;
    }
    
  /**
   * Clicks step the offset by one without bounds checks; the revalidate leads to layoutContainer,
   * which clamps it.
   */
  public void mouseClicked( MouseEvent e )
    {
    // determine which button was clicked and scroll
    if( e.getComponent() == leftButton.getBaseComponent() )
      {
      scrollindex--;
      owner.revalidate();
      owner.repaint();
      }
      
    else if( e.getComponent() == rightButton.getBaseComponent() )
      {
      scrollindex++;
      owner.revalidate();
      owner.repaint();
      }
    }
    
  /**
   * Children are read from the container at layout time, so add and remove notifications need no
   * bookkeeping.
   */
  public void addLayoutComponent( String name, Component comp )
    {
    // nop
    }
    
  public void removeLayoutComponent( Component comp )
    {
    // nop
    }
    
  public Dimension preferredLayoutSize( Container parent )
    {
    return new Dimension( 10, 10 );
    }
    
  public Dimension minimumLayoutSize( Container parent )
    {
    return new Dimension( 10, 10 );
    }
    
  /**
   * Maps a point's x to the item offset where a drop lands: (pt.x - startx) / slot width +
   * scrollindex, clamped to 0, to the last item (count - 3) and to the last visible slot. With the
   * numbers above, scrollindex 3 and pt.x 255 give 235/100 = 2, so index 5; x 10 gives -10/100 =
   * 0, so index 3, because integer division truncates toward zero.
   */
  protected int getDropIndex( Container parent, Point pt )
    {
    int
      startx = leftButton.getWidth();
    
    int
      delta = pt.x - startx;
    
    Insets
      insets = parent.getInsets();
      
    Dimension
      size = parent.getSize();
  
    int
      totalW = size.width - ( insets.left + insets.right ),
      endx = totalW - rightButton.getWidth(),
      width,
      numvisible;

    Component
      c = parent.getComponent( 2 );
 
    width = c.getPreferredSize().width + GAP;
    numvisible = ( ( endx - startx ) + GAP ) / width;

    int
      index = delta / width + scrollindex;
    
    index = Math.max( index, 0 ); // don't let index be less than 0
    index = Math.min( index, parent.getComponentCount() - 3 );
    index = Math.min( index, scrollindex + numvisible - 1 );
    return index;
    }
        
  public void layoutContainer( Container parent )
    {
    // Holds the AWT tree lock so the child list cannot change while bounds are assigned.
    synchronized( parent.getTreeLock() )
      {
      // leftButton and rightButton account for index 0 and 1
      
      Insets
        insets = parent.getInsets();
    
      int
        ncomponents = parent.getComponentCount(),
        requiredWidth;
      
      if( ncomponents == 0 )
        return;
        
      Dimension
        size = parent.getSize();
        
      int
        totalW = size.width - ( insets.left + insets.right ),
        totalH = size.height - ( insets.top + insets.bottom );
      
      Dimension
        child;
      
      requiredWidth = 0;
      for( int i = 2; i < ncomponents; i++ )
        {
        Component
          c = parent.getComponent( i );
          
        requiredWidth += c.getPreferredSize().width;
        }
       
      // Items sit at indexes 2 to n-1, so there are n-3 gaps between them; for example, 5 children
      // give 3 items, 2 gaps and 6 px.
      requiredWidth += ( ncomponents > 3 ) ? ( ncomponents - 3 ) * GAP : 0;

      int
        startX = insets.left,
        endX = size.width - insets.right,
        maxindex = 0;
                 
      // Buttons appear only when items plus gaps exceed the inner width; they span the full inner
      // height at the container edges, and the item area shrinks by their preferred widths.
      if( requiredWidth > totalW )
        {
        // we need the buttons
        startX += leftButton.getPreferredSize().width;
        endX -= rightButton.getPreferredSize().width;
        
        child = leftButton.getPreferredSize();
        leftButton.setBounds( 0, 1, child.width, totalH );
        child = rightButton.getPreferredSize();
        rightButton.setBounds( size.width - child.width, 1, child.width, totalH );
        
        if( ncomponents > 2 ) // safety
          {
          // see how many elements can be shown from the current scroll position
          // scrollable components start at index 2 (after the buttons)
          
          Component
            c = parent.getComponent( 2 );
          
          child = c.getPreferredSize();
          int
            numvisible = ( ( endX - startX ) + GAP ) / ( child.width + GAP );
           
          // Largest offset that still fills the area; clamping here undoes any out-of-range value
          // set by clicks or ensureVisible.
          maxindex = Math.max( 0, ncomponents - 2 - numvisible );
          scrollindex = Math.min( scrollindex, maxindex );
          scrollindex = Math.max( scrollindex, 0 ); // don't let index be less than 0
          }
        }
      
      else
        {
        // we don't see the buttons
        leftButton.setBounds( 0, 0, 0, 0 );
        rightButton.setBounds( 0, 0, 0, 0 );
        // When everything fits, the offset resets so no item stays hidden; maxindex stays 0, which
        // disables both buttons below.
        scrollindex = 0;
        }
        
      leftButton.setEnabled( scrollindex > 0 );
      rightButton.setEnabled( scrollindex < maxindex );
        
      // do the complete layout
      Component
        c;
     
      int
        sx = startX;
       
      for( int i = 2; i < ncomponents; i++ )
        {
        c = parent.getComponent( i );
        child = c.getPreferredSize();
        // Items before the offset get zero bounds; the rest are placed left to right from startX,
        // vertically centred with a 1 px downward shift, each followed by GAP.
        if( ( i - 2 ) < scrollindex )
          {
          c.setBounds( 0, 0, 0, 0 );
          }
        else
          {
          c.setBounds( sx, ( ( totalH - child.height ) / 2 ) + 1, child.width, child.height );
          sx += child.width + GAP;
          }
        }
      }
    }
    
  public void addLayoutComponent( Component comp, Object constraints )
    {
    // nop
    }
    
  public Dimension maximumLayoutSize( Container target )
    {
    return new Dimension( Integer.MAX_VALUE, Integer.MAX_VALUE );
    }
    
  public float getLayoutAlignmentX( Container target )
    {
    return 0.5f;
    }
    
  public float getLayoutAlignmentY( Container target )
    {
    return 0.5f;
    }
    
  public void invalidateLayout( Container target )
    {
    // nop
    }

  }
