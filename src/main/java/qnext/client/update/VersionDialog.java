package qnext.client.update;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.InstanceTextPane;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinApplication;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;

import qnext.client.internal.QnextServerLayer;
import qnext.client.internal.ServerResponse;
import qnext.client.internal.URLByteListener;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.server.QnextServerCore;
import qnext.client.update.UpdateEntry;
import qnext.protocol.ErrorCodes;

/**
 * This class manages the version dialog. It downloads updated components from
 * the update server, verifies the downloaded JAR files and installs them.
 */

public final class VersionDialog implements ApplicationCallback {
	private static final String POSTPROCESS_SH = "postprocess.sh";
	private static final String POSTPROCESS_BAT = "postprocess.bat";
	private static final String POSTPROCESS_SH_MAC = "postprocess.sh";
	private static final int COUNTDOWN_SECONDS = 30;
	private static final String PENDING_SUFFIX = ".pending";
	private static final String UPDATE_TEMP_FILE = "update.tmp";
	private QnextServerCore controller = null;
	private SkinApplication application = null;
	private InstanceTable versionTable = null;
	private InstanceButton proceedButton = null;
	private InstanceButton cancelButton = null;
	private InstanceCheckBox autoCheckBox = null;
	private InstanceLabel resultLabel = null;
	private InstanceLabel infoLabel = null;
	protected ArrayList<UpdateEntry> versionEvents = null;
	private VersionTableModel tableModel = null;
	private UpdateThread updateThread = null;
	private StatusControl statusControl = null;
	private boolean selfUpdate = false;
	private boolean updating = false;
	private Timer countdownTimer = null;
	private int countdownSeconds = COUNTDOWN_SECONDS;
	private boolean timedRestart = false;

	/**
	 * Creates a new version dialog.
	 * 
	 * @param controller The owner of this dialog.
	 */

