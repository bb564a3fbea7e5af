/*
 * Tracks one current directory and a home directory and turns each navigation request into a
 * listing handed to a FileEventHandler. Every move first updates mLocation and the path shown by
 * the owning MainActivity, then wraps each directory entry in a FileListItem. It then starts
 * RetrieveDirectoryDetailsTask, which runs ls -l -a in the background, copies owner, group,
 * permissions, size and times onto the matching items, and delivers them to displayResults on the
 * UI thread. Search instead starts SearchFilesTask, a recursive name search below mLocation, and
 * sets isExtensionActive so the next retLocation reloads mLocation rather than its parent.
 */
package com.symbol.software.filexpa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Creates a File Manager, however the file manager only maintains a reference
 * to the current directory. It does not maintain a view to the file system.
 * 
 */
public class FileManager {

	/** The Constant TAG. */
	/*
	 * Debugging Tag
	 */
	public final static String TAG = "Filexp.FileManager";

	/** The m location. */
	private String mLocation = "/sdcard";
	
	/** The m home dir. */
	private String mHomeDir = "/sdcard";

	/** The m context. */
	private final Context mContext;
	
	/** The is extension active. */
	private boolean isExtensionActive = false;

	
	/**
	 * Instantiates a new file manager.
	 * 
	 * @param context
	 *            the context
	 */
	public FileManager(Context context) {
		// The context is later cast to MainActivity and to Activity, so any other Context type
		// fails at the first navigation or search.
		this.mContext = context;
	}

	/**
	 * Go home.
	 * 
	 * @param handler
	 *            the handler
	 */
	public void goHome(FileEventHandler handler) {
		File file = new File(mHomeDir);

		// When the home path is not a directory nothing changes and no callback fires.
		if (file.isDirectory()) {
			isExtensionActive = false;
			mLocation = mHomeDir;
			updateDisplayPath(mHomeDir);

			Collection<FileListItem> retVal = new ArrayList<FileListItem>();
			File[] flist = file.listFiles();

			// listFiles gives null on an I/O error or denied access; the empty collection is still
			// passed on, so the handler receives an empty listing.
			if (flist != null) {
				for (File cf : flist) {
					retVal.add(new FileListItem(cf));
				}
			}

			/*
			 * Lets retrieve directory details
			 */
			new RetrieveDirectoryDetailsTask(handler, mHomeDir).execute(retVal);
		}
	}

	
	/**
	 * Sets the directory.
	 *
	 * @param dir the dir
	 * @param handler the handler
	 */
	public void setDirectory(String dir, FileEventHandler handler) {

		File file = new File(dir);

		// Unlike setHomeDir, this moves only the current location and leaves the home directory as
		// it was.
		if (file.isDirectory()) {
			isExtensionActive = false;
			mLocation = dir;
			updateDisplayPath(mLocation);

			Collection<FileListItem> retVal = new ArrayList<FileListItem>();
			File[] flist = file.listFiles();

			if (flist != null) {
				for (File cf : flist) {
					retVal.add(new FileListItem(cf));
				}
			}

			/*
			 * Lets retrieve directory details
			 */
			new RetrieveDirectoryDetailsTask(handler, dir).execute(retVal);
		}
	}

	/**
	 * Sets the home dir.
	 * 
	 * @param homeDir
	 *            the home dir
	 * @param handler
	 *            the handler
	 */
	public void setHomeDir(String homeDir, FileEventHandler handler) {
		File file = new File(homeDir);

		if (file.isDirectory()) {
			isExtensionActive = false;
			// Both home and current location move, so later goHome calls return here.
			mHomeDir = homeDir;
			mLocation = homeDir;
			updateDisplayPath(mLocation);

			Collection<FileListItem> retVal = new ArrayList<FileListItem>();
			File[] flist = file.listFiles();

			if (flist != null) {
				for (File cf : flist) {
					retVal.add(new FileListItem(cf));
				}
			}

			/*
			 * Lets retrieve directory details
			 */
			new RetrieveDirectoryDetailsTask(handler, homeDir).execute(retVal);
		}
	}

	/**
	 * Advances into the current location provided that the file provided is a
	 * directory.
	 * 
	 * @param file
	 *            a directory file we can advance into.
	 * @param handler
	 *            the handler
	 */
	public void advLocation(File file, FileEventHandler handler) {

		if (file.isDirectory()) {
			isExtensionActive = false;
			// The absolute path is stored so that retLocation can strip the last '/' segment from
			// it.
			mLocation = file.getAbsolutePath();
			updateDisplayPath(mLocation);

			Collection<FileListItem> retVal = new ArrayList<FileListItem>();
			File[] flist = file.listFiles();

			if (flist != null) {
				for (File cf : flist) {
					retVal.add(new FileListItem(cf));
				}
			}

			/*
			 * Lets retrieve directory details
			 */
			new RetrieveDirectoryDetailsTask(handler, file.getAbsolutePath()).execute(retVal);

		}

	}

