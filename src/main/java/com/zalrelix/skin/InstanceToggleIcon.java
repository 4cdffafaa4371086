/*
 * Paints a skinned toggle button whose look comes from a shared component template and a
 * per-instance frame definition. The constructor copies attributes, sets the text, mnemonic and
 * icon, and computes bounds through InstanceToolBox. It also installs listeners that keep two
 * paint flags, hovered and selected, in step with the mouse and the button model. paintComponent
 * reads those flags to pick one of four state indices, maps that index to a frame in a vertically
 * stacked base image and in the icon strip, and then draws the text below the image area. Hover
 * changes go through TransitionThread, which captures images on either side of the flag change.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolTip;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * コンポーネント テンプレートによって提供されるスキン仕様に基づいて、切り替えアイコン ボタンをペイントするクラスです。
 * インスタンスはスキン オブジェクトに関連付けられており、適切に初期化するためにSkinFrameをコンストラクタに渡す必要があります。
 */
public class InstanceToggleIcon extends JToggleButton implements InstanceQuery
{
    private static final int NO_FLAGS = 0;

    /**
     * Shared template that supplies the base image and its frame count, margins, icon offsets,
     * text offsets and the disabled text color; it is set only in the constructor.
     */
    private ComponentToolIcon componentTemplate = null;
    /**
     * Per-instance definition that supplies the text, the icon strip and its frame count, and the
     * show-clipped flag used by contains and paintComponent.
     */
    private FrameToolIcon frameComponent = null;
    /**
     * Subtracted from the bounds before images and text are centered, and added to the measured
     * preferred size.
     */
    private Insets borderInsets = null;
    /**
     * Stays null when the frame constructor receives a null frame; getPreferredSize then falls
     * back to the Swing measurement.
     */
    private Skin skin = null;
    /**
     * When non-null, both getPreferredSize variants return this object as is and skip all
     * measuring.
     */
    private Dimension preferredSize = null;
    /**
     * Opaque-pixel shape used for hit testing; while it is null, the rectangular test of the
     * superclass applies.
     */
    private Area regionArea = null;
    /**
     * Bound-expression state copied from the frame definition by applyAttributes; updateBounds
     * locks on this object while it evaluates it.
     */
    private ComponentBounds componentBounds = new ComponentBounds();
    /**
     * Copied from the frame definition by applyAttributes; it is only stored and returned here.
     */
    private String themeWindowID = null;

    // ボタンの一時状態変数
    private boolean hovered = false;
    /**
     * Paint-time selection, which can differ from the model's isSelected while the mouse is held,
     * so the button previews its toggled look.
     */
    private boolean selected = false;

