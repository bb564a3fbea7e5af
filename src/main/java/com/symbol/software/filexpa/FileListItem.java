/*
 * Wraps one File together with the owner, group, permission string, size and modification date and
 * time parsed from one line of ls -l style text. Until loadFileDetails or loadDirectoryDetails is
 * called, the text fields hold "N/A", the size is 0 and every canRead, canWrite and canExecute
 * query returns false. The loaders cut the line column by column on spaces, using
 * seekNextValidChar to skip whitespace between columns. The permission queries then read fixed
 * positions of the stored mode string, while type, listing and extension queries go straight to
 * the wrapped File.
 */
package com.symbol.software.filexpa;

import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * A list item, made up of basic file details and linux file details.
 * 
 */
public class FileListItem {

	/** The tag for debugging. */
	public final static String TAG = "FileListItem";

	
	/** The Constant LINUX_USERACCESS. */
	public final static int LINUX_USERACCESS = 0;
	
	/** The Constant LINUX_GROUPACCESS. */
	public final static int LINUX_GROUPACCESS = 1;
	
	/** The Constant LINUX_OTHERACCESS. */
	public final static int LINUX_OTHERACCESS = 2;


	/** The Constant NOT_AVALIABLE. */
	private static final String NOT_AVALIABLE = "N/A";
	
	/** The map. */
	private static MimeTypeMap map = MimeTypeMap.getSingleton();

	/** The is volitile. */
	private boolean isVolitile = false;
	
	/** The m owner. */
	private String mOwner = NOT_AVALIABLE;
	
	/** The m group. */
	private String mGroup = NOT_AVALIABLE;
	
	/** The m permissions. */
	private String mPermissions = NOT_AVALIABLE;
	
	/** The m date changed. */
	private String mDateChanged = NOT_AVALIABLE;
	
	/** The m time changed. */
	private String mTimeChanged = NOT_AVALIABLE;

	/** The m file. */
	private File mFile;

	/** The m file size. */
	private long mFileSize = 0;


	/**
	 * Instantiates a new file list item.
	 * 
	 * @param file
	 *            the file
	 */
	public FileListItem(File file) {
		// Existence is checked only here, so the flag is not refreshed if the file later appears
		// or disappears.
		if (!file.exists()) {
			isVolitile = true;
		}
		mFile = file;
	}

	/**
	 * Gets the extension.
	 * 
	 * @return the extension
	 */
	public String getExtension() {
		String retVal = null;
		String name = mFile.getName();
	
		// Only the text after the last dot of the name counts, and it is lower-cased:
		// "/sdcard/Photo.JPG" gives "jpg", and a name with no dot gives null.
		if (name.lastIndexOf('.') != -1) {
			retVal = name.substring(name.lastIndexOf('.') + 1)
					.toLowerCase();
		}
	
		return retVal;
	}

	/**
	 * Gets the MIME type.
	 * 
	 * @return the MIME type
	 */
	public String getMimeType() {
		String extension = getExtension();
		// The lookup goes through the shared MimeTypeMap singleton held in the static map field,
		// using the lower-cased extension from getExtension.
		return map.getMimeTypeFromExtension(extension);
	}

	/**
	 * Checks if is directory.
	 * 
	 * @return true, if is directory
	 */
	public boolean isDirectory() {
		return mFile.isDirectory();
	}

	/**
	 * Gets the files.
	 * 
	 * @return the files
	 */
	public File[] getFiles() {
		// A non-directory yields null rather than an empty array, and listFiles itself can also
		// return null, so callers must check.
		return isDirectory() ? mFile.listFiles() : null;
	}

	/**
	 * Gets the file.
	 *
	 * @return the file
	 */
	public File getFile() {
		return mFile;
	}

	/**
	 * Gets the file permissions.
	 * 
	 * @return the file permissions
	 */
	public String getFilePermissions() {
		return mPermissions;
	}

