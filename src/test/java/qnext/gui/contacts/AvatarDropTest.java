/*
 * Delivers a file drop straight to the avatar panel's DropTarget on the Swing thread, using a
 * hand-made DropTargetDropEvent. It then checks the result in two places: the bytes under the
 * core's private avatar key in its persist store, decoded through PeerDescription, and the PNG the
 * server writes under its data directory. The fixture has to register, log on and start up before
 * the drop, and it is closed in finally.
 */
package qnext.gui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalrelix.skin.InstancePanel;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.server.QnextServerCore;
import qnext.gui.contacts.MainWindowFixture.Step;

/**
 * A picture file dropped on the main window's avatar: scaled to the three avatar sizes, kept as
 * the account's avatar in its persistent store and uploaded to the stand-in server.
 */
public class AvatarDropTest {

	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	@Test
	public void droppedPictureScaledAndStored() throws Exception {
		final StandinFixture s = new StandinFixture(scratch.getRoot());
		try {
			final int uid = s.register("dora", "pw-dora-1");
			s.logOn(uid, "dora", "pw-dora-1");
			s.startUp();
			final File picture = scratch.newFile("portrait.png");
			// A 200x160 picture has a 5:4 ratio, which the expected sizes 30x24, 60x48 and 120x96
			// keep.
			ImageIO.write(new BufferedImage(200, 160, BufferedImage.TYPE_INT_RGB), "png", picture);

			// A one-slot array, so the anonymous event subclass can record a rejection through a
			// final local.
			final boolean[] rejected = new boolean[1];
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					InstancePanel holder = s.window.main.getSkinContentPane().findComponent("MAIN.account.avatar", InstancePanel.class);
					DropTarget target = holder.getDropTarget();
					// Offers only javaFileListFlavor and answers with a one-element list holding
					// the picture, which is the shape a desktop file drop has.
					final Transferable files = new Transferable() {
						public DataFlavor[] getTransferDataFlavors() {
							return new DataFlavor[] { DataFlavor.javaFileListFlavor };
						}

						public boolean isDataFlavorSupported(DataFlavor flavor) {
							return DataFlavor.javaFileListFlavor.equals(flavor);
						}

						public Object getTransferData(DataFlavor flavor) {
							return Collections.singletonList(picture);
						}
					};
					// the drop as the desktop delivers it, without a native drag
					target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(10, 10), DnDConstants.ACTION_COPY,
							DnDConstants.ACTION_COPY) {
						// No real drag backs this event, so its flavors and transferable come from
						// the files object, and acceptDrop does nothing.
						public DataFlavor[] getCurrentDataFlavors() {
							return files.getTransferDataFlavors();
						}

						public Transferable getTransferable() {
							return files;
						}

						public void acceptDrop(int dropAction) {
						}

						public void rejectDrop() {
							rejected[0] = true;
						}
					});
					return null;
				}
			});
			assertFalse("the drop is taken", rejected[0]);

			// the account's avatar as the start-up reloads it (QnextServerCore.loadAccountAvatar)
			Field key = QnextServerCore.class.getDeclaredField("ACCOUNT_AVATAR_KEY");
			key.setAccessible(true);
			byte[] kept = (byte[]) s.core.getPersistStore().get((String) key.get(null));
			assertNotNull("the avatar is stored for the account", kept);
			// Decoding the kept bytes gives the three icon sizes, and each one is checked below.
			PeerDescription avatar = new PeerDescription(kept, false);
			assertEquals(30, avatar.avatar_small.getIconWidth());
			assertEquals(24, avatar.avatar_small.getIconHeight());
			assertEquals(60, avatar.avatar.getIconWidth());
			assertEquals(48, avatar.avatar.getIconHeight());
			assertEquals(120, avatar.avatar_large.getIconWidth());
			assertEquals(96, avatar.avatar_large.getIconHeight());

			// the server's copy, as contacts fetch it
			final File uploaded = new File(s.data, "redirect/users/" + uid + ".png");
			final BufferedImage[] onServer = new BufferedImage[1];
			assertTrue("the avatar reaches the server", StandinFixture.await(new Step() {
				public Object run() {
					try {
						// The step is true only once the file is non-empty and ImageIO decodes it;
						// a read error or a null image counts as not there yet.
						onServer[0] = uploaded.length() > 0 ? ImageIO.read(uploaded) : null;
					} catch (Exception e) {
						onServer[0] = null;
					}
					return onServer[0] != null;
				}
			}));
			// The server's copy is the medium size, 60x48.
			assertEquals(60, onServer[0].getWidth());
			assertEquals(48, onServer[0].getHeight());
		} finally {
			s.close();
		}
	}
}