    /**
     * インスタンスを作成し、コンポーネント テンプレートを使用してコンポーネントのさまざまかつ一意のプロパティを定義します。
     * 
     * @param frame このコンポーネントを含むスキン ウィンドウ
     * @param componentIcon コンポーネントのすべての基本プロパティを提供する <tt>ComponentToolIcon</tt>。
     * @param frameIcon このインスタンスに固有のすべてのプロパティを提供する <tt>FrameToolIcon</tt>。
     * @param borderInsets 表示境界の内側。
     */
    public InstanceToggleIcon(SkinFrame frame, ComponentToolIcon componentIcon, FrameToolIcon frameIcon, Insets borderInsets)
    {
        // These fields must be set before applyAttributes and setInstanceBounds run, because
        // updateBounds calls back into getPreferredSize(Graphics), which reads the template, the
        // frame definition and the insets.
        this.componentTemplate = componentIcon;
        this.frameComponent = frameIcon;
        this.borderInsets = borderInsets;

        // With a null frame the skin stays null here; the Skin-based constructor assigns it
        // afterwards.
        if (frame != null)
        {
            this.skin = frame.getSkin();
        }

        // プロパティを適用
        InstanceToolBox.applyAttributes(frameIcon, componentIcon, this);

        // ボタン コンポーネントを設定
        this.setRolloverEnabled(true);
        // Text, mnemonic and icon are set before setInstanceBounds so that the preferred size
        // measured there takes them into account.
        this.setText(frameIcon.getText());
        frameIcon.getMnemonic().applyTo(this);
        this.setIcon(frameIcon.getIconImage());
        // updateBounds returns at once for a null frame, so the Skin-based constructor leaves the
        // bounds unset.
        this.setInstanceBounds(frame);

        // フレームのテーマの変更のリスニングを設定する
        new SkinAdapter(this, frameIcon);

        // 選択状態の変更をリッスン
        this.addChangeListener(new ChangeListener()
        {
            // Runs on every change event the model fires, not only on selection changes, and each
            // time copies the model's selection into the paint flag.
            @Override
            public void stateChanged(ChangeEvent cEvent)
            {
                // 選択状態を取得して再描画
                selected = isSelected();
                repaint();
            }
        });

        // ホバー操作と押下をリッスン
        addMouseListener(new MouseAdapter()
        {
            // マウスのホバーが開始されたことを示す
            @Override
            public void mouseEntered(MouseEvent e)
            {
                // アニメ化のトランジションを開始する可能性
                TransitionThread thread = TransitionThread.beginTransition(InstanceToggleIcon.this, true);

                // The flag changes after the transition has begun and before the end image is
                // captured; keep this order so the captured image shows the hovered look.
                hovered = true;

                if (thread != null)
                {
                    // 終了イメージをキャプチャ
                    thread.captureEndImage();
                }

                repaint();
            }

            // マウスのホバーが終了したことを示す
            @Override
            public void mouseExited(MouseEvent e)
            {
                // アニメ化のトランジションを開始する可能性
                TransitionThread thread = TransitionThread.beginTransition(InstanceToggleIcon.this, false);

                // Mirrors mouseEntered: the flag is cleared first, and only then is the start
                // image captured.
                hovered = false;

                if (thread != null)
                {
                    // 開始イメージをキャプチャ
                    thread.captureStartImage();
                }

                repaint();
            }

            // 押下中は切り替え後の選択状態でペイントする
            @Override
            public void mousePressed(MouseEvent e)
            {
                // アニメーションがまだ進行中の場合終了
                TransitionThread.endTransition(InstanceToggleIcon.this);

                // Previews the state the button will have after the toggle; an unselected button
                // therefore paints with state index 2 while it is held down.
                selected = !isSelected();
                repaint();
            }

            // Ends any transition and copies the model's selection back, which discards the
            // preview that mousePressed set.
            @Override
            public void mouseReleased(MouseEvent e)
            {
                // アニメーションがまだ進行中の場合終了
                TransitionThread.endTransition(InstanceToggleIcon.this);

                // マウスがリリースされたとき実際の選択状態を復元する
                selected = isSelected();
                repaint();
            }
        });
    }

    /**
     * InstanceToggleIcon インスタンスを作成します。コンポーネントを特定のフレームに関連付ける必要がない場合に使用されます。
     * 
     * @param skin このコンポーネントの主要なスキン
     * @param componentIcon コンポーネントのすべての基本プロパティを提供する <tt>ComponentToolIcon</tt>。
     * @param frameIcon このインスタンスに固有のすべてのプロパティを提供する <tt>FrameToolIcon</tt>。
     * @param borderInsets 表示境界の内側。
     */
    public InstanceToggleIcon(Skin skin, ComponentToolIcon componentIcon, FrameToolIcon frameIcon, Insets borderInsets)
    {
        // Delegates with a null frame, so attributes are applied but no bounds are computed, and
        // skin is null until the next statement.
        this((SkinFrame) null, componentIcon, frameIcon, borderInsets);
        this.skin = skin;
    }

    public void setThemeWindowID(String id)
    {
        this.themeWindowID = id;
    }

    public String getThemeWindowID()
    {
        return this.themeWindowID;
    }

    public Insets getBorderInsets()
    {
        return borderInsets;
    }

    public ComponentBounds getComponentBounds()
    {
        return componentBounds;
    }