	public VersionDialog(QnextServerCore controller) {
		Skin.validateThread();

		this.controller = controller;
		tableModel = new VersionTableModel(this, controller);
		try {
			initializeControls();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// While installing, prevent closing the window because we need the
		// application instance to still be up while copying files over the
		// existing application source.
		//

		application.addSkinFrameListener(new SkinFrameAdapter() {
			public boolean windowHide() {
				if (updating) {
					SoundEffects.play("error");
					return false;
				} else {
					controller.qnextApp.versionCheckComplete(false);
					return true;
				}
			}
		});

	}

	/**
	 * @return True if the application's own JAR is among the entries being
	 *         updated.
	 */

	public boolean isSelfUpdate() {
		return selfUpdate;
	}

	/**
	 * If the list of entries being downloaded contains the indicated entry key,
	 * that entry is promoted to the top of the list. This is used to set a
	 * priority of which files download first. If the requested entry was found
	 * on the list, true is returned; otherwise, false.
	 */

	public boolean promoteEntry(String key) {
		for (int i = 0; i < versionEvents.size(); i++) {
			UpdateEntry entry = versionEvents.get(i);
			if (entry.getInfo().getName().toLowerCase().startsWith(key)) {
				if (i > 0) {
					UpdateEntry first = versionEvents.get(0);
					versionEvents.set(0, entry);
					versionEvents.set(i, first);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Prioritizes the list of download entries, such that important entries are
	 * downloaded before others.
	 */

	public void prioritizeEntries() {
		promoteEntry("win32.jar");
		promoteEntry("mac.jar");
		promoteEntry("linux.jar");
		selfUpdate = promoteEntry(controller.getJarName());
		promoteEntry("lib/eim.jar");
		promoteEntry("jmf");
		promoteEntry("jvm.");
	}

	/**
	 * Sets the list of version entries that are being updated.
	 */

	public void setVersionEvents(ArrayList<UpdateEntry> versionEvents) {
		this.versionEvents = versionEvents;
	}

	/**
	 * Starts the automatic countdown and shows the dialog.
	 */

	public void startAutoCountdown() {
		Skin.validateThread();

		AbstractAction countdownAction = new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				if (countdownSeconds > 0) {
					countdownSeconds--;
					updateCountdownLabel();
					if (countdownSeconds == 0)
						proceedUpdate();
				}
			}
		};

		if (application != null) {
			countdownTimer = new Timer(1000, countdownAction);
			countdownTimer.start();
			application.setVisible(true);
			application.toFront();
		}
	}

	/**
	 * Updates the countdown text of the automatic option checkbox.
	 */

	private void updateCountdownLabel() {
		Skin.validateThread();
		String timerString = countdownTimer != null ? Integer
				.toString(countdownSeconds) : "--";
		String countdownVal = controller.skin
				.findStringTableEntry(timedRestart ? "version.status.Auto"
						: "version.Auto");
		String label = Toolbox.replaceAll(countdownVal, "%1", timerString);
		autoCheckBox.setText(label);

		// Resize the parent container so that the layout reflects the updated
		// checkbox text.
		//

		application.getSkinContentPane().resizeComponents(
				autoCheckBox.getParent());
	}

	public void parseAction(InstanceQuery parent, String[] tokens, int argc) {
		Skin.validateThread();
		if (argc > 2) {
			if (tokens[2].equalsIgnoreCase("proceed"))
				proceedUpdate();
			else if (tokens[2].equalsIgnoreCase("auto")) {

				// Clicking on the automatic option checkbox disables the
				// countdown timer.
				//

				if (countdownTimer != null) {
					countdownTimer.stop();
					countdownTimer = null;
					autoCheckBox.setEnabled(false);
					updateCountdownLabel();
				}
			}
		}
	}

	/**
	 * Sets up the dialog prior to download.
	 */

	private void initializeControls() throws Exception {
		Skin.validateThread();
		application = new SkinApplication();
		application.initializeSkin(controller.skin, this, "VERSION", true, true);
		application.setIconImage(Toolkit.getDefaultToolkit().createImage(
				getClass().getResource("/qnext/resources/xml/main.png")));

		// Set the control menu of the host window.
		//

		int handle = controller.nativeLink.getWindowHandle(application
				.getTitle());
		controller.nativeLink.setControlMenu(handle, true, false);

		// Lookup major controls for later inter-thread use.
		//

		versionTable = application.getSkinContentPane()
				.findComponent("VERSION.table", InstanceTable.class);
		proceedButton = application.getSkinContentPane()
				.findComponent("VERSION.proceed", InstanceButton.class);
		cancelButton = application.getSkinContentPane()
				.findComponent("VERSION.cancel", InstanceButton.class);
		autoCheckBox = application.getSkinContentPane()
				.findComponent("VERSION.auto", InstanceCheckBox.class);
		resultLabel = application.getSkinContentPane()
				.findComponent("VERSION.results", InstanceLabel.class);
		infoLabel = application.getSkinContentPane()
				.findComponent("VERSION.info", InstanceLabel.class);

		if (versionTable != null && proceedButton != null) {
			versionTable.setModel(tableModel);
			versionTable.setDefaultRenderer(JLabel.class,
					new PercentCellRenderer());
			versionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			// Multiply the table width by the column ratios and precisely
			// size the columns accordingly.
			//

			int tableWidth = versionTable.getSize().width;
			versionTable
					.getColumn(tableModel.columnNames[VersionTableModel.COLUMN_FILE])
					.setPreferredWidth(
							tableWidth
									* 38
									/ 100);
			versionTable
					.getColumn(tableModel.columnNames[VersionTableModel.COLUMN_SIZE])
					.setPreferredWidth(
							tableWidth
									* 12
									/ 100);
			versionTable
					.getColumn(tableModel.columnNames[VersionTableModel.COLUMN_VERSION])
					.setPreferredWidth(
							tableWidth
									* 18
									/ 100);
		}

		// Bind the main status label to an object for managing transiency of
		// messages which should only display for a temporary duration.
		//

		InstanceLabel statusLabel = application
				.getSkinContentPane().findComponent("Status",
						InstanceLabel.class);

		// Create a status control for managing the single main status label.
		//

		statusControl = new StatusControl(statusLabel);
		Color errorColor = controller.skin.resolveColor("Status.Error.Color",
				new Color(128, 0, 0));
		statusControl.registerIdentity(StatusControl.ERROR_ID, "error",
				errorColor);

		// Enable the automatic countdown option.
		//

		autoCheckBox.setSelected(true);
		updateCountdownLabel();
		InstanceTextPane infoPane = (InstanceTextPane) controller.skin.utility
				.createTemplateTextEdit(false, true);
		JScrollPane pane = controller.skin.utility.wrapInScrollPane(infoPane,
				"Default.ScrollPane.Borderless");
		pane.setViewportBorder(null);
		proceedButton.requestFocusInWindow();
	}

	/**
	 * Sets a progress message in the status label of the download dialog.
	 */

	protected void setProgressText(String text, boolean instantaneous) {
		if (instantaneous) {
			statusControl.setStatus("");
			statusControl.setTimedStatus(StatusControl.ERROR_ID, text);
		} else
			statusControl.setStatus(text);
	}

	/**
	 * Forces a UI repaint on the specified version event.
	 */

	protected void repaintEntry(final UpdateEntry entry) {
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				int index = versionEvents.indexOf(entry);
				if (index >= 0) {
					Rectangle rect = versionTable
							.getCellRect(index,
									VersionTableModel.COLUMN_STATUS, false);
					versionTable.repaint(rect);
				}
			}
		});

	}