	/**
	 * Returns to the directory one up from the current location.
	 * 
	 * @param handler
	 *            the handler
	 */
	public void retLocation(FileEventHandler handler) {
		String prevPath;

		// During a search mLocation still holds the directory the search started from, so going
		// back redisplays that directory instead of climbing further.
		if (isExtensionActive) {
			prevPath = mLocation;
			isExtensionActive = false;
		} else {

			// Example: "/sdcard/Music" becomes "/sdcard". For "/sdcard" the first and last '/'
			// coincide, so the root "/" is used instead of an empty string.
			prevPath = mLocation.substring(0, mLocation.lastIndexOf('/'));
			if (mLocation.lastIndexOf('/') == mLocation.indexOf('/'))
				prevPath = "/";
		}

		/*
		 * Get Details of upperlying directory
		 */
		File file = new File(prevPath);
		// If the computed parent is not a directory, mLocation stays unchanged, but
		// isExtensionActive has already been cleared.
		if (file.isDirectory()) {
			mLocation = prevPath;
			updateDisplayPath(mLocation);

			Collection<FileListItem> retVal = new ArrayList<FileListItem>();
			File[] flist = file.listFiles();

			if (flist != null) {
				for (File cf : flist) {
					retVal.add(new FileListItem(cf));
				}
			}

			/*
			 * Lets retrieve directory details
			 */
			new RetrieveDirectoryDetailsTask(handler, file.getAbsolutePath()).execute(retVal);

		}
	}