	/**
	 * Can execute.
	 * 
	 * @param type
	 *            the type
	 * @return true, if successful
	 */
	public boolean canExecute(int type) {
		boolean retVal = false;
	
		// The mode string is indexed only after loading: position 0 is the type, and positions
		// 1-3, 4-6 and 7-9 hold the r, w, x flags for user, group and other.
		if (!mPermissions.equals(NOT_AVALIABLE)) {
			switch (type) {
			case LINUX_USERACCESS:
				// Example: for "-rwxr-x---" the user check reads index 3 ('x', true), the group
				// check index 6 ('x', true) and the other check index 9 ('-', false).
				retVal = mPermissions.charAt(3) != '-';
					break;
				case LINUX_GROUPACCESS:
				retVal = mPermissions.charAt(6) != '-';
					break;
				case LINUX_OTHERACCESS:
					retVal = mPermissions.charAt(9) != '-';
					break;
				// An unknown type code leaves the result false.
				default:
					break;
			}
		}
	
	
		return retVal;
	}

	/**
	 * Can write.
	 * 
	 * @param type
	 *            the type
	 * @return true, if successful
	 */
	public boolean canWrite(int type) {
		boolean retVal = false;
	
		if (!mPermissions.equals(NOT_AVALIABLE)) {
			switch (type) {
				case LINUX_USERACCESS: 
					// Write is the middle flag of each triplet: with "-rw-r-----" the user check
					// reads index 2 'w' (true) and the group check index 5 '-' (false).
					retVal = mPermissions.charAt(2) != '-';
					break;
				case LINUX_GROUPACCESS:
					retVal = mPermissions.charAt(5) != '-';
					break;
				case LINUX_OTHERACCESS: 
					retVal = mPermissions.charAt(8) != '-';
					break;
			}
		}
		
		return retVal;
	}

	/**
	 * Can read.
	 * 
	 * @param type
	 *            the type
	 * @return true, if successful
	 */
	public boolean canRead(int type) {
		boolean retVal = false;
	
		if (!mPermissions.equals(NOT_AVALIABLE)) {
			switch (type) {
			case LINUX_USERACCESS:
				// Read is the first flag of each triplet, at 1, 4 and 7, and any character other
				// than '-' counts as granted.
				retVal = mPermissions.charAt(1) != '-';
				break;
			case LINUX_GROUPACCESS:
				retVal = mPermissions.charAt(4) != '-';
				break;
			case LINUX_OTHERACCESS:
				retVal = mPermissions.charAt(7) != '-';
				break;
			}
		}
		
		return retVal;
	}

	/**
	 * Gets the file owner.
	 * 
	 * @return the file owner
	 */
	public String getFileOwner() {
		return mOwner;
	}

	/**
	 * Gets the file group.
	 * 
	 * @return the file group
	 */
	public String getFileGroup() {
		return mGroup;
	}

	/**
	 * Gets the file size.
	 * 
	 * @return the file size
	 */
	public long getFileSize() {
		return mFileSize;
	}

	/**
	 * Gets the date changed.
	 * 
	 * @return the date changed
	 */
	public String getDateChanged() {
		return mDateChanged;
	}

	/**
	 * Gets the time changed.
	 * 
	 * @return the time changed
	 */
	public String getTimeChanged() {
		return mTimeChanged;
	}

	/**
	 * Checks if is volitile.
	 * 
	 * @return true, if is volitile
	 */
	public boolean isVolitile() {
		// True when the file did not exist when this item was constructed.
		return isVolitile;
	}

