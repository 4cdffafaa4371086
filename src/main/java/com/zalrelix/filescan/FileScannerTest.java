package com.zalrelix.filescan;

/**
 * Scans the user's home directory and prints the directories as the scanner
 * reads them (run by BackgroundFileScanner.main).
 */
public class FileScannerTest implements BackgroundFileListener {

	/** scanner under test */
	private BackgroundFileScanner scanner = new BackgroundFileScanner(this, "FileScannerTest");

	public FileScannerTest() {
		scanner.addFileFilter(new BackgroundFilter(System.getProperty("user.home"), null, true, 1));
	}

	/**
	 * Starts the scan.
	 */
	public void start() {
		scanner.start();
	}

	public void scanReset() {
		System.out.println("scan reset");
	}

	public void fileSetStarting(String path) {
		System.out.println("starting " + path);
	}

	public void fileSetEnding(String path) {
		System.out.println("ending " + path);
	}
}
