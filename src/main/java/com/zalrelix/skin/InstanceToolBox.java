/*
 * Static helpers that skinnable components share through the InstanceQuery interface: attribute
 * copying, bounds computation, preferred-size resolution, size clamping, clip and focus-cycle
 * tests, mnemonic key strokes and tooltip setup. Measurements use one Graphics that is cached in a
 * static field the first time a source returns one and reused for every later call. In
 * updateBounds, the bound expression is evaluated under a lock on the component's ComponentBounds,
 * zero sizes are filled from the preferred size, the Swing bounds are set, and the hit region is
 * rebuilt when the size changed.
 */
package com.zalrelix.skin;

import com.zalrelix.utility.Toolbox;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * スキナブル コンポーネントによって共有されるコード関数を格納するクラスです。
 */
public final class InstanceToolBox 
{
    /**
     * Read once from the look and feel on the first keyStrokeText call, with "-" as the fallback,
     * and kept for all later calls.
     */
    private static String acceleratorDelimiter = null;
    /**
     * Stays null until a component, frame or application frame returns a non-null Graphics; after
     * that it is shared by all measurements.
     */
    private static Graphics graphics = null;
    
    /**
     * コンポーネントのホバー状態をペイントできるかどうかを返します。現在は常に true を返します。
     */
    protected static boolean shouldPaint(InstanceQuery component)
    {
    	// The constant result makes callers' hover checks depend only on their own hover flag.
    	return true;
    }
    
    /**
     * コンポーネントが親コンテナの領域の外側にはみ出しているかどうかを確認します。
     */
    protected static boolean isOutOfBounds(InstanceQuery component)
    {
    	// 親コンテナを検索
    	Component compBase = component.getBaseComponent();
    	// A component without a parent is never treated as out of bounds.
    	Container parent = compBase.getParent();
    	
    	if (parent == null)
    	{
    		// 親がない場合は範囲外とみなさない
    		return false;
    	}
    	
        // Component bounds are in parent coordinates, so only the parent's width and height
        // matter. A component at x 90 with width 20 inside a 100-wide parent reaches 110 and
        // counts as out of bounds, while ending exactly at 100 does not.
        Rectangle compBounds = compBase.getBounds();
        Rectangle parentBounds = parent.getBounds();
    	
    	// 親境界の各辺をチェック
    	if (compBounds.x < 0 || compBounds.y < 0 || 
    	    ((compBounds.x + compBounds.width) > parentBounds.width) ||
    	    ((compBounds.y + compBounds.height) > parentBounds.height))
    	{
    		return true;
    	}
    		        
        return false;
    }
    
    /**
     * 現在のフォーカス所有者がコンポーネントと同じフォーカス サイクル上にあるかどうかを判断します。
     */
    protected static boolean isFocusInSameCycle(InstanceQuery component)
    {
        // No focus owner means false; when both focus cycle root ancestors are null, they compare
        // equal and the result is true.
        Component currentFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        
        if (currentFocus == null)
        {
        	// フォーカス所有者が存在しない
        	return false;
        }
        
        // フォーカス サイクル ルートを比較
        if (currentFocus.getFocusCycleRootAncestor() == component.getBaseComponent().getFocusCycleRootAncestor())
        {
        	return true;
        }
        
        // これらが異なるフォーカス サイクル上存在します
    	return false;
    }
    
    /**
     * 幅と長さを最小値と最大値で制限します。
     * @param query 選択のための構成部品のクエリ実装
     * @param originalDim 測定されたサイズで、最大値または最小値で更新される
     */
    protected static Dimension clampSize(InstanceQuery query, Dimension originalDim)
    {
        // Changes and returns the same Dimension object. The minimum is applied before the
        // maximum, so the maximum wins when they conflict: width 30 with minimum 50 and maximum 40
        // ends at 40.
        Dimension minimum = query.getFrameComponent().getMinimumSize(query.getComponentTemplate());
        
        if (minimum != null)
        {
        	// 最小サイズ以上にする
        	originalDim.width = Math.max(originalDim.width, minimum.width);
        	originalDim.height = Math.max(originalDim.height, minimum.height);
        }
        
        // 最大サイズを取得
        Dimension maximum = query.getFrameComponent().getMaximumSize(query.getComponentTemplate());
        
        if (maximum != null)
        {
        	// 最大サイズ以下にする
        	originalDim.width = Math.min(originalDim.width, maximum.width);
        	originalDim.height = Math.min(originalDim.height, maximum.height);
        }
        
        return originalDim;
    }
    
