/*
 * A render-timing demo. It builds a dialog holding an image, a mirrored reflection panel and two
 * DisplayJAI skew panes, and on a redraw, mirror or skew action it paints the chosen component
 * 5000 times synchronously, then reports the total and per-paint time in the status label. The
 * source icon is taken from the image component during the build. The skew panes copy it into
 * their buffers once, while MirrorPanel flips and masks it again on every paint. buildDialog must
 * finish before any paint or action, since both use the fields it sets.
 */
package qnext.client.dialog.demo;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.utility.ImageTools;
import com.sun.media.jai.widget.DisplayJAI;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import qnext.client.server.QnextServerCore;

public class VideoTestDialog implements ApplicationCallback
	{
	// --- sample sizes
	private static final int SAMPLE_COUNT = 5000;
	/**
	 * Peak opacity of the reflection at its top row, as a fraction that is later scaled by 255.
	 */
	private static final float MIRROR_ALPHA = 0.4F;
	/**
	 * The source is 352 by 288; the mirror uses its lower 144 rows.
	 */
	private static final int SAMPLE_WIDTH = 352;
	private static final int SOURCE_HEIGHT = 288;
	private static final int PANEL_HEIGHT = 144;
	private static final int SKEW_OFFSET = 260;
	private static final int SKEW_HEIGHT = 408;
	private static final int SKEW_SHIFT = 50;

	private QnextServerCore app = null;
	private SkinDialog dialog = null;
	private InstanceLabel statusLabel;
	private InstanceImage imageView;
	private ImageIcon sourceIcon;
	private MirrorPanel mirrorPanel;
	private VideoSkewPane skewLeft;
	private VideoSkewPane skewRight;

	public VideoTestDialog(QnextServerCore app)
		{
		this.app = app;
		try
			{
			buildDialog();
			}
		catch (Exception exception)
			{
			exception.printStackTrace();
			}
		}

	public void show()
		{
		Skin.validateThread();
		if (dialog != null)
			{
			dialog.setVisible(true);
			}
		}

	public void hide()
		{
		Skin.validateThread();
		if (dialog != null)
			{
			dialog.setVisible(false);
			}
		}

	public void close()
		{
		Skin.validateThread();

		if (dialog != null)
			{
			dialog.dispose();
			}
		}

	void buildDialog() throws Exception
		{
		dialog = new SkinDialog(app.skin, this, app.getFrame(), "VIDEO.TEST", true, null);

		statusLabel = dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);
		imageView = dialog.getSkinContentPane().findComponent("Image", InstanceImage.class);

		InstancePanel mirror = dialog.getSkinContentPane().findComponent("Mirror", InstancePanel.class);
		mirror.setLayout(new BorderLayout());
		// The panel fills its skin panel through BorderLayout.CENTER, as both skew panes do below.
		mirror.add(mirrorPanel = new MirrorPanel(), BorderLayout.CENTER);

		InstancePanel skewl = dialog.getSkinContentPane().findComponent("Skew.Left", InstancePanel.class);
		skewl.setLayout(new BorderLayout());
		skewl.add(skewLeft = new VideoSkewPane(true), BorderLayout.CENTER);

		InstancePanel skewr = dialog.getSkinContentPane().findComponent("Skew.Right", InstancePanel.class);
		skewr.setLayout(new BorderLayout());
		skewr.add(skewRight = new VideoSkewPane(false), BorderLayout.CENTER);

		// The cast assumes the image component's icon is an ImageIcon; drawSource reads
		// sourceIcon, so it must come after this assignment.
		sourceIcon = (ImageIcon)imageView.getIcon();
		skewLeft.drawSource();
		skewRight.drawSource();
		}

	private void timeRedraw(JComponent component)
		{
		statusLabel.setText("Redraw test in progress...");
		// paintImmediately draws the message now instead of queuing a repaint that the timing loop
		// would delay.
		statusLabel.paintImmediately(new Rectangle(0, 0, statusLabel.getWidth(), statusLabel.getHeight()));

		long start = System.currentTimeMillis();
		Rectangle r = new Rectangle(0, 0, component.getWidth(), component.getHeight());
		// Each pass repaints the whole component synchronously.
		for (int i = 0; i < SAMPLE_COUNT; i++)
			component.paintImmediately(r);

		long end = System.currentTimeMillis();
		// Multiplying by 1.0 makes the division floating point. Example: 2500 ms total gives
		// 2500.0 / 5000 = 0.5 ms per sample.
		statusLabel.setText(
			"Render Time: " + (end - start) + " ms, " + ((1.0 * end - start) / SAMPLE_COUNT) + " ms per sample");
		}

	public void parseAction(InstanceQuery query, String[] args, int action)
		{
		// The second atom picks the target; the skew action times only the right pane.
		if (args[1].equals("redraw"))
			timeRedraw(imageView);
		else if (args[1].equals("mirror"))
			timeRedraw(mirrorPanel);
		else if (args[1].equals("skew"))
			timeRedraw(skewRight);
		}

	public class VideoSkewPane extends DisplayJAI
		{
		BufferedImage buffer;
		Graphics2D bufferGraphics;
		RenderedImage renderedImage;
		private boolean leftSide;

		public VideoSkewPane(boolean isLeftSide)
			{
			leftSide = isLeftSide;
			setOpaque(false);
			// The buffer is 352 wide and 408 tall, and ARGB, so areas that are never drawn stay
			// transparent.
			buffer = new BufferedImage(SAMPLE_WIDTH, SKEW_HEIGHT, BufferedImage.TYPE_INT_ARGB);
			bufferGraphics = (Graphics2D)buffer.getGraphics();
			// A fully transparent background together with setOpaque(false) lets the panel behind
			// show through.
			setBackground(new Color(0.0F, 0.0F, 0.0F, 0.0F));
			}

		public void drawSource()
			{
			// Draws the source once into the top-left of the off-screen buffer; buildDialog calls
			// it after sourceIcon is set.
			bufferGraphics.drawImage(sourceIcon.getImage(), 0, 0, null);
			}

		@Override
		public void paintComponent(Graphics graphics)
			{
			// Rendering hints are applied to the incoming graphics before DisplayJAI paints.
			ImageTools.optimizeGraphics((Graphics2D)graphics);
			super.paintComponent(graphics);
			}
		}

	public class MirrorPanel extends JPanel
		{
		BufferedImage flipBuffer;
		BufferedImage gradientMask;
		BufferedImage outputBuffer;
		Graphics2D flipGraphics;
		Graphics2D outputGraphics;

		public MirrorPanel()
			{
			setOpaque(false);
			flipBuffer = new BufferedImage(SAMPLE_WIDTH, PANEL_HEIGHT, BufferedImage.TYPE_INT_ARGB);
			gradientMask = new BufferedImage(SAMPLE_WIDTH, PANEL_HEIGHT, BufferedImage.TYPE_INT_ARGB);
			outputBuffer = new BufferedImage(SAMPLE_WIDTH, PANEL_HEIGHT, BufferedImage.TYPE_INT_ARGB);

			flipGraphics = (Graphics2D)flipBuffer.getGraphics();
			// The negative scale flips y, so drawing into flipBuffer must use negative y
			// coordinates to land inside it.
			flipGraphics.scale(1.0, -1.0);
			outputGraphics = (Graphics2D)outputBuffer.getGraphics();

			for (int row = 0; row < gradientMask.getHeight(); row++)
				{
				// Opacity falls linearly from 0.4 at row 0 toward 0 at the bottom, with black
				// color bits. Example: row 72 of 144 gives (0.4 - 0.5 * 0.4) * 255 = 51, shifted
				// into the alpha byte; row 0 gives 102.
				int argb = (int)((MIRROR_ALPHA - ((float)row / flipBuffer.getHeight() * MIRROR_ALPHA)) * 255) << 24;
				for (int col = 0; col < gradientMask.getWidth(); col++)
					{
					gradientMask.setRGB(col, row, argb);
					}
				}
			}

		@Override
		protected void paintComponent(Graphics graphics)
			{
			// SRC overwrites the whole output buffer with the mask, which also clears the previous
			// frame.
			outputGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
			outputGraphics.drawImage(gradientMask, 0, 0, null);

			// Source rows 144 to 288, the lower half, are drawn to y -144 to 0, which the flip
			// maps to rows 144 down to 0, so the bottom source row ends up at the top.
			flipGraphics.drawImage(sourceIcon.getImage(), 0, -PANEL_HEIGHT, SAMPLE_WIDTH, 0, 0, PANEL_HEIGHT, SAMPLE_WIDTH, SOURCE_HEIGHT, null);
			// SRC_IN keeps the flipped pixels only at the mask's opacity, which produces the
			// fading reflection.
			outputGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN));
			outputGraphics.drawImage(flipBuffer, 0, 0, null);

			// The finished buffer is drawn at the panel origin without scaling.
			graphics.drawImage(outputBuffer, 0, 0, null);
			}
		}
	}
