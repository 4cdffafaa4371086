package com.zalrelix.filescan;

import java.io.File;
import java.util.ArrayList;

/**
 * Thread scans file system looking for files. The scanner is configured with
 * a list of filters then started. Time delays between files and between
 * passes can also be set up. Files found by the scanner are added to a file
 * collection and a file listener is informed about the file sets processed.
 * 
 */
public final class BackgroundFileScanner extends Thread {

	// Step result: next
	private final static int STEP_NEXT = 0;
	// Step result: pass done
	private final static int STEP_DONE = 1;
	// Step result: retry immediately
	private final static int STEP_RETRY = 2;

	/** minimum time to wait between files */
	private final static long MIN_DELAY = 10L;
	/** default time to wait between files */
	private final static long DEFAULT_FILE_DELAY = 80L;
	/** default time to wait between passes */
	private final static long DEFAULT_PASS_DELAY = 20L * 1000L;
	/** default number of passes to repeat before waiting for delay */
	private final static int DEFAULT_REPEAT = 1;

	/** listener for accepted files */
	private BackgroundFileListener listener;
	/** scan delay for single file */
	private long delayBetweenFiles = DEFAULT_FILE_DELAY;
	/** scan delay between passes */
	private long delayBetweenPasses = DEFAULT_PASS_DELAY;
	/** number of passes to repeated before delay executed */
	private int repeatCount = DEFAULT_REPEAT;
	/** filters used for finding and accepting directories */
	private ArrayList<BackgroundFilter> filters = new ArrayList<BackgroundFilter>();
	/** thread has been paused */
	private boolean paused = false;
	/** scanner has been closed and should be terminated */
	private boolean closed = false;
	/** one or more filters have been added or removed since last scan */
	private boolean filtersChanged = false;
	/** current filter index */
	private int filterIndex = 0;
	/** starting filter index */
	private int passStartIndex = -1;
	/** sets to check for files and recurse */
	private ArrayList<FileSet> fileSets = new ArrayList<FileSet>();
	/** file collection */
	private FileCollection fileCollection = new FileCollection(this);
	/** start of the pass was reached while scanning */
	private boolean wrapped = false;
	/** scan hidden files too */
	private boolean processHidden = false;
	/**
	 * Shared by all scanners. While it is null, Thread uses the creating thread's group.
	 */
	private static ThreadGroup threadGroup = null;
	/** facade class */
	private FileScannerAPI api;
	/** meta bank manager */
	private MetaBankManager metaBank = new MetaBankManager();

	/**
	 * Creates a file scanner.
	 * 
	 * @param listener
	 *            file listener
	 * @param name
	 *            thread name
	 */
	public BackgroundFileScanner(BackgroundFileListener listener, String name) {
		// The group is read at construction, so setThreadGroup must run before scanners are
		// created.
		super(BackgroundFileScanner.threadGroup, name);
		// Create facade class
		api = new FileScannerAPI(fileCollection);
		// Set thread to be daemon process
		setDaemon(true);
		// Set priority to lowest
		setPriority(Thread.MIN_PRIORITY);
		// Save listener
		this.listener = listener;
	}

	/**
	 * Gets an instance of a meta bank manager
	 * 
	 * @return instance of meta bank manager
	 */
	protected MetaBankManager getMetaBank() {
		return metaBank;
	}

	/**
	 * Thread group is used with background file scanner
	 * 
	 * @param group
	 *            thread group
	 */
	public static void setThreadGroup(ThreadGroup group) {
		// The first non-null group wins, and later calls are ignored.
		if (BackgroundFileScanner.threadGroup == null) {
			BackgroundFileScanner.threadGroup = group;
		}
	}

	/**
	 * Gets facade class. Facade class is used externally to communicate with the
	 * scanner.
	 * 
	 * @return facade class
	 */
	public FileScannerAPI getAPI() {
		return api;
	}