    /**
     * コンポーネントの境界と関連パラメーターを設定します。
     */
    protected static void updateBounds(SkinFrame frame, InstanceQuery query)
    {
        // The Skin-based constructor of InstanceToggleIcon relies on this early return.
        if (frame == null)
        {
            return;
        }
        
        Rectangle bounds = null;
        
        // 元の構成部品サイズ (更新前) を取得し、後処理に使用
        int originalWidth = query.getBaseComponent().getWidth();
        int originalHeight = query.getBaseComponent().getHeight();
        
        // The lock covers computing, measuring and applying, so two calls for the same component
        // cannot interleave between those steps.
        synchronized (query.getComponentBounds())
        {
            // 現在有効な構成部品の境界を計算
        	bounds = new Rectangle(query.getComponentBounds().computeBounds(query, frame));
    
        	query.setExpressionBounds(bounds);
        	
        	if (graphics == null)
        	{
        		graphics = query.getBaseComponent().getGraphics();
        		
		        if (graphics == null)
		        {
		            graphics = frame.getFrame().getGraphics();
		        }
        	}
        	
            // 優先サイズを取得し、幅または高さが 0 の場合は調整します。
            Dimension prefSize = query.getPreferredSize(graphics);
    
            // A zero width takes the preferred width only when the bounds object allows it;
            // otherwise the zero width is kept.
            if ((bounds.width == 0) && query.getComponentBounds().getAdjustZeroWidth())
            {
                bounds.width = prefSize.width;
            }
    
            if ((bounds.height == 0) && query.getComponentBounds().getAdjustZeroHeight())
            {
                bounds.height = prefSize.height;
            }
            
            // 更新された境界を適用
            query.getComponentBounds().applyBounds(query, frame, bounds);
        }
        
        // コンポーネントに境界サイズを設定
        query.getBaseComponent().setBounds(bounds);
        
        // Only the listed container types are revalidated after their bounds are set.
        if (needsValidate(query) == true)
        {
            // 子コンポーネントを持つコンテナを再検証
            query.getBaseComponent().validate();
        }
        
        // サイズが変わった場合、コンポーネント リージョンの領域を再計算
        SkinRegion region = query.getComponentTemplate().getAttributes().getRegion();
        
        if (region != null)
        {
        	int newWidth = query.getBaseComponent().getWidth();
        	int newHeight = query.getBaseComponent().getHeight();
        	
            // The region is rebuilt only on a size change, so an update that leaves the size
            // unchanged keeps the previous area.
            if ((originalWidth != newWidth) || (originalHeight != newHeight))
            {
            	query.setRegionArea(region.calculateArea(newWidth, newHeight));
            }
        }
    }
    
    /**
     * コンポーネントの優先サイズを返します。指定された優先サイズがある場合はそれを返します。
     * @param skin コンポーネントのスキン
     * @param query スキン コンポーネントの実装
     * @param preferredSize 設定済みの優先サイズ (null 可)
     */
    protected static Dimension resolvePreferredSize(Skin skin, InstanceQuery query, Dimension preferredSize)
    {
        if (preferredSize != null)
        {
            // すでに決定されたときに返す。
            return preferredSize;
        }
        
        // Falls back to the application frame's Graphics; when every source returns null, null is
        // passed on to the component's measurement.
        if (graphics == null)
        {
    		graphics = query.getBaseComponent().getGraphics();
    		
	        if (graphics == null)
	        {
	            if (skin.getBridge().getApplicationFrame() != null)
	            {
	                graphics = skin.getBridge().getApplicationFrame().getGraphics();
	            }
	        }
        }

        // 優先サイズを取得するグラフィックスを渡す
        return query.getPreferredSize(graphics);
    }
    
    /**
     * リフレクションを使用してオブジェクトのメソッドを呼び出すユーティリティ関数
     */
    protected static Object reflectCall(Object scope, Class classInfo, String methodName, Object args[])
    {
        return Toolbox.objectReflection(scope, classInfo, methodName, args);
    }
    