	/**
	 * This method will retrieve a list of files whose names contain the search
	 * pattern we have provided, starting from the current location.
	 * 
	 * @param searchPattern
	 *            the pattern a file name must contain to match.
	 * @param callback
	 *            the handler that displays the results.
	 */
	public void Search(String searchPattern, FileEventHandler callback) {
		// mLocation is left untouched, so it still names the search root when retLocation runs.
		isExtensionActive = true;
		updateDisplayPath(String.format("Search results for \"%s\" within \"%s\"", searchPattern, mLocation));

		try {
			// doInBackground reads these as params[0], the start directory, and params[1], the
			// pattern.
			new SearchFilesTask(callback).execute(mLocation, searchPattern);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks if is extension active.
	 * 
	 * @return true, if is extension active
	 */
	public boolean isExtensionActive() {
		return isExtensionActive;
	}

	/**
	 * Gets the location.
	 * 
	 * @return the location
	 */
	public String getLocation() {
		return mLocation;
	}

	
	/**
	 * Update display path.
	 *
	 * @param path the path
	 */
	private void updateDisplayPath(String path) {
		((MainActivity) mContext).setPath(path);
	}

	/**
	 * Fills in ls details for the items already built for one directory; the collection passed to
	 * execute is changed in place and returned as the result.
	 */
	private class RetrieveDirectoryDetailsTask extends AsyncTask<Collection<FileListItem>, Integer, Collection<FileListItem>> {

		/** The Constant BUFFER_SIZE. */
		public final static int BUFFER_SIZE = 8192;

		private ProgressDialog mProgDiag = null;

		private FileEventHandler mCallBack;

		private String mParentDirectory;

		public RetrieveDirectoryDetailsTask(FileEventHandler callBack, String parentDir) {
			mCallBack = callBack;
			mParentDirectory = parentDir;
		}

		@Override
		protected void onPreExecute() {
			// The spinner is shown on the UI thread before the background work starts and is
			// cancelled in onPostExecute.
			mProgDiag = new ProgressDialog(mContext);
			mProgDiag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDiag.setMessage("Please Wait...");
			mProgDiag.show();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@SuppressWarnings("resource")
		@Override
		protected Collection<FileListItem> doInBackground(Collection<FileListItem>... params) {

			try {
				// Any failure, including a null result from getLSOutput, lands in the catch below;
				// the items are still returned, with unloaded fields left at "N/A".
				String lsout = getLSOutput(mParentDirectory);

				/*
				 * A single line starting with "l" is a link; list its target
				 * instead.
				 */
				if (lsout.startsWith("l") && lsout.indexOf('\n') == lsout.lastIndexOf('\n')) {
					// This branch runs when the output is a single line, so indexOf equals
					// lastIndexOf, and that line starts with 'l', meaning the path itself is a
					// link. Its target, the text after "-> " up to but excluding the final
					// character, is listed instead.
					int linkpos = lsout.indexOf("->");
					String linkName = lsout.substring(linkpos + 3, lsout.length() - 1);
					lsout = getLSOutput(linkName);
				}

				String currLine = "";
				String currName = "";
				int lastLineStart = 0;
				int k = 0;
				// Each newline ends one line, and lastLineStart marks where the next line begins.
				for (; k < lsout.length(); k++) {
					if (lsout.charAt(k) == '\n') {
						currLine = lsout.substring(lastLineStart, k);
						// The name starts four characters after the first ':', skipping the
						// minutes and the space of the time column: "... 09:15 notes.txt" gives
						// "notes.txt". For links, cutting one character before "->" drops the " ->
						// target" suffix.
						if (currLine.startsWith("l"))
							currName = currLine.substring(currLine.indexOf(':') + 4, currLine.indexOf("->") - 1);
						else
							currName = currLine.substring(currLine.indexOf(':') + 4);

						// Matching is by bare name against the items built from listFiles; only
						// the first item with that name is updated, and lines matching no item are
						// ignored.
						for (FileListItem fli : params[0]) {
							if (fli.getFile().getName().equals(currName)) {
								// Directory lines have no size column, so directories use the
								// parser that expects none.
								if (fli.isDirectory()) {
									fli.loadDirectoryDetails(currLine);
								} else {
									fli.loadFileDetails(currLine);
								}
								break;
							}
						}
						lastLineStart = k + 1;

					}
				}

				/* Handle a last line that has no trailing newline. */
				if (lastLineStart < lsout.length()) {
					currLine = lsout.substring(lastLineStart);
					// Here the name is found from the last ':' of the line, and no link suffix is
					// removed.
					currName = currLine.substring(currLine.lastIndexOf(':') + 4);
					for (FileListItem fli : params[0]) {
						if (fli.getFile().getName().equals(currName)) {
							if (fli.isDirectory()) {
								fli.loadDirectoryDetails(currLine);
							} else {
								fli.loadFileDetails(currLine);
							}
							break;
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// The input collection is returned in every case, even after an exception.
			return params[0];
		}

		/**
		 * Gets the lS output.
		 * 
		 * @param dir
		 *            the dir
		 * @return the lS output
		 */
		private String getLSOutput(String dir) {
			String retVal = null;
			Process proc = null;

			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				// Standard error is merged into standard output, so an ls error message becomes
				// the returned text and is parsed like listing lines.
				proc = new ProcessBuilder().command("/system/bin/ls", "-l", "-a", dir)
						.redirectErrorStream(true).start();

				/*
				 * Fetch current full output of ls for the given directory.
				 */
				InputStream is = proc.getInputStream();

				int bytesRead;
				ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);

				/* Read until there's nothing left. */
				while ((bytesRead = is.read(buffer)) != -1) {
					baos.write(buffer, 0, bytesRead);
				}
				// The output is drained to end of stream before waitFor, so the child cannot stall
				// on a full pipe while this thread waits for it to exit.
				proc.waitFor();

				byte[] sizedBuffer = baos.toByteArray();
				// The bytes are decoded with the platform default charset.
				retVal = new String(sizedBuffer);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Ends the process, if still running, and closes its streams.
				if (proc != null)
					proc.destroy();
			}

			// null when starting the process or reading its output throws.
			return retVal;

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Collection<FileListItem> result) {
			// Runs on the UI thread after doInBackground, so the handler can update views
			// directly.
			mProgDiag.cancel();
			mCallBack.displayResults(result);
		}
	}
	
	/**
	 * Walks the tree below a start directory and collects FileListItems whose names contain the
	 * pattern, each loaded from its own ls output. A spinner shows progress, and cancelling the
	 * spinner stops further descent.
	 */
	private class SearchFilesTask extends AsyncTask<String, String, Collection<FileListItem>> {

		/** The Constant BUFFER_SIZE. */
		public final static int BUFFER_SIZE = 8192;
		private ProgressDialog mProgDiag = null;
		/**
		 * Set by the dialog's cancel listener and read on the search thread. It is checked only on
		 * entering a directory, so entries of directories already being scanned are still
		 * processed.
		 */
		private boolean continueSearch = true;
		/**
		 * Running count of matches, shown in the progress message.
		 */
		private int mNumFound = 0;

		private FileEventHandler mCallBack;

		/**
		 * Instantiates a new search files task.
		 * 
		 * @param callback
		 *            the call back
		 */
		public SearchFilesTask(FileEventHandler callback) {

			mCallBack = callback;

		}

		@Override
		protected void onPreExecute() {
			mProgDiag = new ProgressDialog(mContext);
			mProgDiag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDiag.setMessage(mContext.getString(R.string.progPleaseWait));
			mProgDiag.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// After cancelling, the search stops at the next directory, and the results
					// gathered so far are still delivered through onPostExecute.
					continueSearch = false;
				}
			});
			mProgDiag.show();
		}

		@Override
		protected Collection<FileListItem> doInBackground(String... params) {
			// The pattern is lower-cased once here and each name before comparison, so matching
			// ignores case.
			return SearchForStartingTitle(new File(params[0]), params[1].toLowerCase());
		}

		/**
		 * Search for starting title.
		 * 
		 * @param currentDirectory
		 *            the current directory
		 * @param searchPattern
		 *            the search pattern
		 * @return the collection
		 */
		private Collection<FileListItem> SearchForStartingTitle(File currentDirectory, String searchPattern) {
			Collection<FileListItem> retVal = new ArrayList<FileListItem>();

			File[] flist = currentDirectory.listFiles();

			/*
			 * If we have a valid file list iterate through the directory and
			 * run the filter on the contents. Discarding any we do not want.
			 */
			if (flist != null && continueSearch) {
				// Each entry has its own try block, so an exception for one file is printed and
				// the loop moves on to the next.
				for (File f : flist) {

					try {
						// The recursion test below groups as (directory and canonical path equals
						// absolute path) or (path under /sdcard and directory), so a directory
						// reached through a link is entered only under /sdcard.
						String lname = f.getName().toLowerCase();

						/*
						 * Filters out directories if we have an absolute/relative
						 * path set NOT a link directory, so if we select appsdir
						 * then the absolute path will be /appsdir, if not then we
						 * will also get the counterpart relative path
						 * /sdcard/appsdir which would cause duplication, by doing
						 * a check on both the canonical and absolute path we should
						 * only get the absolute/relative path directory.
						 */
						if (f.isDirectory() && f.getCanonicalPath().equals(f.getAbsolutePath())
								|| (f.getAbsolutePath().startsWith("/sdcard") && f.isDirectory())) {
							/* Recursively search the contents */
							retVal.addAll(SearchForStartingTitle(f, searchPattern));
						}

						// A matching directory is added after the matches found inside it.
						if (lname.contains(searchPattern)) {
							FileListItem fli = new FileListItem(f);

							/*
							 * Do a ls -l -a and get the details of the current
							 * file.
							 */
							getFileDetails(fli);

							retVal.add(fli);
							mNumFound++;
						}
						// The progress text is rebuilt for every entry, matching or not, showing
						// the count so far and the directory being scanned.
						updateProgressMessage(String.format("%s \"%s\" %s%d %s %s",
								mContext.getString(R.string.progSearch_1), searchPattern,
								mContext.getString(R.string.progSearch_2), mNumFound,
								mContext.getString(R.string.progSearch_3), currentDirectory.getAbsolutePath()));

					} catch (Exception ioe) {
						ioe.printStackTrace();
					}
				}
			}

			// Results of subdirectories are merged into this list, so the top call returns one
			// flat collection.
			return retVal;
		}

		/**
		 * Gets the file details.
		 * 
		 * @param fli
		 *            the fli
		 */
		private void getFileDetails(FileListItem fli) {

			// A separate ls process is started for each matching entry.
			Process proc = null;
			try {

				byte[] buffer = new byte[BUFFER_SIZE];
				proc = new ProcessBuilder()
						.command("/system/bin/ls", "-l", "-a", fli.getFile().getAbsolutePath())
						.redirectErrorStream(true).start();

				/*
				 * Fetch current full output of ls for the given file.
				 */
				InputStream is = proc.getInputStream();

				int bytesRead;
				ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);

				/* Read until there's nothing left. */
				while ((bytesRead = is.read(buffer)) != -1) {
					baos.write(buffer, 0, bytesRead);
				}
				proc.waitFor();

				byte[] sizedBuffer = baos.toByteArray();
				String tdata = new String(sizedBuffer);
				if(fli.isDirectory()){
					// For a directory only the first line of the output is kept and given to the
					// directory parser. Output without a newline makes indexOf return -1, so
					// substring throws, and the exception is caught below.
					tdata = tdata.substring(0, tdata.indexOf('\n'));
					fli.loadDirectoryDetails(tdata);
				}
				else{
					// A file's whole output is passed, because the file parser stops after the
					// time column and ignores the rest.
					fli.loadFileDetails(tdata);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Ends the process, if still running, and closes its streams.
				if (proc != null)
					proc.destroy();
			}

		}

		/**
		 * Called from the background thread, so the dialog update is posted to the UI thread; the
		 * message is final so the posted run() can read it.
		 */
		protected void updateProgressMessage(final String message) {
			((Activity) mContext).runOnUiThread(new RunUI() {
				public void run() {
					mProgDiag.setMessage(message);
				}
			});
		}

		/**
		 * Runs on the UI thread with all matches collected, dismissing the spinner before handing
		 * them to the callback.
		 */
		protected void onPostExecute(Collection<FileListItem> result) {
			mProgDiag.cancel();
			mCallBack.displayResults(result);
		}
	}

}