	/**
	 * Starts the download process, or restarts the application if the
	 * download process has already been started.
	 */

	private synchronized void proceedUpdate() {
		Skin.validateThread();
		if (updateThread == null) {
			if (countdownTimer != null) {
				countdownTimer.stop();
				countdownTimer = null;
				updateCountdownLabel();
			}

			proceedButton.setEnabled(false);
			cancelButton.setEnabled(false);
			autoCheckBox.setEnabled(false);
			resultLabel
					.setText(controller.skin
							.findStringTableEntry("version.update.progress"));

			updateThread = new UpdateThread();
			updateThread.start();
		} else
			controller.serverBridge.applicationRestart();
	}

	/**
	 * Displays a concluding message when the download stage is finished.
	 * 
	 * @param key Result key.
	 * @param auto True if the autorestart timer should be enabled; otherwise,
	 *            false.
	 */

	private synchronized void showFinalResult(String key, boolean auto) {
		Skin.validateThread();
		timedRestart = true;
		countdownSeconds = COUNTDOWN_SECONDS;
		proceedButton.setEnabled(true);
		proceedButton.setText(controller.skin.findStringTableEntry("restart"));
		cancelButton.setEnabled(true);
		resultLabel.setText(controller.skin.findStringTableEntry(key));
		infoLabel.setForeground(controller.skin.resolveColor(
				"Text.Disabled.Foreground", Color.GRAY));
		autoCheckBox.setSelected(auto);
		autoCheckBox.setEnabled(auto);

		if (!auto) {
			String error = controller.skin
					.findStringTableEntry("version.error.Auto");
			autoCheckBox.setText(error);
		} else
			updateCountdownLabel();

		SkinWindow.updateSizedWindow(application, true, true);

		// Start the timed restart process only if this flag is set.
		//

		if (auto) {
			AbstractAction restartAction = new AbstractAction() {
				public void actionPerformed(ActionEvent event) {
					if (countdownSeconds > 0) {
						countdownSeconds--;
						updateCountdownLabel();
						if (countdownSeconds == 0)
							proceedUpdate();
					}
				}
			};

			// This timer triggers the restart when the countdown ends.
			//

			countdownTimer = new Timer(1000, restartAction);
			updateCountdownLabel();
			countdownTimer.start();
		}
	}

	/**
	 * Invokes the concluding message behavior using the main event queue.
	 * 
	 * @param key Result key.
	 * @param auto True if restarting should be automatic (no user prompt);
	 *            otherwise, false.
	 */