	/**
	 * Set to true if hidden files should be processed
	 * 
	 * @param state
	 *            true to enable file scanner to processes hidden files, false to
	 *            skip/ignore hidden files
	 */
	public void setProcessHidden(boolean state) {
		processHidden = state;
	}

	/**
	 * Returns state passed to set process hidden files
	 * 
	 * @return boolean if hidden files are processed or not.
	 * @see #setProcessHidden(boolean)
	 */
	public boolean getProcessHidden() {
		return processHidden;
	}

	/**
	 * Sets length of time the delay should be between each file.
	 * 
	 * @param timeMillis
	 *            length in milliseconds
	 */
	public void setDelayBetweenFiles(long timeMillis) {
		// Clamped to at least MIN_DELAY, e.g. 0 becomes 10 ms.
		this.delayBetweenFiles = Math.max(timeMillis, MIN_DELAY);
	}

	/**
	 * Sets number of times the scanner should repeat before sleeping, limited
	 * to 1 to 100.
	 * 
	 * @param count
	 *            number of times the scanner should repeat before sleeping
	 */
	public void setProcessRepeatCount(int count) {
		// Clamped to 1..100, e.g. 0 becomes 1 and 250 becomes 100.
		this.repeatCount = Math.min(Math.max(count, 1), 100);
	}

	/**
	 * Gets length of time scanner pauses between each file.
	 * 
	 * @return length of time scanner pauses between each file
	 */
	public long getDelayBetweenFiles() {
		return delayBetweenFiles;
	}

	/**
	 * Sets length of time scanner waits between each pass of its filters.
	 * 
	 * @param timeMillis
	 *            length of time to wait between passes
	 */
	public void setDelayBetweenPasses(long timeMillis) {
		this.delayBetweenPasses = Math.max(timeMillis, MIN_DELAY);
	}

	/**
	 * Gets the length of time that the scanner waits between passes.
	 * 
	 * @return length of time that the scanner waits between passes
	 */
	public long getDelayBetweenPasses() {
		return delayBetweenPasses;
	}

	/**
	 * Adds a background filter to list of filters.
	 * 
	 * @param filter
	 *            background filter
	 */
	public void addFileFilter(BackgroundFilter filter) {
		// Only add filter if not already in filter list
		if (!filters.contains(filter)) {
			synchronized (this) {
				// The flag makes the run loop restart from the first filter via resetScan.
				filters.add(filter);
				// Mark filters as changed
				filtersChanged = true;
			}
		}
	}

	/**
	 * Gets list of file filters associated with file scanner.
	 * 
	 * @return list of file filters associated with file scanner
	 */
	protected ArrayList getFilters() {
		return filters;
	}

	/**
	 * Removes a file filter.
	 * 
	 * @param filter
	 *            file filter
	 */
	public void removeFileFilter(BackgroundFilter filter) {
		// Only an actual removal sets the flag, so removing an absent filter does not restart the
		// scan.
		synchronized (this) {
			// Remove the filter
			if (filters.remove(filter)) {
				// Set the filter changed flag
				filtersChanged = true;
			}
		}
	}

	/**
	 * Starts thread and scan for files
	 * 
	 * @see java.lang.Thread#start()
	 */
	public void start() {
		super.start();
	}

	/**
	 * Pauses scan until play() is called.
	 */
	public void pause() {
		if ((!closed) && (!paused)) {
			synchronized (this) {
				paused = true;
				// run holds this lock except inside wait(), so this blocks until the scanner
				// thread is waiting.
				notifyAll();
			}
		}
	}

	/**
	 * Starts scan that has been paused.
	 */
	public void play() {
		if ((!closed) && paused) {
			synchronized (this) {
				paused = false;
				notifyAll();
			}
		}
	}

