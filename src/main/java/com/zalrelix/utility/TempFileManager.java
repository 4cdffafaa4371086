package com.zalrelix.utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Representation of a TempFileManager; <code>TempFileManager</code> has a singleton pattern
 */
public final class TempFileManager {

	private static TempFileManager instance = new TempFileManager();

	private ArrayList<TempFile> tempFiles;

	/**
	 * Default constructor; private since this instance is a singleton
	 */
	private TempFileManager() {
		tempFiles = new ArrayList<TempFile>();

		Toolbox.addFinalTask(new BackgroundTask("Temporary File Cleanup", false) {
			@Override
			public void performTask() {
				for (int i = 0; i < tempFiles.size(); i++) {
					TempFile tempFile = tempFiles.get(i);
					try {
						tempFile.dispose();
					} catch (Throwable e) {
						//Accept any error or issue while attempting to remove temp files
					}

				}
			}
		});
	}

	/**
	 * Obtains the single instance of <code>TempFileManager</code>
	 * @return TempFileManager
	 */
	public static TempFileManager getInstance() {
		return instance;
	}

	/**
	 * Creates a new temporary file with a prefix of QNBFS and no postfix
	 * @return TempFile
	 * @throws IOException if a temporary file could not be created
	 */
	public TempFile createTemporaryFile() throws IOException {
		return new TempFile(File.createTempFile("QNBFS", null));
	}

	/**
	 * Creates a new temporary file using an existing file
	 * @param file File to set as the temporary file
	 * @return TempFile
	 */
	public TempFile createTemporaryFile(File file) {
		return new TempFile(file);
	}

	/**
	 * Registers a new temporary file under management
	 * @param tempFile TempFile to register for management
	 */
	public synchronized void registerTemporaryFile(TempFile tempFile) {
		tempFiles.add(tempFile);
	}

	/**
	 * Unregisters a temporary file, and so prevents it from being cleaned up when the
	 * application closes
	 * @param tempFile TempFile to unregister for management
	 */
	public synchronized void unregisterTemporaryFile(TempFile tempFile) {
		tempFiles.remove(tempFile);
	}

	//end class TempFileManager
}