    /**
     * レイアウトの再検証が、指定元構成部品自身またはその子に必要かどうかを判断する
     */
    protected static boolean needsValidate(InstanceQuery component)
    {
    	// Tests the type of the query object itself; an InstanceToggleIcon is none of these types,
    	// so it is never revalidated here.
    	if ((component instanceof JTabbedPane) || 
                (component instanceof JScrollPane) || 
                (component instanceof JSplitPane) || 
                (component instanceof JComboBox))
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * JComponent に WHEN_IN_FOCUSED_WINDOW で登録されたキーストロークがある場合それを返します。
     * ない場合は、リフレクションで <code>getMnemonic()</code> を呼び出し、0 以外の <code>Integer</code> が返されれば ALT 付きのキーストロークを返します。
     */
    protected static KeyStroke getMnemonicKeyStroke(JComponent component)
    {
        KeyStroke keyStrokes[] = component.getRegisteredKeyStrokes();
        
        // The first key stroke registered with WHEN_IN_FOCUSED_WINDOW wins, before any mnemonic is
        // considered.
        for (int i = 0; i < keyStrokes.length; i++)
        {
            if (component.getConditionForKeyStroke(keyStrokes[i]) == JComponent.WHEN_IN_FOCUSED_WINDOW)
            {
                return keyStrokes[i];
            }
        }
        
        // ではない場合、ニーモニックが定義されているかどうかを確認
        Object mnemonic = Toolbox.objectReflection(component, component.getClass(), "getMnemonic", new Object[]{});
        // Any result that is not a non-zero Integer yields null.
        if (!(mnemonic instanceof Integer) || ((Integer) mnemonic == 0))
        {
        	return null;
        }
    	
    	// The mnemonic key code is combined with the ALT modifier.
    	return KeyStroke.getKeyStroke((Integer) mnemonic, KeyEvent.ALT_MASK);
    }
    
    /**
     * キーストロークのテキスト表現を返します。キーストロークが null の場合は空のテキスト文字列を返します。
     */
    protected static String keyStrokeText(KeyStroke mnemonic)
    {
        if (mnemonic == null)
        {
            return "";
        }
        
        // アクセラレータ区切り文字を取得
        if (acceleratorDelimiter == null)
        {
            acceleratorDelimiter = UIManager.getString("MenuItem.acceleratorDelimiter");
            
            if (acceleratorDelimiter == null)
            {
                // 既定の区切り文字を使用
                acceleratorDelimiter = "-";
            }
        }
    
        // With an Alt modifier and the fallback delimiter this gives a result such as "Alt-S";
        // without modifiers only the key text is returned.
        String predefinedKeys = KeyEvent.getKeyModifiersText(mnemonic.getModifiers());
        
        if (predefinedKeys.equals(""))
        {
            // 修飾子がない場合はキーのテキストのみ
            return KeyEvent.getKeyText(mnemonic.getKeyCode());
        }
        
        // アクセラレータ区切り文字を使用して修飾子とキーのテキストを連結
        predefinedKeys += acceleratorDelimiter;
        predefinedKeys += KeyEvent.getKeyText(mnemonic.getKeyCode());

        return predefinedKeys;
    }
    
    /**
     * スキナブル コンポーネントのツール ヒントを作成します。
     */
    public static ToolTip createToolTip(JComponent component)
    {
    	Skin.validateThread();
    	
        ToolTip toolTip = new ToolTip();

        toolTip.setComponent(component);
        
        return toolTip;
    }
    
    /**
     * スキナブル コンポーネントのツール ヒントプロパティを設定する標準ルーチンです
     */
    public static JToolTip setToolTip(Skin skin, JToolTip toolTip)
    {
    	Skin.validateThread();
    	
        boolean isEnabled = true;

        // Without an owning component, the tooltip is treated as belonging to an enabled one.
        if (toolTip.getComponent() != null)
        {
            // コンポーネントの有効状態によって色を選択
            isEnabled = toolTip.getComponent().isEnabled();   
        }
        
        // Each color is set only when the skin defines it, and the disabled branch does not fall
        // back to the enabled colors, so undefined values keep the tooltip's defaults.
        if (isEnabled == true)
        {
            // ツールチップの背景色を設定
            if (skin.getTooltipBackground() != null)
            {
                toolTip.setBackground(skin.getTooltipBackground());
            }
            
            // ツールチップの前景色を設定
            if (skin.getTooltipForeground() != null)
            {
                toolTip.setForeground(skin.getTooltipForeground());
            }
        }
        else
        {
            // ツールチップの無効時の背景色を設定
            if (skin.getTooltipDisabledBackground() != null)
            {
                toolTip.setBackground(skin.getTooltipDisabledBackground());
            }
            
            // ツールチップの無効時の前景色を設定
            if (skin.getTooltipDisabledForeground() != null)
            {
                toolTip.setForeground(skin.getTooltipDisabledForeground());
            }
        }
          
        // ツールチップ境界を設定
        if (skin.getTooltipBorder() != null)
        {
            toolTip.setBorder(skin.getTooltipBorder());
        }            
        
        return toolTip;
    }
    
    /**
     * Template attributes are applied first, and the frame definition's background, foreground,
     * font and opaque values then override them only where they are non-null. Reversing this order
     * would let template values hide the per-instance overrides.
     */
    protected static void applyAttributes(FrameComponent frameComponent, ComponentTemplate componentTemplate, InstanceQuery query)
    {
    	JComponent base = query.getBaseComponent();
    	
        // 境界設定とテーマ ウィンドウ ID をコピー
        query.getComponentBounds().copy(frameComponent.getBounds());
        query.setThemeWindowID(frameComponent.getThemeWindowID());
        
        // 基本プロパティを設定
        base.setOpaque(componentTemplate.getAttributes().getOpaque());
        base.setForeground(componentTemplate.getAttributes().getForeground());
        base.setBackground(componentTemplate.getAttributes().getBackground());
        base.setFont(componentTemplate.getAttributes().getFont());
        
        // 構成部品にプロパティを追加
        base.setToolTipText(frameComponent.getToolTip());
        base.setFocusable(frameComponent.getFocusable());
        base.setMaximumSize(frameComponent.getMaximumSize(componentTemplate));
        base.setMinimumSize(frameComponent.getMinimumSize(componentTemplate)); 
        base.setEnabled(frameComponent.getEnabled());
        base.setVisible(frameComponent.getVisible());
        
        if (frameComponent.getBackground() != null)
        {
            base.setBackground(frameComponent.getBackground());
        }
        
        if (frameComponent.getForeground() != null)
        {
            base.setForeground(frameComponent.getForeground());
        }
        
        if (frameComponent.getFont() != null)
        {
            base.setFont(frameComponent.getFont());
        }
                
        if (frameComponent.getOpaque() != null)
        {
        	base.setOpaque(frameComponent.getOpaque());
        }
    }
}