	private void showFinalResultLater(final String key, final boolean auto) {
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				showFinalResult(key, auto);
			}
		});
	}

	/**
	 * This private class performs the actual operation of downloading files
	 * from the update server. It notifies the host class about progress, and
	 * performs the JAR validation functions. It is also responsible for
	 * unpacking and installing the downloaded files.
	 */

	private class UpdateThread extends Thread implements URLByteListener {
		boolean cancelled = false;
		boolean failed = false;
		boolean restartNeeded = false;
		private long bytesReceived = 0;
		private FileOutputStream outputStream = null;
		long startTime = 0;
		long lastUpdate = 0;
		private String transferLabel = controller.skin
				.findStringTableEntry("controlpanel.version.transfer");
		private String bpsLabel = controller.skin
				.findStringTableEntry("controlpanel.version.Bps");
		private String kbpsLabel = controller.skin
				.findStringTableEntry("controlpanel.version.KBps");
		UpdateEntry currentEntry = null;

		private UpdateThread() {
			setName("Version update thread");
		}

		/**
		 * Flags the download operation as being cancelled.
		 */

		public void cancel() {
			cancelled = true;
		}

		/**
		 * Called as bytes are being received from the server URL source.
		 */

		public synchronized void bytesIn(byte[] data, long count) {
			if (failed)
				return;

			try {
				outputStream.write(data, 0, (int) count);
				bytesReceived += count;
			} catch (Throwable ex) {
				ex.printStackTrace();
				currentEntry.setState(UpdateEntry.STATE_WRITE_ERROR);
				failed = true;
				return;
			}

			// Notify the entry that a download is in progress. This will repaint
			// the cell if the value has indeed changed.
			//

			currentEntry.setState(UpdateEntry.STATE_TRANSFERRING);
			currentEntry.setBytesDone(bytesReceived);

			// Assure that we do not overwrite disk contents with more bytes
			// than the size we were told to expect by the server.
			//

			if (bytesReceived > currentEntry.getInfo().getSize()) {
				currentEntry.setState(UpdateEntry.STATE_TOO_LARGE);
				failed = true;
				return;
			} else {
				long currentTime = System.currentTimeMillis();

				if (lastUpdate == 0)
					lastUpdate = currentTime;
				if (startTime == 0)
					startTime = currentTime;

				long timeDelta = currentTime - lastUpdate;
				try {
					if (timeDelta > 1000) {
						long bytesPerSecond = bytesReceived * 1000
								/ (currentTime - startTime);
						String units = bpsLabel;
						if (bytesPerSecond >= 1024) {
							bytesPerSecond /= 1024;
							units = kbpsLabel;
						}
						String label = Toolbox.replaceAll(transferLabel, "%1",
								Long.toString(bytesPerSecond));
						label = Toolbox.replaceAll(label, "%2", units);
						VersionDialog.this.setProgressText(label, false);
						lastUpdate = currentTime;
					}
				} catch (Throwable ex) {

				}
			}
		}

		public boolean getContinue() {
			return !cancelled && !failed;
		}

		/**
		 * Sets the status of the download transaction.
		 */

		public void setStatus(int status) {
			switch (status) {
			case URLByteListener.STATUS_CONNECTING:
				currentEntry.setState(UpdateEntry.STATE_VERIFYING);
				break;

			case URLByteListener.STATUS_COMPLETE:
				currentEntry.setState(UpdateEntry.STATE_COMPLETE);
				break;

			case URLByteListener.STATUS_ERROR:
				failed = true;
				currentEntry.setState(UpdateEntry.STATE_FAILED);
				break;
			}
		}

		/**
		 * Determines whether this file is a pending update file which is
		 * exactly the same version that we are currently running.
		 * 
		 * @param file Path to verify.
		 * @return True if this file is synonymous with the active installed
		 *         update file; otherwise, false.
		 */

		private boolean isCurrentVersion(String file) {
			try {
				String pendingName = controller.getJarName() + PENDING_SUFFIX;
				if (!pendingName.equalsIgnoreCase(new File(file).getName()))
					return false;

				// This file is a pending update. Does it have a key?
				//

				String key = controller.qnextApp.getControlKey(file);
				if (key == null)
					return false;

				// Obtain the component info for this instance.
				//

				ComponentInfo ci = controller.versionScanner
						.findByName("qnext.jar");
				if (ci == null)
					return false;

				int[] clientParts = ci.getVersion().getParts();
				StringTokenizer st = new StringTokenizer(key, ";");
				while (st.hasMoreTokens()) {
					String token = st.nextToken().trim();
					VersionNumber pendingVersion = ci.getVersion();
					int[] pendingParts = VersionNumber.parseParts(token);

					if (pendingParts.length != clientParts.length)
						continue;

					boolean matching = true;
					for (int i = 0; i < pendingParts.length; i++) {
						if (pendingParts[i] != clientParts[i]) {
							matching = false;
							break;
						}
					}

					if (matching)
						return true;
				}

				return false;
			} catch (Exception ex) {
				return false;
			}
		}

		/**
		 * Verifies that this JAR was generated by the company. If it fails
		 * verification, the file is deleted and the entry is marked invalid.
		 */

		private void verifyJar(String fileName) {

			// If this file is a pending update of the version we are currently
			// running, allow it to proceed quietly.
			//

			if (isCurrentVersion(fileName))
				return;

			// Verify the integrity of the downloaded file. If verification
			// fails, delete the downloaded file and mark the entry invalid.
			//

			try {
				controller.qnextApp.verifyJar(fileName);
			} catch (Exception ex) {
				ex.printStackTrace();
				File file = new File(fileName);

				try {
					if (!file.delete())
						file.deleteOnExit();
				} catch (Exception ex2) {
				}

				currentEntry.setState(UpdateEntry.STATE_INVALID);
				failed = true;
			}
		}

		/**
		 * Runs post-processing commands which belong in the specified install
		 * folder, if applicable.
		 */

		private void runPostProcess(String installFolder) {
			String postProcessCmd = installFolder;
			if (Toolbox.getOS() == Toolbox.WINDOWS)
				postProcessCmd += POSTPROCESS_BAT;
			else if (Toolbox.getOS() == Toolbox.LINUX)
				postProcessCmd += POSTPROCESS_SH_MAC;
			else if (Toolbox.getOS() == Toolbox.MAC)
				postProcessCmd += POSTPROCESS_SH;
			else
				return;

			File file = new File(postProcessCmd);
			if (!file.exists())
				return;

			try {
				controller.nativeLink.increasePrivs();
				controller.nativeLink.execute(postProcessCmd);
			} finally {
				controller.nativeLink.restorePrivs();
			}

			if (!file.delete())
				file.deleteOnExit();
		}

		/**
		 * Extracts a single entry from a JAR file to the specified location.
		 * 
		 * @param jar JarFile to process.
		 * @param entryName Name of the desired entry.
		 * @param targetName Name to force to the resulting extraction.
		 * @throws Exception May be caused by a file IO error or a general JAR
		 *             error.
		 * @return True if written successfully; otherwise false.
		 */

		public boolean extractEntry(JarFile jar, String entryName,
				String targetName) throws Exception {
			File file = null;
			FileOutputStream outputStream = null;
			InputStream inputStream = null;

			// Remove any previous copy of the target file.
			//

			try {
				file = new File(targetName);
				file.delete();
			} catch (Exception ex) {
			}

			// Create any needed parent directories.
			//

			try {
				File parent = file.getParentFile();
				if (parent != null)
					parent.mkdirs();
			} catch (Exception ex) {
			}

			try {
				outputStream = new FileOutputStream(file);
			} catch (Exception ex) {
				return false;
			}

			try {
				ZipEntry entry = jar.getEntry(entryName);
				if (entry == null) {
					throw new Exception("Version Update: Error unpacking "
							+ entryName + " in " + jar.getName());
				}

				int length = (int) entry.getSize();
				byte[] data = new byte[8192];
				int written = 0;

				inputStream = jar.getInputStream(entry);
				while (written != length) {
					int nread = inputStream.read(data, 0, data.length);
					outputStream.write(data, 0, nread);
					written += nread;
				}

				return true;
			} finally {
				try {
					if (outputStream != null)
						outputStream.close();
					if (inputStream != null)
						inputStream.close();
				} catch (IOException e) {
				}
			}
		}

		/**
		 * Extracts files from JAR which have specific update-related manifest
		 * directives. The base name entry location from the JAR will be kept.
		 * 
		 * @param fileName Name of the JAR file.
		 * @param jarName JAR for which we are expected to check versions.
		 */

		private void processJar(String fileName, String jarName) {

			// Ensure that we only look at .jar files, in case someone attempts
			// to deliver other work product.
			//

			if (fileName.endsWith("jar") == false) {
				currentEntry.setState(UpdateEntry.STATE_INSTALLED);
				return;
			}

			JarFile jar = null;
			try {
				jar = new JarFile(fileName, false);

				if (jar.getManifest() != null) {
					Attributes attrs = jar.getManifest().getMainAttributes();
					String unpack = attrs.getValue("Unpack-Directory");
					String prefix = "";

					if (unpack != null) {
						if (unpack.equals("*"))
							prefix = "";
						else
							prefix = unpack + "/";

						if (!isInsideFolder("", prefix)) {
							throw new Exception(
									"Version Update: Invalid unpack directory "
											+ unpack + " in " + fileName);
						}

						currentEntry.setState(UpdateEntry.STATE_UNPACKING);

						// Process all entries from this JAR and save to the
						// appropriate folder relative to the install root.
						//

						Enumeration entries = jar.entries();

						while (entries.hasMoreElements()) {
							ZipEntry zentry = (ZipEntry) entries.nextElement();
							String name = zentry.toString();

							// Skip META-INF and directory names.
							//

							if (name.toUpperCase().startsWith("META-INF"))
								continue;
							if (name.endsWith("/") || name.endsWith("\\"))
								continue;

							// Entries are only written below the unpack
							// directory.
							//

							if (!isInsideFolder(prefix, prefix + name)) {
								throw new Exception(
										"Version Update: Invalid entry "
												+ name + " in " + fileName);
							}

							// Concatenate the prefix and name, then
							// extract updates to the disk.
							//

							setProgressText(name, false);
							if (!extractEntry(jar, name, prefix + name)) {
								System.err
										.println("Write access denied (pending): "
												+ prefix + name);
								failed = true;
							}

							// If the first attempt to write a copy fails, pend
							// another version of the file so that it can be
							// installed on the following start.
							//

							if (failed) {
								failed = false;

								if (!extractEntry(jar, name, prefix + name
										+ ".pending")) {
									currentEntry
											.setState(UpdateEntry.STATE_FAILED);
									failed = true;
								}

								if (failed) {
									throw new Exception(
											"Version Update: Error writing "
													+ prefix + name + " in "
													+ fileName);
								}
							}
						}

						// If the JAR file went through without errors, run any
						// post-processing commands.
						//

						if (!failed)
							runPostProcess(prefix);
					}

					// The "Update-Modified" directive informs the client that
					// a restart is required before more JARs can be downloaded
					// and installed.
					//

					String vernum = attrs.getValue("Update-Modified");
					if (vernum != null) {
						ComponentInfo ci = controller.versionScanner
								.findByName(jarName);
						if (ci != null) {
							VersionNumber downloaded = new VersionNumber(vernum);
							if (ci.getVersion().compareTo(downloaded) > 0) {

								// Set a flag indicating that a restart is
								// required.
								//

								restartNeeded = true;
							}
						}
					}

					// The "Redetect" directive means that a redetection
					// should occur during the next client start. This is
					// indicated by creating a "redetect" file.
					//

					String redetect = attrs.getValue("Redetect");
					if (redetect != null)
						FileTools.createFile("redetect", new byte[0]);

				}

				currentEntry.setState(UpdateEntry.STATE_INSTALLED);
			} catch (Exception ex) {
				ex.printStackTrace();
				currentEntry.setState(UpdateEntry.STATE_FAILED);
				failed = true;
			} finally {
				setProgressText("", false);
				try {
					if (jar != null)
						jar.close();
				} catch (IOException e) {
				}
			}
		}

		/**
		 * Determines whether a path resolves to the given folder or a location
		 * below it. An empty folder name denotes the current folder.
		 */

		private boolean isInsideFolder(String folder, String path)
				throws IOException {
			String base = new File(folder.length() == 0 ? "." : folder)
					.getCanonicalPath();
			String target = new File(path.length() == 0 ? "." : path)
					.getCanonicalPath();
			if (target.equals(base))
				return true;
			String baseDir = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return target.startsWith(baseDir);
		}

		private void prepareDownload() {
			startTime = 0;
			lastUpdate = 0;
			bytesReceived = 0;

			try {
				File file = new File(UPDATE_TEMP_FILE);
				file.delete();
				outputStream = new FileOutputStream(file);
			} catch (Throwable ex) {
				ex.printStackTrace();
				currentEntry.setState(UpdateEntry.STATE_WRITE_ERROR);
				failed = true;
			}
		}

		private void closeOutput() {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
				outputStream = null;
			}
		}

		/**
		 * Main thread procedure for handling downloads.
		 */

		public void run() {

			// If the client configuration properties indicate an alternate host
			// for updating versions, use a server layer for that host.
			//

			QnextServerLayer layer = null;
			String updateHost = controller.serverUrlSettings.getUrl("URLUP");
			if (updateHost != null) {
				if (!updateHost.endsWith("/"))
					updateHost += "/";

				layer = controller.createServerLayer(updateHost);
				DebugLoggers.getLogger(LogCategory.VERSION).log(Level.INFO,
						"Setting update host: " + updateHost);
			}

			if (layer == null)
				layer = controller.serverLayer;

			// Process each of the entries negotiated with the server via the
			// version handshake.
			//

			for (int i = 0; i < versionEvents.size() && !failed
					&& !restartNeeded; i++) {
				currentEntry = versionEvents.get(i);

				// Download the changed file to the temporary file, requesting
				// it by name and version number.

				prepareDownload();
				if (!failed) {
					int[] parts = currentEntry.getInfo().getVersion().getParts();
					String reference = currentEntry.getInfo().getName() + "-"
							+ parts[VersionNumber.INDEX_MAJOR] + "." + parts[VersionNumber.INDEX_MINOR] + "." + parts[VersionNumber.INDEX_PATCH] + "."
							+ parts[VersionNumber.INDEX_BUILD];
					ServerResponse response = layer.updateRequest(reference,
							this);
					setProgressText("", false);

					if (!failed && (response.getErrorCode() != ErrorCodes.OPERATION_COMPLETED)) {
						currentEntry.setState(UpdateEntry.STATE_FAILED);
						failed = true;
					}

				}

				closeOutput();

				if (currentEntry.getState() == UpdateEntry.STATE_COMPLETE) {
					updating = true;

					String localName = controller.getInstallPath()
							+ currentEntry.getInfo().getName();
					localName = localName.replace('\\', '/');

					// Verify the JAR file before installing it. Verification
					// discards the file if not generated by the company.
					//

					if (!failed)
						verifyJar(UPDATE_TEMP_FILE);

					// Attempt to overwrite the original application file. This
					// will succeed by default, unless the file is still locked.
					//

					if (!failed) {
						File tempFile = new File(UPDATE_TEMP_FILE);
						File realFile = new File(localName);
						boolean succeeded = false;

						// First try to replace the existing file by renaming
						// the temporary file.
						//

						try {
							if (!realFile.exists() || realFile.delete())
								succeeded = tempFile.renameTo(realFile);
						} catch (Throwable ex) {

						}

						// If the renaming operation did not work, try to copy
						// the file over the existing location. If this
						// succeeds, we DID write the update to disk.
						//

						if (!succeeded) {
							try {
								if (FileTools.copyFile(
										tempFile.getAbsolutePath(),
										realFile.getAbsolutePath()))
									succeeded = true;
							} catch (Throwable ex) {

							}
						}

						if (!succeeded) {
							localName += PENDING_SUFFIX;
							realFile = new File(localName);
							try {
								if (!FileTools.copyFile(
										tempFile.getAbsolutePath(),
										realFile.getAbsolutePath())) {
									currentEntry
											.setState(UpdateEntry.STATE_FAILED);
									failed = true;
								}
							} catch (Throwable ex) {
								ex.printStackTrace();
								currentEntry.setState(UpdateEntry.STATE_FAILED);
								failed = true;
							}
						}
					}

					// Process the JAR's manifest, which may contain info about
					// files that we should unpack to specific folders.
					//

					if (!failed)
						processJar(localName, currentEntry.getInfo().getName());

					updating = false;
				}
			}

			// Remove the temporary file if it still exists.
			//

			try {
				File tempFile = new File(UPDATE_TEMP_FILE);
				tempFile.delete();
			} catch (Throwable ex) {
			}

			// All processing has completed.
			//

			if (!failed) {
				if (restartNeeded)
					showFinalResultLater("version.update", true);
				else {
					showFinalResultLater("version.complete", true);
				}
			} else {
				SoundEffects.play("error");
				showFinalResultLater("version.error", false);
			}
		}
	}
}