	/**
	 * Load directory details.
	 * 
	 * @param details
	 *            the details
	 */
	public void loadDirectoryDetails(String details) {
		String currDetail;
	
		int nextIndex = 0;
	
		// Expects the directory form of a line: permissions, owner, group, date, time, then the
		// name, with no size column. Each step takes the text up to the first space, then cuts the
		// line at the next non-whitespace character so the next column starts at index 0.
		int tempIndex = details.indexOf(' ');
	
		/*
		 * Load Permissions
		 */
		currDetail = details.substring(0, tempIndex);
		nextIndex = seekNextValidChar(tempIndex, details);
		mPermissions = currDetail;
	
		details = details.substring(nextIndex);
		tempIndex = details.indexOf(' ');
	
		/*
		 * Load Owner
		 */
		currDetail = details.substring(0, tempIndex);
		nextIndex = seekNextValidChar(tempIndex, details);
		mOwner = currDetail;
	
		/*
		 * Load Group
		 */
		details = details.substring(nextIndex);
		tempIndex = details.indexOf(' ');
		currDetail = details.substring(0, tempIndex);
		nextIndex = seekNextValidChar(tempIndex, details);
		mGroup = currDetail;
	
		/*
		 * Load Date of last Modification
		 */
		details = details.substring(nextIndex);
		tempIndex = details.indexOf(' ');
		currDetail = details.substring(0, tempIndex);
		nextIndex = seekNextValidChar(tempIndex, details);
		mDateChanged = currDetail;
	
		/*
		 * Load Time of last Modification
		 */
		details = details.substring(nextIndex);
		tempIndex = details.indexOf(' ');
		currDetail = details.substring(0, tempIndex);
		// After the time only one separator is skipped, because what follows is the name, which is
		// not stored.
		nextIndex = tempIndex + 1;
		mTimeChanged = currDetail;
	
		details = details.substring(nextIndex);
	
	}

	/**
	 * Load file details.
	 * 
	 * @param details
	 *            the details
	 */
	public void loadFileDetails(String details) {
		String currDetail;
	
		int nextIndex = 0;
	
		// Expects permissions, owner, group, then a size for regular files, then date and time; a
		// different column order would put values into the wrong fields.
		int tempIndex = details.indexOf(' ');
	
		/*
		 * Load Permissions
		 */
		currDetail = details.substring(0, tempIndex);
		nextIndex = seekNextValidChar(tempIndex, details);
		mPermissions = currDetail;
	
		/*
		 * Load Owner
		 */
		details = details.substring(nextIndex);
		tempIndex = details.indexOf(' ');
		currDetail = details.substring(0, tempIndex);
		nextIndex = seekNextValidChar(tempIndex, details);
		mOwner = currDetail;
	
		/*
		 * Load Group
		 */
		details = details.substring(nextIndex);
		tempIndex = details.indexOf(' ');
		currDetail = details.substring(0, tempIndex);
		nextIndex = seekNextValidChar(tempIndex, details);
		mGroup = currDetail;
	
		/*
		 * Load file size. If the file is a link then skip this step.
		 */
		if (!mPermissions.startsWith("l") && mFile.isFile()) {
			details = details.substring(nextIndex);
			tempIndex = details.indexOf(' ');
			currDetail = details.substring(0, tempIndex);
			nextIndex = seekNextValidChar(tempIndex, details);
			// A non-numeric column makes parseLong throw NumberFormatException, leaving
			// permissions, owner and group set but date and time unread.
			mFileSize = Long.parseLong(currDetail);
		}
	
		/*
		 * Load date and time of last Modification.
		 */
		if (mFile.isFile()) {
			details = details.substring(nextIndex);
			tempIndex = details.indexOf(' ');
			currDetail = details.substring(0, tempIndex);
			nextIndex = seekNextValidChar(tempIndex, details);
			mDateChanged = currDetail;
	
			details = details.substring(nextIndex);
			tempIndex = details.indexOf(' ');
			currDetail = details.substring(0, tempIndex);
			nextIndex = tempIndex + 1;
			mTimeChanged = currDetail;
		}
	
		details = details.substring(nextIndex);
	
	}

	/**
	 * Seek across the character data to find none white space.
	 * 
	 * @param startIndex
	 *            the start index
	 * @param data
	 *            the data
	 * @return the int
	 */
	private int seekNextValidChar(int startIndex, String data) {
		// Returns the index of the first character at or after startIndex that is not a space, tab
		// or newline, or -1 if none remains; for "rw  root" from index 2 it returns 4.
		int retVal = -1;
	
		for (int k = startIndex; k < data.length(); k++) {
			if (data.charAt(k) != ' ' && data.charAt(k) != '\t' && data.charAt(k) != '\n') {
				retVal = k;
				break;
				}
		}
	
		return retVal;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Only the last path element is returned, not the full path.
		return mFile.getName();
	}

}