	/**
	 * Closes thread.
	 */
	public void close() {
		// Blocks while a step runs. The meta bank closes here, before the run loop exits and
		// destroys the collection.
		synchronized (this) {
			// Mark scanner as closed
			closed = true;
			// Close meta bank manager
			metaBank.close();
			// Notify thread
			notifyAll();
		}
	}

	/**
	 * Test whether the scanner is closed. Scanner is closed or closing.
	 * 
	 * @return boolean indicating whether scanner is closed true or not closed
	 *         false.
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Gets file listener.
	 * 
	 * @return file listener
	 */
	protected BackgroundFileListener getListener() {
		return this.listener;
	}

	/**
	 * Reset scanner.
	 */
	private void resetScan() {
		// Check if filters have changed
		if (filtersChanged) {
			// Drops in-progress sets and restarts at the first filter. Runs only after filters
			// were added or removed.
			fileSets.clear();
			filterIndex = 0;
			filtersChanged = false;
			// Reset file set listener
			if (getListener() != null) {
				getListener().scanReset();
			}
		}
	}

	/**
	 * Takes specified array list of file sets. Creates a new file set for a
	 * directory and adds to list.
	 * 
	 * @param sets
	 *            file sets
	 * @param path
	 *            path of directory
	 * @param wildcards
	 *            wildcard used for searching for files
	 * @param recursive
	 *            search sub-directories
	 * @return state of the directory search
	 */
	protected boolean scanDirectory(ArrayList<FileSet> sets, File path, String[] wildcards, boolean recursive) {
		try {
			// Create file filter
			FileFilter temp = new FileFilter();
			// Set wildcards for filter
			temp.setFilter(wildcards, recursive);
			// Gets files that match the filter
			File[] fileList = path.listFiles(temp);

			// listFiles gives null for a non-directory or unreadable path. false makes
			// scanNextFilter try the next filter.
			if (fileList == null) {
				return false;
			}
			// Add file set to list
			sets.add(new FileSet(path, fileList));
			// Return state to indicate directory has been scanned
			return true;
		} catch (Throwable ex) {
			// Any error counts as an unscannable directory.
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Scans next filter returning true if next filter exists.
	 */
	private boolean scanNextFilter() {
		// Test for no filters
		if (filters.isEmpty()) {
			return false;
		}

		// Loop until at next unique filter
		boolean success;
		// The first index tried in this call; reaching it again means every filter failed.
		int startingIndex = -1;

		do {
			// Check filter index
			if (filterIndex >= filters.size()) {
				filterIndex = 0;
			}

			// Reset starting index
			if (filterIndex == 0) {
				// Reaching filter 0 starts a new pass, so the pass start is chosen again below.
				passStartIndex = -1;
			}

			// Get filter index
			int stopIndex = filterIndex;

			// Track starting filter and end of list
			if (startingIndex < 0) {
				startingIndex = stopIndex;
			} else if (startingIndex == stopIndex) {
				return false;
			}

			// Get the next filter and increment all indexes
			BackgroundFilter filter = filters.get(filterIndex++);
			// Scan directory returns true if scan was successful
			success = scanDirectory(
					fileSets,
					new File(filter.getPath()),
					filter.getFilter(),
					filter.isRecursive());
		} while (!success); // get next filter until successful

		// Test for starting index
		if (passStartIndex < 0) {
			// Stores the index after the first filter that succeeded. E.g. filters A, B, C where A
			// succeeds: 1.
			passStartIndex = filterIndex;
		}

		return true;
	}

	/**
	 * Tests if starting filter.
	 */
	private boolean isAtPassStart() {
		// true when filterIndex is back at the stored value, i.e. after rescanning the pass's
		// first filter.
		return filterIndex == passStartIndex;
	}

	/**
	 * Adds include path for given filter
	 * 
	 * @param filter
	 *            filter path
	 */
	protected void addIncludePath(BackgroundFilter filter) {
		// Skip when the filter does not include its path
		if (filter.getIncludePath() != 0) {
			// Create places for parents
			File[] parents = new File[256];
			// Add directories
			int count = 0;
			// Up to 256 levels, the path itself plus its ancestors. E.g. /a/b gives [/a/b, /a, /].
			File file = new File(filter.getPath());
			do {
				parents[count++] = file;
				file = file.getParentFile();
			} while (file != null);
			// Check path value
			if (filter.getIncludePath() == 1) {
				// Just use the filter path and add to collection
				getAPI().add(parents[0], null, null);
			} else {
				// Use chain of parents
				for (int n = count - 1; n >= 0; n--) {
					// Value 1 adds only the path; any other non-zero value adds ancestors from the
					// root down, parents before children.
					getAPI().add(parents[n], null, null);
				}
			}
		}
	}

	/**
	 * Ends loop for scanning files and informs the file collection that the
	 * pass has finished.
	 */
	private boolean finishPass() {
		// Mark pass in collection if the start was not reached
		if (!wrapped) {
			// If scanStep already marked the pass on reaching its start, skipping here avoids
			// marking it twice.
			fileCollection.markPass();
		}
		// Reset wrapped
		wrapped = false;
		// End pass
		fileCollection.endPass();
		// Always true, so callers return STEP_DONE.
		return true;
	}

	/**
	 * Scan step is a single increment of the scanner. The scanner is designed so
	 * other threads have a chance to work.
	 */
	private int scanStep() {
		// Check if closed
		if (closed) {
			// Ends runPass without reporting a finished pass.
			return STEP_NEXT;
		}
		// Check if file set is empty
		if (fileSets.isEmpty()) {
			// Get current filter index
			int lastFilterIndex = filterIndex;
			// Attempt to scan using next filter
			if (!scanNextFilter()) {
				// No more filters -- use pass start to check for just starting
				if (passStartIndex < 0) {
					// Complete the pass
					return (finishPass() ? STEP_DONE : STEP_NEXT);
				}
				// No filter succeeded this pass. run waits delayBetweenFiles and tries again.
				return STEP_NEXT;
			}
			// Check if filter increments
			if (filterIndex <= lastFilterIndex) {
				// Check if filter incremented and filter index wrapped
				if (wrapped) {
					// The index did not advance, so the list wrapped; with the start already seen,
					// the pass is over.
					return (finishPass() ? STEP_DONE : STEP_NEXT);
				}
			}
		}
		// Get last file set
		FileSet fset = fileSets.get(fileSets.size() - 1);
		// Check for start of one cycle -- filter index is same as starting pass
		// -- only check this if first file in file set
		if (fset.equals(fileSets.get(0)) && isAtPassStart() && (fset.getIndex() == 0)) {
			// The last set is also the first, at the pass's first filter, with no file read yet.
			// The flag keeps finishPass from marking again.
			wrapped = true;
			fileCollection.markPass();
		}
		// Check if file set is starting
		if (fset.getIndex() == 0) {
			// Notify listener that file set is being processed
			if (listener != null) {
				// filterIndex was advanced past the filter that produced this set, hence
				// filterIndex - 1 below.
				listener.fileSetStarting(fset.getDirectory().getAbsolutePath());
			}
			// Add include paths for the current filter
			addIncludePath(filters.get(filterIndex - 1));
		}
		// Get next file in set
		File nextFile = fset.next();
		// Check if end of file set has been reached
		if (nextFile == null) {
			// Notify listener that file set has ended
			if (listener != null) {
				listener.fileSetEnding(fset.getDirectory().getAbsolutePath());
			}
			// Remove file set
			fileSets.remove(fset);
			// Cleanup file iterator
			fset.dispose();
			// Check if this is the last file set
			if (fileSets.isEmpty()) {
				// Check if there are additional filters
				if (filterIndex < filters.size()) {
					// STEP_RETRY makes runPass start the next filter at once, without a delay.
					return STEP_RETRY;
				}
				// No more filters
				return (finishPass() ? STEP_DONE : STEP_NEXT);
			}
			// Still more file set(s) to process
			return STEP_RETRY;
		}
		// Test if file is hidden
		if (nextFile.isHidden() && !processHidden) {
			// A hidden file is neither added nor descended into, and costs no delay.
			return STEP_RETRY;
		}
		// Add next file to collection
		fileCollection.add(nextFile, null, null, true, null);
		// Check if file is a directory
		if (nextFile.isDirectory()) {
			// Get processing filter
			BackgroundFilter fil = filters.get(filterIndex - 1);
			// Check if recursive
			if (fil.isRecursive()) {
				// Add directory to file sets list
				scanDirectory(fileSets, nextFile, fil.getFilter(), fil.isRecursive());
			}
		}

		// One file per runPass, so run sleeps delayBetweenFiles between files and
		// delayBetweenPasses only after STEP_DONE.
		return STEP_NEXT;
	}

	/**
	 * Runs through a pass of scanning for new files.
	 */
	private boolean runPass() {
		// Default step
		int step = STEP_RETRY;
		// Scan file system looking for files
		while (step == STEP_RETRY) {
			// Loops only on STEP_RETRY.
			step = scanStep();
		}
		// Return state of scan
		return (step == STEP_DONE);
	}

	/**
	 * Waits while paused.
	 */
	private void waitForFilters() {
		// Check if scanner is paused
		while (paused && (!closed)) {
			try {
				// Waits while paused, whether or not filters are present. Interrupts are ignored
				// and the condition is rechecked.
				wait();
			} catch (InterruptedException ex) {
				// Ignore
			}
		}
	}

	/**
	 * Waits for a specified number of milliseconds before scanning for new files.
	 */
	protected void waitMillis(long millis) {
		// Check for no delay
		if (millis < 0) {
			// Zero also skips waiting, since the loop needs timeToWait > 0.
			return;
		}
		// Get start time
		long start = System.currentTimeMillis();
		// Set length of time to wait
		long timeToWait = millis;
		// Check for timeout
		while (!closed && (timeToWait > 0)) {
			// Wait on lock
			try {
				// wait releases the lock for other threads' calls. An early wakeup waits the rest,
				// e.g. 80 ms woken at 30 waits 50 more. Only close ends it early.
				wait(timeToWait);
			} catch (InterruptedException ex) {
				// Ignore
			}
			// Update time to wait
			timeToWait = (millis - (System.currentTimeMillis() - start));
		}
	}

	/**
	 * Loops through a process to scan for new files and then sleep for a fixed
	 * period of time.
	 */
	public void run() {
		// Synchronize on lock
		synchronized (this) {
			// Repeat until scanner has been closed
			while (!closed) {
				// Check for filters
				waitForFilters();
				// Check if filters have changed
				if (!closed) {
					// Reset index for starting filter pass
					resetScan();
				}
				// Initialize pass flag
				boolean passDone = false;
				// Repeat pass if necessary
				for (int n = 0; n < repeatCount; n++) {
					// Only the last repeat's result counts, and later repeats still run after a
					// pass is done. E.g. 3 repeats handle up to 3 files before waiting.
					passDone = runPass();
				}
				// Wait predetermined length of time
				waitMillis((passDone ? delayBetweenPasses : delayBetweenFiles));
			}
		}
		// Destroy collection
		fileCollection.destroy();
		// Drop connections to listeners
		listener = null;
	}

	/**
	 * Tests background scan.
	 * 
	 * @param ss
	 *            argument list
	 */
	public static void main(String[] ss) {
		// Create test object
		FileScannerTest testClass = new FileScannerTest();
		// Start test
		testClass.start();
		// Wait on current thread indefinitely
		synchronized (Thread.currentThread()) {
			try {
				// Keeps the main thread alive forever so the daemon scanner thread keeps running.
				Thread.currentThread().wait();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

}