    /**
     * スキンの設定を適用したツールチップ コンポーネントを作成します。
     */
    @Override
    public JToolTip createToolTip()
    {
        // The tooltip gets the enabled or disabled colors according to this button's enabled state
        // at the moment the tooltip is created.
        return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this));
    }

    /**
     * コンポーネントの現在のサイズに基づいて計算された領域を設定します。 
     * 計算された領域は、コンポーネントの不透明なピクセルを記述します
     * 
     * @param newRegion コンポーネントの不透明なピクセルエリア
     */
    public void setRegionArea(Area newRegion)
    {
        // Called by updateBounds only when the template defines a region and the component's size
        // has changed.
        this.regionArea = newRegion;
    }

    /**
     * 指定された座標がコンポーネントに含まれているかどうかを判断します。 領域が設定されている場合は、その領域にポイントがあるときに true を返します。
     * コンポーネントが親の境界からはみ出し、クリップ表示が無効な場合は false を返します。
     */
    @Override
    public boolean contains(int x, int y)
    {
        // A clipped-out button rejects every point, so it receives no mouse hits even where part
        // of it is on screen.
        if (!frameComponent.getShowClipped() && InstanceToolBox.isOutOfBounds(this))
        {
            return false;
        }

        if (regionArea == null)
        {
            return super.contains(x, y);
        }
        return regionArea.contains(x, y);
    }

    /**
     * 指定された座標がコンポーネントに含まれているかどうかを判断します。 詳細については、{@link #contains(int, int) contains(int, int)} のドキュメントを参照してください。
     * 
     * @param p 判定するポイント
     */
    @Override
    public boolean contains(Point p)
    {
        return contains(p.x, p.y);
    }

    /**
     * 既定の非選択状態の内部状態を復元します ( <tt>hovered</tt> および <tt>selected</tt> フラグ)。 アニメーションの状態もリセットします。
     */
    public void resetState()
    {
        // Ends the transition before clearing the flags so that no animation keeps painting the
        // old state; it does not repaint, so the caller must.
        TransitionThread.endTransition(this);
        selected = false;
        hovered = false;
    }

    /**
     * ペイントコンポーネントの状態を設定します。状態は <tt> ホバーされた</tt> および <tt>選択</tt> フラグで指定されます。
     * 
     * @param hovered フラグ マウスがホバーしている場合に設定します。
     * @param selected ボタンが選択されているかどうかのフラグ。
     */
    public void setStates(boolean hovered, boolean selected)
    {
        // Sets both flags without ending transitions or repainting.
        this.hovered = hovered;
        this.selected = selected;
    }

    /**
     * コンポーネントを有効または無効にします。状態が変わる場合はペイント状態をリセットします。
     * 
     * @param enable 有効および無効な状態。
     */
    @Override
    public void setEnabled(boolean enable)
    {
        // 呼び出しスレッドを検証
        Skin.validateThread();

        // Acts only on a real change: it clears the flags and any transition, so a button disabled
        // while hovered does not come back highlighted.
        if (enable != this.isEnabled())
        {
            // ペイント状態をリセット
            resetState();

            // 有効にするよう設定
            super.setEnabled(enable);
        }
    }

    /**
     * クローズ処理です。このクラスでは何もしません。
     */
    public void close()
    {
        // 設定不要
    }

    /**
     * コンポーネントのバインド文字列を評価し、サイズと位置情報を設定します。
     * 
     * @param frame コンポーネントを含有するフレーム ウィンドウ インスタンス。
     */
    public void setInstanceBounds(SkinFrame frame)
    {
        // Does nothing when frame is null.
        InstanceToolBox.updateBounds(frame, this);
    }

    @Override
    public Dimension getPreferredSize()
    {
        // Without a skin, Swing's measurement is used; otherwise the explicit size is returned, or
        // the size is measured through getPreferredSize(Graphics) with the shared cached Graphics.
        if (skin == null)
        {
            return super.getPreferredSize();
        }

        return InstanceToolBox.resolvePreferredSize(skin, this, preferredSize);
    }

    @Override
    public void setPreferredSize(Dimension preferredSize)
    {
        // Only stores the value and does not call super; a non-null value short-circuits all later
        // measuring.
        this.preferredSize = preferredSize;
    }

    /**
     * 評価された境界を受け取ります。このクラスでは使用しません。
     * 
     * @param bounds 評価されたコンポーネント境界。
     */
    public void setExpressionBounds(Rectangle bounds)
    {
        // 使用しない。
    }

    /**
     * Width is the wider of the image frame and the text width plus 5, plus insets and margins.
     * Height is the image frame plus insets and margins, plus the text height plus 5 when there is
     * text. For example, a 40x120 base image with 3 frames, 30x12 text, 2-pixel insets and no
     * margins give width max(40, 35) + 4 = 44 and height 40 + 4 + 17 = 61, before clamping.
     */
    public Dimension getPreferredSize(Graphics g)
    {
        if (preferredSize != null)
        {
            return preferredSize;
        }

        // グラフィックスの設定を準備
        Skin.prepareGraphics(g);

        Dimension size = new Dimension(0, 0);
        Insets margins = componentTemplate.getAttributes().getMargins();

        // コンポーネントのテキスト境界を取得
        Rectangle2D mainBounds = new Rectangle(0, 0, 0, 0);
        FontMetrics fm = g.getFontMetrics(this.getFont());
        boolean validString = false;

        if ((this.getText() != null) && (this.getText().length() > 0))
        {
            mainBounds = fm.getStringBounds(this.getText(), g);
            validString = true;
        }

        // イメージ フレームのサイズを取得
        ImageIcon baseImage = componentTemplate.getBaseImage();
        int imageWidth = (baseImage == null) ? 0 : baseImage.getIconWidth();
        // Frames are stacked vertically, so the height of one frame is the image height divided by
        // the template's frame count.
        int imageHeight = (baseImage == null) ? 0 : (baseImage.getIconHeight() / componentTemplate.getBaseImageCount());

        if (this.getIcon() != null)
        {
            imageWidth = Math.max(imageWidth, this.getIcon().getIconWidth());
            // The icon is also a vertical strip; in each dimension the larger of the base frame
            // and the icon frame is kept.
            imageHeight = Math.max(imageHeight, this.getIcon().getIconHeight() / frameComponent.getIconImageCount());
        }

        size.width = Math.max(imageWidth, ((int) mainBounds.getWidth() + 5));
        size.width += borderInsets.left + borderInsets.right + margins.right + margins.left;

        // 高さを更新
        size.height = imageHeight;
        size.height += borderInsets.top + borderInsets.bottom + margins.top + margins.bottom;

        if (validString)
        {
            // イメージの下に表示するテキストの高さを加える
            size.height += 0 + ((int) mainBounds.getHeight() + 5);
        }

        // The result is limited to the frame definition's minimum and maximum sizes.
        return InstanceToolBox.clampSize(this, size);
    }

    public JComponent getBaseComponent()
    {
        return this;
    }

    public ComponentTemplate getComponentTemplate()
    {
        return componentTemplate;
    }

    public FrameComponent getFrameComponent()
    {
        return frameComponent;
    }

    /**
     * コンポーネントをペイントするためオーバーライドした Swing のペイント関数です。
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        // 呼び出しスレッドを検証
        Skin.validateThread();

        // Uses the same test as contains, so a clipped button neither paints nor accepts hits.
        if (!frameComponent.getShowClipped() && InstanceToolBox.isOutOfBounds(this))
        {
            // 親の境界の外側にはみ出すコンポーネントをレンダリングしない
            return;
        }

        // 現在のコンポーネント上でアニメーションの遷移がまだアクティブかどうかを確認
        if (TransitionThread.paintTransition(this, g))
        {
            // 遷移がペイントされたため、これ以上の処理はありません。
            return;
        }

        // ホバー状態をペイントできるかどうかを確認
        boolean doPaint = InstanceToolBox.shouldPaint(this);
        // shouldPaint always returns true, so hoverVal equals hovered.
        boolean hoverVal = (hovered && doPaint);
        // sFrame is null for a button outside a skin frame; background clipping is then skipped.
        SkinFrame sFrame = SkinWindow.getSkinFrame(this);

        // コンテンツ ペインにコンポーネントの背景をペイントさせる
        if (sFrame != null)
        {
            sFrame.getSkinContentPane().clipToContent(this, g);
        }

        // テーマのグラフィックス状態を準備
        ThemeGraphics tGraphics = skin.getThemeManager().prepareComponent(sFrame, this, g, borderInsets);

        // 現在のステータス、およびペイントするイメージ インデックスを決定
        int nImageIndex = 0;
        
        // Later checks override earlier ones: disabled (3) beats selected (2), which beats hovered
        // (1), which beats normal (0). A hovered, selected button therefore uses index 2.
        if (hoverVal)
        {
        	nImageIndex = 1;
        }
        
        if (selected)
        {
        	nImageIndex = 2;
        }

        if (!this.isEnabled())
        {
            nImageIndex = 3;
        }

        // The state index is mapped separately by the template and by the frame definition, so the
        // base strip and the icon strip can order their frames differently.
        int nImageIndex2 = componentTemplate.getImageIndex(nImageIndex);
        int nIconImageIndex2 = frameComponent.getIconImageIndex(nImageIndex);

        // ベース イメージのフレームを取得
        ImageIcon baseImage = componentTemplate.getBaseImage();
        int imageWidth = (baseImage == null) ? 0 : baseImage.getIconWidth();
        int imageHeight = (baseImage == null) ? 0 : (baseImage.getIconHeight() / componentTemplate.getBaseImageCount());
        // Source row of the chosen frame; with 40-pixel frames and a mapped index of 2, rows 80 to
        // 119 are copied.
        int offsetY = imageHeight * nImageIndex2;
        int offsetX = 0;

        // アイコン領域の高さ
        int iconRegionHeight = imageHeight;

        // ボーダーを除いたサイズ
        Rectangle rect = this.getBounds();
        // Only the width and height of this inner box are used; drawing positions are relative to
        // the component's origin plus the insets.
        rect.width -= borderInsets.left + borderInsets.right;
        rect.height -= borderInsets.top + borderInsets.bottom;

        // 背景色で塗りつぶす
        g.setColor(this.getBackground());

        // A non-opaque button leaves its background to whatever the content pane clipping painted.
        if (this.isOpaque())
        {
            g.fillRect(borderInsets.left, borderInsets.top, rect.width, rect.height);
        }

        // ボーダー内側の描画開始位置
        int imagePosX2 = borderInsets.left;
        int imagePosY2 = borderInsets.top;

        // The base frame is centered only horizontally and is drawn at the top inset, not centered
        // vertically.
        int imageOffset = (rect.width - imageWidth) / 2;

        // ベース イメージの現在のフレームをペイント
        if (baseImage != null)
        {
            // Source and destination rectangles are the same size, so one frame is copied without
            // scaling.
            g.drawImage(baseImage.getImage(), imageOffset + imagePosX2, imagePosY2, imageOffset + imagePosX2 + imageWidth, imagePosY2 + imageHeight, offsetX, offsetY,
                    offsetX + imageWidth, offsetY + imageHeight, null);
        }

        // アイコンの現在のフレームを中央にペイント
        if (this.getIcon() != null)
        {
            // The cast expects an ImageIcon, which is what the constructor set from
            // frameIcon.getIconImage().
            ImageIcon icon = (ImageIcon) this.getIcon();
            int iconWidth = icon.getIconWidth();
            int iconHeight = (icon.getIconHeight() / frameComponent.getIconImageCount());
            int iconOffsetY = iconHeight * nIconImageIndex2;
            int iconOffsetX = 0;
            // The icon is centered on both axes within the whole inner box, unlike the base image.
            int iconPosX = (rect.width - iconWidth) / 2;
            int iconPosY = (rect.height - iconHeight) / 2;

            // 選択された場合、アイコンの位置をずらす
            if (this.selected && this.isEnabled())
            {
                // The template's pressed-in offset is applied only while the button is selected
                // and enabled: getOffset(0) moves x and getOffset(1) moves y.
                iconPosX += componentTemplate.getOffset(0);
                iconPosY += componentTemplate.getOffset(1);
            }

            // ボーダー内側の位置を加える
            iconPosX += imagePosX2;
            iconPosY += imagePosY2;

            g.drawImage(icon.getImage(), iconPosX, iconPosY, iconPosX + iconWidth, iconPosY + iconHeight, iconOffsetX, iconOffsetY, iconOffsetX + iconWidth, iconOffsetY + iconHeight,
                    null);
        }

        // コンポーネントのテキスト境界を取得
        Rectangle2D bounds = new Rectangle(0, 0, 0, 0);
        FontMetrics fm = g.getFontMetrics(this.getFont());
        boolean validString = false;

        if ((this.getText() != null) && (this.getText().length() > 0))
        {
            bounds = fm.getStringBounds(this.getText(), g);
            validString = true;
        }

        // ラベルのテキストと下線をペイント
        if (validString)
        {
            // 有効状態に基づいて前景色を変更
            if (!this.isEnabled())
            {
                g.setColor(componentTemplate.getAttributes().getDisabledColor());
            }
            else
            {
                g.setColor(this.getForeground());
            }

            // テキストを水平中央、アイコン領域の下に配置
            int textOffsetX = (rect.width - (int) bounds.getWidth()) / 2 + componentTemplate.getTextOffset(0);
            // posY is the top inset plus the base frame height plus the font height plus the
            // template's y offset; with a top inset of 2, a 40-pixel frame, a font height of 15
            // and no offset, posY is 57, and the baseline is drawn at 57 minus the max descent
            // plus 1.
            int posY = imagePosY2 + iconRegionHeight + 0 + fm.getHeight() + componentTemplate.getTextOffset(1);

            // For every state other than MODE_FADE_IN, the text rectangle and color are handed to
            // TransitionThread. In that case text is drawn only when hovered and not in
            // MODE_FADE_OUT, and the method returns early without the focus box or underlines.
            int currentState = TransitionThread.getAnimationState(this);
            Rectangle dimRect = null;

            if (currentState != TransitionThread.MODE_FADE_IN)
            {
                // アニメーション中はテキスト情報を遷移に渡す
                dimRect = new Rectangle(textOffsetX, (posY - (int) bounds.getHeight()), (int) bounds.getWidth(), (int) bounds.getHeight());
                TransitionThread.setTextInfo(this, this.getText(), dimRect, g.getColor());

                if (hoverVal && (currentState != TransitionThread.MODE_FADE_OUT))
                {
                    // ホバー中はテキストを描画
                    g.drawString(this.getText(), textOffsetX, (posY - fm.getMaxDescent() + 1));
                }

                // テーマのグラフィックス状態を復元
                skin.getThemeManager().restoreComponent(this, tGraphics);
                // This early return skips the restore at the end of the method, so it has to
                // restore the theme graphics state itself.
                return;
            }

            // テキストを描画
            g.drawString(this.getText(), textOffsetX, (posY - fm.getMaxDescent() + 1));

            // The focus box needs both the frame's showFocus setting and focus; the color is
            // restored afterwards so the underline uses the text color.
            if (this.hasFocus() && this.isEnabled())
            {
                if (sFrame != null)
                {
                    // フレームがフォーカス表示を有効にしている場合、現在のフォーカスを描画します。
                    if (sFrame.showFocus())
                    {
                        // ボタンに現在の焦点があるため、焦点の色で境界を描画
                        Color oPaint = g.getColor();
                        g.setColor(skin.getFocusColor());
                        g.drawRect(textOffsetX - 2, posY - (int) bounds.getHeight(), ((int) bounds.getWidth() + 4), ((int) bounds.getHeight()));
                        g.setColor(oPaint);
                    }
                }
            }

            // While hovered the whole text is underlined one pixel above posY; otherwise only the
            // mnemonic character is underlined.
            if (hoverVal && this.isEnabled())
            {
                // ホバー中はテキスト全体に下線を引く
                g.drawLine(textOffsetX, (posY - 1), (textOffsetX + (int) bounds.getWidth()), (posY - 1));
            }
            else
            {
                // テキスト内のニーモニック文字に下線を引く
                String text = this.getText();
                int iUnderLen = 0;
                int iMnemonicPos = Mnemonic.indexOfMnemonic(this, text);

                // Checking the index against the text length before calling substring means an
                // out-of-range index draws nothing; the underline starts at the width of the text
                // that precedes it.
                if (iMnemonicPos >= 0)
                {
                    // ニーモニックが定義されているので、これがテキスト領域内かどうかを確認。
                    // その開始位置を計算し、アンダーラインを描画
                    if (iMnemonicPos < text.length())
                    {
                        Rectangle2D preRect = fm.getStringBounds(text.substring(0, iMnemonicPos), g);
                        Rectangle2D underRect = fm.getStringBounds(text.substring(iMnemonicPos, iMnemonicPos + 1), g);
                        int preLen = (int) preRect.getWidth();
                        iUnderLen = (int) underRect.getWidth();

                        // ニーモニックの下線を引く
                        g.drawLine((textOffsetX + preLen), (posY - 1), ((textOffsetX + preLen) + iUnderLen), (posY - 1));
                    }
                }
            }
        }
           
        // テーマのグラフィックス状態を復元
        skin.getThemeManager().restoreComponent(this, tGraphics);
    }
}
