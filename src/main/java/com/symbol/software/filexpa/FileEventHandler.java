/*
 * Handles every user action on a file browser screen: clicks and long clicks on the main grid or
 * list and on the clipboard strip, toolbar buttons and options-menu items. Each action becomes a
 * dialog, a direct file-system change, or a background task. Three lists are shared state: the
 * directory contents shown, the multi-select set, and the clipboard. The two inner adapters wrap
 * the first and the third directly. A copy or move first sets mCurrentOperation and fills the
 * clipboard while the user browses; a paste then runs an AsyncTask that writes the clipboard into
 * the current directory, ends the operation and reloads the listing.
 */
package com.symbol.software.filexpa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class FileEventHandler implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MenuItem.OnMenuItemClickListener
{
	/**
	 * Sort keys stored under the "sort" preference. Their values match the option order in
	 * showSortDialog (name, type, size, date), so the index the user picks can be saved as is and
	 * read back by sortUpdate.
	 */
	public static final int SORT_BYNAME	= 0;
	public static final int SORT_BYTYPE	= 1;
	public static final int SORT_BYSIZE	= 2;
	public static final int SORT_BYDATE	= 3;

	/**
	 * Log tag used when copyWithPermissions cannot remove a partial copy after its permission step
	 * fails.
	 */
	public static final String TAG = "FLIListener";
	
	/**
	 * Many methods cast this to MainActivity or Activity, so the handler only works when it is
	 * created with a MainActivity.
	 */
	private	final Context					mContext;
	private FileManager						mFileManager;
	/**
	 * null when no clipboard operation is pending, otherwise move or copy. It decides which
	 * long-click menu getFileOperations builds, whether the paste item and button act, and which
	 * confirmation performClipboardOperation shows.
	 */
	private Operation						mCurrentOperation = null;
	private MetricToolBox					mMetricToolBox;
	/**
	 * Holds "size" and "sort" plus the staged dialog choices "chosenvalue" and "sortchoice", which
	 * are copied into the real keys only when the user confirms.
	 */
	private SharedPreferencesArchive		mSPA;
	/**
	 * While true, item clicks toggle membership in mFileDisplayListMulti instead of opening files,
	 * long clicks are ignored, and navigation is disabled.
	 */
	private boolean							isMultiSelect = false;
	private PackageManager					mPkman;
	private FileListAdapter					mFileListAdapter;
	private FloatListAdapter				mFloatListAdapter;
	
	/**
	 * The same list object is handed to FileListAdapter, so it is only ever cleared and refilled
	 * in place, never replaced; a new list would break the link to the adapter.
	 */
	private	ArrayList<FileListItem>			mFileDisplayList = new ArrayList<FileListItem>();
	/**
	 * The multi-select set. Click handling checks membership with equals, but selectAll and the
	 * checkbox drawing match by canonical path through containsFile.
	 */
	private ArrayList<FileListItem>			mFileDisplayListMulti = new ArrayList<FileListItem>();
	/**
	 * The clipboard, wrapped by FloatListAdapter. A single item is pushed to the front with
	 * addFirst; items added in bulk from a multi-selection go to the end.
	 */
	private LinkedList<FileListItem>		mFloatDisplayList = new LinkedList<FileListItem>();
	
	
	/**
	 * Neither adapter is created here. Both must be supplied through the setters before any list
	 * method runs, because those methods call the adapters without checking for null.
	 */
	public FileEventHandler(Context mainContext, FileManager fm)
	{
		this.mContext = mainContext;
		this.mPkman = mContext.getPackageManager();
		this.mFileManager = fm;
		this.mMetricToolBox = new MetricToolBox(this.mContext.getResources());
		this.mSPA = new SharedPreferencesArchive(this.mContext, MainActivity.TAG);
	}
	
	public void setFileListAdapter(FileListAdapter fla)
	{
		mFileListAdapter = fla;
	}
	
	public void setFloatListAdapter(FloatListAdapter fla)
	{
		mFloatListAdapter = fla;
	}
	
	//////////////////////////////////////////
	// File Display List Operations
	//////////////////////////////////////////
	public void replaceFileDisplayList(Collection<FileListItem> newDirectory)
	{
		// Refills the list in place so the adapter keeps the same backing list. sortUpdate then
		// applies the saved sort order, and ArrayAdapter.sort tells the adapter that the data
		// changed.
		mFileDisplayList.clear();
		mFileDisplayList.addAll(newDirectory);
		mFileListAdapter.sortUpdate();
	}
	
	public void addToDisplayList(FileListItem fli)
	{
		// Duplicates are found with equals. A new item triggers a full re-sort so it lands in its
		// sorted place rather than at the end.
		if(!mFileDisplayList.contains(fli))
		{
			mFileDisplayList.add(fli);
			mFileListAdapter.sortUpdate();
		}
	}
	
	public void removeFromDisplayList(FileListItem fli)
	{
		// Removing an item cannot break the sort order, so a plain notify is enough here and no
		// re-sort is needed.
		if(mFileDisplayList.contains(fli))
		{
			mFileDisplayList.remove(fli);
			mFileListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * refreshView rebuilds the options menu as well as the view, so items that depend on the
	 * selection stay in step with it.
	 */
	public void addToDisplayListMulti(FileListItem fli)
	{
		if(!mFileDisplayListMulti.contains(fli))
		{
			mFileDisplayListMulti.add(fli);
			refreshView();
		}
	}
	
	public void removeFromDisplayListMulti(FileListItem fli)
	{
		if(mFileDisplayListMulti.contains(fli))
		{
			mFileDisplayListMulti.remove(fli);
			refreshView();
		}
	}
	
	//////////////////////////////////////////
	// Floating List
	//////////////////////////////////////////
	public void addToFloatingList(FileListItem fli)
	{
		// Three cases are refused, each with a toast: an item whose canonical path is already on
		// the clipboard, an item whose isVolitile is true, and a path that is neither a regular
		// file nor a directory. A null item is ignored.
		if(fli != null)
		{
			if(containsFile(mFloatDisplayList, fli) != null)
			{
				Toast.makeText(this.mContext, 
							   String.format("%s  \"%s\" %s",
									         this.mContext.getString(R.string.msgFile),
									         fli.getFile().getName(),
									         this.mContext.getString(R.string.msgAlreadyOnClipBoard)),
						       1000).show();
			}
			else if(fli.isVolitile())
			{
				Toast.makeText(this.mContext, 
						       String.format("%s  \"%s\" %s",
						    		   		 this.mContext.getString(R.string.msgFile),
						    		   		 fli.getFile().getName(),
						    		   		 this.mContext.getString(R.string.msgIsVolitile)),
						       1000).show();
			}
			else if(!fli.getFile().isDirectory() &&
					!fli.getFile().isFile())
			{
				Toast.makeText(this.mContext, 
						       String.format("%s  \"%s\" %s",
						    		   		 this.mContext.getString(R.string.msgFile),
						    		   		 fli.getFile().getName(),
						    		   		 this.mContext.getString(R.string.msgIsNotTrueFile)),
						       1000).show();
			}
			else
			{
				// Single additions go to the front, so the newest item shows first in the
				// clipboard strip.
				this.mFloatDisplayList.addFirst(fli);
			}
		}
		// Runs even for null or refused input; a redraw is harmless there.
		mFloatListAdapter.notifyDataSetChanged();
	}
	
	public void removeFromFloatingList(FileListItem fli)
	{
		if(fli != null)
		{
			// The stored entry is found by canonical path, so a different FileListItem object for
			// the same file still removes the entry that was added.
			FileListItem item = containsFile(this.mFloatDisplayList, fli);
			
			if(item != null)
			{
				this.mFloatDisplayList.remove(item);
				// An empty clipboard ends the pending operation and resets the button to "paste",
				// so a move or copy never stays pending with nothing to paste.
				if(this.mFloatDisplayList.isEmpty())
				{
					((MainActivity)this.mContext).setOpButton("paste");
					clearFloatingList();
					this.mCurrentOperation = null;
				}
			}
		}
		mFloatListAdapter.notifyDataSetChanged();
	}
	
	public void clearFloatingList()
	{
		this.mFloatDisplayList.clear();
		mFloatListAdapter.notifyDataSetChanged();
	}
	
	//////////////////////////////////////////
	// Intent Operations
	//////////////////////////////////////////
	public void launchIntent(File file, String mimeType)
	{
		// Only existing regular files are opened; directories and null are ignored without
		// feedback.
		if(file != null && file.isFile())
		{
			Intent intent = new Intent();
			intent.setType(mimeType);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), mimeType);
			// The activity lookup comes first so that startActivity is called only when some
			// activity handles the view intent; otherwise the toast reports the MIME type, or "no
			// match" when it is null.
			List<ResolveInfo> resolvers = this.mPkman.queryIntentActivities(intent,0);
			
			if(!resolvers.isEmpty())
			{
				mContext.startActivity(intent);
			}
			else
			{
				Toast.makeText(this.mContext, 
							   String.format("%s (%s)..",
									   	     this.mContext.getString(R.string.msgNoAppCanOpen),
									   		(mimeType == null ? "no match" : mimeType)),
						       500).show();
			}
		}
	}
		
	private String[] getFileOperations()
	{
		String[] retVal = null;
		
		// With nothing pending, every Operation constant is listed in declaration order. The index
		// the user picks then maps back through Operation.getOperationFromIndex in
		// performOperation.
		if(this.mCurrentOperation == null)
		{
			Operation[] ops = Operation.values();
			String[] list = new String[ops.length];
			
			for(int i=0; i<ops.length; i++)
				list[i] = ops[i].toString();
			
			retVal = list;
		}
		else
		{
			// While a move or copy is pending, only two entries are shown: index 0 adds the item
			// to the clipboard and index 1 is the cancel label. For any other pending value retVal
			// stays null.
			switch(this.mCurrentOperation)
			{
				case move:
					retVal = new String[] { String.format("%s \"%s\"",
													   	  this.mContext.getString(R.string.msgAddTo),
													   	  this.mContext.getString(R.string.msgFilesToMove)),
											this.mContext.getString(R.string.msgCancel)};
					break;
					
				case copy:
					retVal = new String[] { String.format("%s \"%s\"",
														  this.mContext.getString(R.string.msgAddTo),
														  this.mContext.getString(R.string.msgFilesToCopy)),
											this.mContext.getString(R.string.msgCancel) };
					break;
			
				default:
					break;
			}
		}
		
		return retVal;
	}
	
	private void performOperation(int selection, FileListItem fli)
	{
		// This test must match the two-entry menu from getFileOperations: index 0 adds to the
		// clipboard, and any other index, such as the cancel entry, does nothing here.
		if(this.mCurrentOperation == Operation.move ||
		   this.mCurrentOperation == Operation.copy)
		{

			if(selection == 0)
			{
				addToFloatingList(fli);
			}
		}
		else
		{
			// With nothing pending, the index names an Operation. Move and copy set
			// mCurrentOperation before adding the item, so later long clicks get the two-entry
			// menu and the op button changes label.
			Operation op = Operation.getOperationFromIndex(selection);
			
			if(op != null)
			{
				if(op == Operation.delete)
				{
					showDeleteDialog(fli);
				}
				else if(op == Operation.openas)
				{
					showOpenAsDialog(fli);
				}
				else if(op == Operation.rename)
				{
					showRenameDialog(fli);
				}
				else if(op == Operation.move)
				{
					this.mCurrentOperation = op;
					addToFloatingList(fli);
					setOperationButton("move");
				}
				else if(op == Operation.copy)
				{
					this.mCurrentOperation = op;
					addToFloatingList(fli);
					setOperationButton("copy");
				}
				else if(op == Operation.info)
				{
					showInfoDialog(fli);
				}
				else if(op == Operation.share)
				{
					shareSelectedFile(fli);
				}
			}
		}
	}
	
	private void performClipboardOperation()
	{
		// Both branches only ask for confirmation. The work starts when the user presses Yes, with
		// the current directory as the target.
		if(this.mCurrentOperation == Operation.move)
		{
			showMoveDialog();
		}
		else if(this.mCurrentOperation == Operation.copy)
		{
			showCopyDialog();
		}
	}
	
	private void cancelOperation()
	{
		// Ends a move or copy and empties the clipboard, notifying its adapter.
		this.mCurrentOperation = null;
		setOperationButton("paste");
		clearFloatingList();
	}
	
	private void refreshCurrentDirectory()
	{
		// Reloads by setting the file manager to its current location again, passing this handler
		// along.
		this.mFileManager.setDirectory(this.mFileManager.getLocation(), this);
	}
	//=========================================
	//Multi Select mode operations
	//=========================================
	private void selectAll()
	{
		// New items are matched by canonical path, so selecting all again adds no duplicates;
		// items already selected stay selected.
		for(FileListItem fli : mFileDisplayList)
		{
			if(containsFile(mFileDisplayListMulti, fli) == null)
			{
				mFileDisplayListMulti.add(fli);
			}
		}
		
		refreshView();
	}
	
	private void unSelectAll()
	{
		this.mFileDisplayListMulti.clear();
		refreshView();
	}
	
	private void copySelectedToClipboard()
	{
		// Starts only when no operation is pending and something is selected. The confirmation
		// dialog shows at once, but multi-select mode ends immediately, before it is answered; its
		// Yes and No handlers still read mFileDisplayListMulti, which only they clear.
		if(this.mCurrentOperation == null && !mFileDisplayListMulti.isEmpty())
		{
			this.mCurrentOperation = Operation.copy;
			setOperationButton("copy");
			// cancelOp is true, so answering No drops the copy that was just started.
			showAddToOperationDialog(this.mContext.getString(R.string.msgCopyAllSel), true);
			this.isMultiSelect = false;
			setNavigationEnabled(true);
			refreshView();
		}
		else
		{
			this.showMessageDialog(this.mContext.getString(R.string.msgCannotCopySel),
								   this.mContext.getString(R.string.msgNoFilesSel));
		}
	}
	
	private void moveSelectedToClipboard()
	{
		// Same flow as copySelectedToClipboard but starts a move: the No answer of the dialog
		// cancels the move because cancelOp is true.
		if(this.mCurrentOperation == null && !mFileDisplayListMulti.isEmpty())
		{
			this.mCurrentOperation = Operation.move;
			setOperationButton("move");
			showAddToOperationDialog(mContext.getString(R.string.msgMoveAllSel), true);
			this.isMultiSelect = false;
			setNavigationEnabled(true);
			refreshView();
		}
		else
		{
			this.showMessageDialog(this.mContext.getString(R.string.msgCannotMoveSel),
								   this.mContext.getString(R.string.msgNoFilesSel));
		}
	}
	
	private void shareSelectedFile(FileListItem fli)
	{
		// Sends the file as an EXTRA_STREAM file Uri with its MIME type through a chooser. When no
		// activity can take it, ActivityNotFoundException becomes a toast.
		File f = fli.getFile();
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType(fli.getMimeType());
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		try
		{
			mContext.startActivity(Intent.createChooser(shareIntent, mContext.getString(R.string.titleShare)));
		}
		catch(ActivityNotFoundException error)
		{
			Toast.makeText(this.mContext, R.string.msgCouldNotShare, 1000).show();
		}
	}
	
	private void deleteSelected()
	{
		// An empty selection only gets a message; nothing is deleted without the confirmation
		// dialog.
		if(!mFileDisplayListMulti.isEmpty())
		{
			showDeleteSelectedDialog();
		}
		else
		{
			showMessageDialog(this.mContext.getString(R.string.msgCannotDelSel),
							  this.mContext.getString(R.string.msgNoFilesSel));
		}
	}
	
	private void clipboardSelected()
	{
		// Leaving multi-select while an operation is pending and items are selected makes
		// setMultiSelectEnabled offer to add them to the clipboard.
		setMultiSelectEnabled(false);
	}
	
	//=========================================
	//Dialog Operations
	//=========================================
	private void showAboutDialog()
	{
		// Shown when the package lookup fails; the lookup uses the activity's own package name.
		String version = "Unknown";
		try
		{
			version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		showMessageDialog(this.mContext.getString(R.string.titleAbout), 
						  this.mContext.getString(R.string.msgAboutMsgVersion) + " " + version + this.mContext.getString(R.string.msgAboutMsg));
	}
	
	private void showCancelOpDialog()
	{
		// An operation must be pending: with null, name() throws NullPointerException. The Yes
		// answer calls cancelOperation, which drops the operation and empties the clipboard.
		String operationName = this.mCurrentOperation.name();
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(String.format("%s %s", mContext.getString(R.string.msgCancel), operationName));
		builder.setMessage(this.mContext.getString(R.string.msgCancelClearClip));
		builder.setPositiveButton(this.mContext.getString(R.string.msgYes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				cancelOperation();
				dialog.cancel();
			}
		});
		builder.setNegativeButton(this.mContext.getString(R.string.msgNo), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		builder.create();
		builder.show();
	}
	
	private void showSizeDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
		builder.setTitle(this.mContext.getString(R.string.titleFileSize));
		// The radio list and the staged choice start at the saved "size". Indices 0, 1 and 2 are
		// Large, Normal and Small, the same order getScaleFactor maps to 1.5, 1.0 and 0.75.
		int chosenValue = this.mSPA.getInt("size");
		this.mSPA.addInt("chosenvalue", chosenValue);
		
		builder.setSingleChoiceItems(new String[] { this.mContext.getString(R.string.miscLarge),
												    this.mContext.getString(R.string.miscNormal),
												    this.mContext.getString(R.string.miscSmall) },
									 chosenValue, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Each tap only stages the choice, so pressing Cancel leaves the real
						// "size" untouched.
						mSPA.addInt("chosenvalue", which);
					}
				});
		
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Commits the staged choice, then asks the activity to rebuild the adapter so
				// every cell is redrawn with the new scale factor.
				mSPA.addInt("size", mSPA.getInt("chosenvalue"));
				resettleAdapter();
			}
		});
		
		builder.setNegativeButton(this.mContext.getString(R.string.msgCancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		
		builder.create();
		builder.show();
	}
	
	private void showNewFolderDialog()
	{
		View  dialogView	  = LayoutInflater.from(this.mContext).inflate(R.layout.textbox_diag, null);
		final EditText txeNewFolder = (EditText) dialogView.findViewById(R.id.tbText);
		
		// The field starts with a default name and the cursor at its end, so typing appends.
		txeNewFolder.setText(R.string.newfolderER);
		txeNewFolder.setSelection(txeNewFolder.getText().length());
	
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
		builder.setTitle(this.mContext.getString(R.string.titleCreateNewFol));
		builder.setMessage(this.mContext.getString(R.string.msgEnterNameOfNF));
		builder.setView(dialogView);
		builder.setPositiveButton(this.mContext.getString(R.string.msgOk), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Three checks run in order: a non-empty name, a containing directory that is
				// readable and writable, and a target that does not exist yet. Each failure shows
				// its own toast.
				File containingDir = new File(mFileManager.getLocation());
				
				if(!txeNewFolder.getText().toString().equals(""))
				{
					if(containingDir.canRead() && containingDir.canWrite())
					{
						try
						{
							// The path is the location plus the platform separator plus the typed
							// name; for location "/mnt/data" and name "Pics" it is
							// "/mnt/data/Pics".
							File newDir = new File(String.format("%s%c%s", mFileManager.getLocation(), File.separatorChar, txeNewFolder.getText().toString()));
							if(!newDir.exists())
							{
								// The result of mkdir is not checked; the reload shows whatever
								// now exists.
								newDir.mkdir();
								refreshCurrentDirectory();
							}
							else
							{
								Toast.makeText(mContext, mContext.getString(R.string.msgFolderExits), 1000).show();
							}
						}
						catch(Exception error)
						{
							Toast.makeText(mContext, mContext.getString(R.string.msgCouldNotMakeNF), 1000).show();
						}
					}
					else
					{
						Toast.makeText(mContext, mContext.getString(R.string.msgCannotWriteToDir), 1000).show();
					}
				}
				else
				{
					Toast.makeText(mContext, mContext.getString(R.string.msgNFMustEnterName), 1000).show();
				}
			}
		});
		builder.setNegativeButton(this.mContext.getString(R.string.msgCancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}
	
	/**
	 * A mutable flag shared by a task and the recursive helpers copyDirectory and deleteDirectory.
	 * Those helpers read it before each entry, so a cancel listener can stop them part-way.
	 */
	private class BoolRef
	{
		public boolean bool = false;
	}
	
	private void showDeleteSelectedDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
		builder.setTitle(this.mContext.getString(R.string.titleDeleteSel));
		
		StringBuilder strb = new StringBuilder("");
		// The message lists the absolute path of each selected item, one per line, so the user
		// sees everything that will be removed.
		for(FileListItem fli : this.mFileDisplayListMulti)
		{
			strb.append(fli.getFile().getAbsoluteFile());
			strb.append('\n');
		}
		
		builder.setMessage(strb.toString());
		
		builder.setPositiveButton(this.mContext.getString(R.string.msgYes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The task deletes a copy of mFileDisplayListMulti on a background thread and
				// clears the list when done.
				new DeleteSelectedFilesAsyncTask().execute();
			}
		});
		builder.setNegativeButton(this.mContext.getString(R.string.msgNo), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}
	
	private void showAddToOperationDialog(String title, boolean cancelOp)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
		builder.setTitle(title);
		
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Only items whose canonical path is not yet on the clipboard are appended, so
				// adding the same selection twice does not duplicate entries.
				for(FileListItem fli : mFileDisplayListMulti)
				{
					if(containsFile(mFloatDisplayList, fli) == null)
					{
						mFloatDisplayList.add(fli);
					}
				}
				// The selection is emptied on both answers, so items are never left half moved to
				// the clipboard.
				mFileDisplayListMulti.clear();
				mFloatListAdapter.notifyDataSetChanged();
			}
		});
		
		builder.setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// cancelOp is true when the pending operation was started for this selection, so
				// refusing it drops that operation; when it was already pending, it stays.
				if(cancelOp)
					cancelOperation();
				mFileDisplayListMulti.clear();
				dialog.dismiss();
			}
		});
		
		builder.create();
		builder.show();
	}
	
	private void showInfoDialog(FileListItem fli)
	{
		View  dialogView	    = LayoutInflater.from(this.mContext).inflate(R.layout.fileinfo_layout, null);
		File  file 				= fli.getFile();
		TextView txvFileName 	= (TextView) dialogView.findViewById(R.id.fileInfo_FILENAME);
		TextView txvFilePath 	= (TextView) dialogView.findViewById(R.id.fileInfo_FILEPATH);
		TextView txvFileSize 	= (TextView) dialogView.findViewById(R.id.fileInfo_FILESIZE);
		TextView txvFilePerm 	= (TextView) dialogView.findViewById(R.id.fileInfo_FILEPERMISSIONS);
		TextView txvFileOwner 	= (TextView) dialogView.findViewById(R.id.fileInfo_FILEOWNER);
		TextView txvFileGroup 	= (TextView) dialogView.findViewById(R.id.fileInfo_FILEGROUP);
		TextView txvFileModified= (TextView) dialogView.findViewById(R.id.fileInfo_FILEMODIFIED);
		
		txvFileName.setText(file.getName());
		txvFilePath.setText(file.getAbsolutePath());
		// Byte sizes go through formatFileSize, so this shows decimal units, for example "1.5 MB".
		txvFileSize.setText(formatFileSize(fli.getFileSize()));
		txvFilePerm.setText(fli.getFilePermissions());
		txvFileOwner.setText(fli.getFileOwner());
		txvFileGroup.setText(fli.getFileGroup());
		txvFileModified.setText(String.format("%s - %s", fli.getDateChanged(), fli.getTimeChanged()));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
		builder.setTitle(this.mContext.getString(R.string.titleFileInfo));
		builder.setView(dialogView);
		builder.setPositiveButton(this.mContext.getString(R.string.msgOk), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}
	
	private void showRenameDialog(FileListItem fli)
	{
		View  dialogView	  = LayoutInflater.from(this.mContext).inflate(R.layout.textbox_diag, null);
		final File file 			= fli.getFile();
		final EditText txeRename   = (EditText) dialogView.findViewById(R.id.tbText);
		
		// The field starts with the current name so the user only edits it.
		txeRename.append(file.getName());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
		builder.setTitle(this.mContext.getString(R.string.titleRename));
		builder.setMessage(String.format("\"%s\" %s ", file.getName(), this.mContext.getString(R.string.msgAs)));
		builder.setView(dialogView);
		builder.setPositiveButton(this.mContext.getString(R.string.miscRename), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Renaming requires a readable file and a writable parent; an empty name is
				// refused before any file-system call.
				String newName = txeRename.getText().toString();
				File   parentDir = file.getParentFile();
				if(file.canRead() && parentDir.canWrite())
				{
					if(!newName.equals(""))
					{
						try
						{
							// For parent "/data/x" and name "b.txt" the target is "/data/x/b.txt".
							// renameTo returning false and any thrown exception both show the same
							// toast.
							File nfile = new File(String.format("%s/%s", parentDir.getAbsolutePath(), newName));
							if(!file.renameTo(nfile))
							{
								Toast.makeText(mContext, mContext.getString(R.string.msgCouldNotRename), 1000).show();
							}
							else
							{
								refreshCurrentDirectory();
							}
						}
						catch(Exception error)
						{
							Toast.makeText(mContext, mContext.getString(R.string.msgCouldNotRename), 1000).show();
						}
					}
					else
					{
						Toast.makeText(mContext, mContext.getString(R.string.msgMustEnterName), 1000).show();
					}
				}
				else
				{
					Toast.makeText(mContext, mContext.getString(R.string.msgCouldNotRenamePerm), 1000).show();
				}
			}
		});
		builder.setNegativeButton(this.mContext.getString(R.string.msgCancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}
	
	private void showDeleteDialog(FileListItem fli)
	{
		// Only the absolute path goes to the task, which checks permissions again in the
		// background.
		final File file = fli.getFile();
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
		builder.setTitle(this.mContext.getString(R.string.titleDelete));
		builder.setMessage(String.format("\"%s\"", file.getName()));
		builder.setPositiveButton(this.mContext.getString(R.string.msgYes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				new DeleteFilesAsyncTask().execute(file.getAbsolutePath());
			}
		});
		builder.setNegativeButton(this.mContext.getString(R.string.msgNo), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}

	private void showOpenAsDialog(FileListItem fli)
	{
		View  dialogView	 = LayoutInflater.from(this.mContext).inflate(R.layout.textbox_diag, null);
		final File file 			= fli.getFile();
		final EditText txeOpenAs  = (EditText) dialogView.findViewById(R.id.tbText);
		
		// The field starts with a default value and the cursor at its end.
		txeOpenAs.setText(R.string.openasET);
		txeOpenAs.setSelection(txeOpenAs.getText().length());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
		builder.setTitle(this.mContext.getString(R.string.titleOpenAs));
		builder.setView(dialogView);
		builder.setMessage(String.format("%s \n\"%s\" %s ", this.mContext.getString(R.string.msgEnterExt), file.getName(), this.mContext.getString(R.string.msgAs)));
		builder.setPositiveButton(this.mContext.getString(R.string.miscLaunch), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The file must still be a regular file when Launch is pressed.
				String extension = txeOpenAs.getText().toString();
				if(file.isFile())
				{
					if(!extension.equals(""))
					{
						// getMimeTypeFromExtension returns null for an extension it does not know,
						// and launchIntent then reports "no match".
						String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
						launchIntent(file, mimeType);
					}
					else
					{
						Toast.makeText(mContext, mContext.getString(R.string.msgMustEnterExt), 1000).show();
					}
				}
				else
				{
					Toast.makeText(mContext, mContext.getString(R.string.msgFileMustBeValid), 1000).show();
				}
			}
		});
		builder.setNegativeButton(this.mContext.getString(R.string.msgCancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}
	
	private void showFileOperationsDialog(final FileListItem fli)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
		builder.setTitle(mContext.getString(R.string.titleFileOp));
		// The items depend on mCurrentOperation at this moment; performOperation reads the same
		// state to interpret the index the user picks.
		builder.setItems(getFileOperations(), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				performOperation(which, fli);
			}
		});
		builder.create();
		builder.show();
	}
	
	private void showSearchDialog()
	{
		final View dialogView = LayoutInflater.from(this.mContext).inflate(R.layout.textbox_diag, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(this.mContext.getString(R.string.titleSearch));
		builder.setView(dialogView);
		builder.setPositiveButton(mContext.getString(R.string.miscSearch), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The text field is looked up in the inflated view, and an empty query is refused
				// with a toast.
				String searchText = ((EditText) dialogView.findViewById(R.id.tbText)).getText().toString();
				if(searchText.equals(""))
				{
					Toast.makeText(mContext, mContext.getString(R.string.msgMustEnterSearch), 500).show();
				}
				else
				{
					// The search runs in the file manager, which is given this handler.
					mFileManager.Search(searchText, FileEventHandler.this);
					dialog.dismiss();
				}		
			}
		});
		builder.setNegativeButton(mContext.getString(R.string.msgCancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}
	
	private void showMoveDialog()
	{
		// The target is the directory being shown when the dialog opens, which is also the
		// directory the paste button was pressed in.
		final File dirToMove = new File(mFileManager.getLocation());
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.titleMove));
		builder.setMessage(String.format("%s \"%s\"", mContext.getString(R.string.msgTo), dirToMove.getAbsolutePath()));
		
		builder.setPositiveButton(mContext.getString(R.string.msgYes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Yes moves the whole clipboard into the target in the background.
				new MoveFilesAsyncTask().execute(dirToMove.getAbsolutePath());
			}
		});
		// The neutral button abandons the move completely: it resets the button, empties the
		// clipboard and clears the pending operation. No only closes, so the user can paste
		// somewhere else.
		builder.setNeutralButton(String.format("%s %s", this.mContext.getString(R.string.msgCancel), this.mContext.getString(R.string.miscMove)), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				((MainActivity)mContext).setOpButton("paste");
				clearFloatingList();
				mCurrentOperation = null;
			}
		});
		builder.setNegativeButton(this.mContext.getString(R.string.msgNo), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}
	
	private void showCopyDialog()
	{
		// Same three-button flow as showMoveDialog: Yes copies, the neutral button abandons the
		// copy, and No keeps it pending.
		final File dirToCopy = new File(mFileManager.getLocation());
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.titleCopy));
		builder.setMessage(String.format("%s \"%s\"", mContext.getString(R.string.msgTo), dirToCopy.getAbsolutePath()));
		
		builder.setPositiveButton(mContext.getString(R.string.msgYes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{	
				// CopyFilesAsyncTask copies every clipboard entry into this path.
				new CopyFilesAsyncTask().execute(dirToCopy.getAbsolutePath());
			}
		});
		// Same cleanup as the neutral button of showMoveDialog; nothing is copied.
		builder.setNeutralButton(String.format("%s %s", this.mContext.getString(R.string.msgCancel), this.mContext.getString(R.string.miscCopy)), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				((MainActivity)mContext).setOpButton("paste");
				clearFloatingList();
				mCurrentOperation = null;
			}
		});
		builder.setNegativeButton(this.mContext.getString(R.string.msgNo), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}

	private void showRemoveFloatingDialog(final FileListItem fli)
	{
		File file = fli.getFile();
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
		builder.setTitle(this.mContext.getString(R.string.titleRemClip));
		builder.setMessage(String.format("%s \"%s\" %s",
									     mContext.getString(R.string.msgRemoveFromClip_1),
									     file.getName(),
									     mContext.getString(R.string.msgRemoveFromClip_2)));
		builder.setPositiveButton(mContext.getString(R.string.msgOk), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Removal goes through removeFromFloatingList, so emptying the clipboard this way
				// also ends the pending operation.
				removeFromFloatingList(fli);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(this.mContext.getString(R.string.msgNo), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}
	
	private void showSortDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
		String[] optionNames = { mContext.getString(R.string.miscByName),
				 			     mContext.getString(R.string.miscByType),
				 			     mContext.getString(R.string.miscBySize),
				 			     mContext.getString(R.string.miscByDate) };
		// The current "sort" value selects the starting radio button and is staged, so Ok without a
		// tap keeps it; its index order matches the SORT_ constants.
		int			   choice 	 = this.mSPA.getInt("sort");
		this.mSPA.addInt("sortchoice", choice);
		builder.setTitle(mContext.getString(R.string.titleSort));
		builder.setSingleChoiceItems(optionNames, choice, new DialogInterface.OnClickListener()
			    {
					public void onClick(DialogInterface dialog, int which)
					{
						// Each tap is staged under "sortchoice"; only Ok copies it into "sort".
						mSPA.addInt("sortchoice", which);
					}
		    	});
		
		builder.setPositiveButton(this.mContext.getString(R.string.msgOk), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Commits the staged order and reloads the directory so the list is rebuilt.
				mSPA.addInt("sort", mSPA.getInt("sortchoice"));
				refreshCurrentDirectory();
			}
		});
		
		builder.create();
		builder.show();
	}
	
	private void showMessageDialog(String title, String message)
	{
		// A generic one-button dialog used for errors and the about text.
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(this.mContext.getString(R.string.msgOk), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}
	
	public boolean onLongClick(View v)
	{
		// Returning false leaves long clicks on plain views unconsumed.
		return false;
	}
	
	public void onClick(View v)
	{
		// Back and Home reset the activity's back-to-exit state; Root does not.
		if(v.getId()==R.id.btnBack)
		{
			this.mFileManager.retLocation(this);
			resetBackToExit();
		}
		else if(v.getId() == R.id.btnHome)
		{
			this.mFileManager.goHome(this);
			resetBackToExit();
		}
		else if(v.getId() == R.id.btnRoot)
		{
			// Jumps straight to the file-system root.
			this.mFileManager.setDirectory("/", this);
		}
		else if(v.getId() == R.id.btnMultiSelect)
		{
			resetBackToExit();
			setMultiSelectEnabled(!isMultiSelect);
		}
		else if(v.getId() == R.id.btnOp)
		{
			// The op button does nothing unless a move or copy is pending.
			if(mCurrentOperation != null)
			{
				performClipboardOperation();
			}
		}
		else if(v.getId() == R.id.btnOpCancel)
		{
			showCancelOpDialog();
		}
	}
	
	public void onItemClick(AdapterView<?> av, View v, int pos, long id)
	{
		// The item comes from whichever adapter the clicked view uses, so the same handler serves
		// both the main list and the clipboard strip.
		FileListItem fli 	  = (FileListItem) av.getAdapter().getItem(pos);
		
		if(isMultiSelect)
		{
			// In multi-select, a click toggles the item: it is added when absent (by equals) and
			// removed when present.
			if(!mFileDisplayListMulti.contains(fli))
			{
				addToDisplayListMulti(fli);
			}
			else
			{
				removeFromDisplayListMulti(fli);
			}
		}
		else if(av.getId()==R.id.gvMain 		||
				av.getId()==R.id.lvMain)
		{
			// Outside multi-select, directories are entered and files are opened with their own
			// MIME type. Clicks on the clipboard strip do nothing.
			if(fli.isDirectory())
			{
				this.mFileManager.advLocation(fli.getFile(), this);
			}
			else
			{
				launchIntent(fli.getFile(), fli.getMimeType());
			}
		}
		else if(av.getId()==R.id.gvFloatingFiles)
		{
		 
		}
	}
	
	public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id)
	{
		FileListItem fli = (FileListItem) av.getAdapter().getItem(pos);
		
		// Long clicks are ignored in multi-select mode. In the main view they open the operations
		// menu; on the clipboard they offer to remove the item.
		if(!isMultiSelect)
		{
			if(av.getId()==R.id.gvMain 		||
			   av.getId()==R.id.lvMain)
			{
				showFileOperationsDialog(fli);
			}
			else if(av.getId() == R.id.gvFloatingFiles)
			{
				showRemoveFloatingDialog(fli);
			}
		}		
		// Always true, so a long click is consumed and never also delivered as a normal click.
		return true;
	}
	
	public boolean onMenuItemClick(MenuItem item)
	{
		
		// Items are told apart by the alphabetic shortcut that populateMenuOptions gave them, so a
		// letter changed there must also change here.
		char shortcut = item.getAlphabeticShortcut();
		
		// These five shortcuts (view, size, refresh, paste, about) are handled in every mode.
		if(shortcut=='v')
		{
			changeView(!this.mFileListAdapter.isGridView);
		}
		else if(shortcut=='z')
		{
			showSizeDialog();
		}
		else if(shortcut=='r')
		{
			refreshCurrentDirectory();
		}
		else if(shortcut=='p')
		{
			performClipboardOperation();
		}
		else if(shortcut=='y')
		{
			showAboutDialog();
		}
		else if(isMultiSelect)
		{
			// These shortcuts act only in multi-select mode, which matches the only state in which
			// populateMenuOptions adds them.
			if(shortcut=='s')
			{
				selectAll();
			}
			else if(shortcut=='u')
			{
				unSelectAll();
			}
			else if(shortcut=='c')
			{
				copySelectedToClipboard();
			}
			else if(shortcut=='d')
			{
				deleteSelected();
			}
			else if(shortcut=='m')
			{
				moveSelectedToClipboard();
			}
			else if(shortcut=='a')
			{
				clipboardSelected();
			}
		}
		
		// Checked on its own, not as part of the chain above. New folder, search and sort are
		// skipped while an extension is active.
		if(!mFileManager.isExtensionActive())
		{
			if(shortcut=='f')
			{
				showNewFolderDialog();
			}
			else if(shortcut=='i')
			{
				showSearchDialog();
			}
			else if(shortcut=='o')
			{
				showSortDialog();
			}
		}
	
		// Returning false leaves the normal menu handling to go on after this listener.
		return false;
	}
	
	//=========================================
	//Asyncronous Threaded clases
	//=========================================
	private class CopyFilesAsyncTask extends AsyncTask<String, Integer, Integer>
	{
		/**
		 * A spinner that cannot be cancelled, so continueCopy is never set to false and the copy
		 * always runs to the end.
		 */
		private ProgressDialog mProgDiag = null;
		BoolRef continueCopy;
		
		@Override
		protected void onPreExecute()
		{
			// onPreExecute runs on the UI thread before doInBackground, so the flag and dialog
			// exist before the loop reads them.
			continueCopy = new BoolRef();
			continueCopy.bool = true;
			mProgDiag = new ProgressDialog(mContext);
			mProgDiag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDiag.setMessage(mContext.getString(R.string.progCopyingFile));
			mProgDiag.setCancelable(false);
			mProgDiag.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
				}
			});
			mProgDiag.show();
		}

		@Override
		protected Integer doInBackground(String... params)
		{
			// The destination must be writable or nothing is tried. Each clipboard entry needs
			// read access; its target is the destination plus separator plus its name. Failures
			// are gathered and reported together rather than ending the loop.
			File dirToCopy = new File(params[0]);
			ArrayList<File> failedFiles = new ArrayList<File>();
			if(dirToCopy.canWrite())
			{
				for(FileListItem fli : mFloatDisplayList)
				{
					if(continueCopy.bool)
					{
						File cFile = fli.getFile();
						if(cFile.canRead())
						{
							try
							{
								File cFileOut = new File(String.format("%s%c%s", dirToCopy.getAbsolutePath(), File.separatorChar, cFile.getName()));
								updateProgressMessage(String.format("%s %s %s \n %s", mContext.getString(R.string.progCopyingFile), cFile.getAbsolutePath(), mContext.getString(R.string.msgTo), cFileOut.getAbsolutePath()));
								// Copying a file into its own directory gives the same path, for
								// example /x/f.txt into /x. It is skipped and not reported as a
								// failure.
								if(!cFileOut.getAbsolutePath().equals(cFile.getAbsolutePath()))
								{
									if(cFile.isDirectory())
									{
										// Refuses to copy a directory into itself or one of its
										// descendants. Copying /a into /a/b would recurse into its
										// own output; the canonical /a/b starts with /a, so /a is
										// reported as failed.
										if(!isDerivedFile(cFile, dirToCopy))
										{
											failedFiles.addAll(copyDirectory(cFile, cFileOut, continueCopy));
										}
										else
										{
											failedFiles.add(cFile);
										}
									}
									else
									{
										// copyWithPermissions returns null on success or the file
										// that failed.
										File badCopy = copyWithPermissions(cFile, cFileOut);
										if(badCopy != null)
										{
											failedFiles.add(badCopy);
										}
									}
								}
							}
							catch(Exception error)
							{
								error.printStackTrace();
								failedFiles.add(cFile);
							}
						}
						else
						{
							failedFiles.add(cFile);
						}
					}
				}
				// An empty list shows nothing. The operation is ended even when some entries
				// failed, so the clipboard is emptied either way.
				displayError(failedFiles);
				clearOperation();
			}
			else
			{
				displayError(mContext.getString(R.string.msgCannotWriteToDir));
			}
			return null;
		}
		
		/**
		 * doInBackground runs off the UI thread, so changes to the dialog are posted with
		 * runOnUiThread.
		 */
		protected void updateProgressMessage(String message)
		{	
			final String finalMessage = message;
			((Activity)mContext).runOnUiThread(new RunUI()
			{
				@Override
				public void run()
				{
					mProgDiag.setMessage(finalMessage);
				}
			});
		}
		
		/**
		 * Posted to the UI thread: ends the operation, empties the clipboard, and reloads so the
		 * copied entries appear.
		 */
		private void clearOperation()
		{
			((Activity)mContext).runOnUiThread(new RunUI()
			{
				@Override
				public void run()
				{
					cancelOperation();
					mFileManager.setDirectory(mFileManager.getLocation(), FileEventHandler.this);
				}
			});
		}
		
		private void displayError(String message)
		{
			final String finalMessage = message;
			((Activity)mContext).runOnUiThread(new RunUI()
			{
				@Override
				public void run()
				{
					Toast.makeText(mContext, finalMessage, 1000).show();
				}
			});
		}
		
		/**
		 * Builds one line per failed path under a single dialog; it does nothing when the list is
		 * empty.
		 */
		private void displayError(ArrayList<File> failedFiles)
		{
			final ArrayList<File> failedFinalFiles = failedFiles;
			
			((Activity)mContext).runOnUiThread(new RunUI()
			{
				@Override
				public void run()
				{
					if(!failedFinalFiles.isEmpty())
					{
						StringBuilder failureMsg = new StringBuilder("");
						for(File f : failedFinalFiles)
						{
							failureMsg.append(mContext.getString(R.string.msgCannotCopy));
							failureMsg.append(" " + f.getAbsolutePath());
							failureMsg.append('\n');
						}
						showMessageDialog(mContext.getString(R.string.msgCouldNotCopyAll), failureMsg.toString());
					}
				}
			});
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			// Closes the spinner; the error dialog or reload posted earlier may still show after
			// it.
			mProgDiag.cancel();
		}
	}
	
	/**
	 * Deletes one file or directory tree given as its absolute path. It requires a readable target
	 * and a writable parent; otherwise it only shows a toast. A full success starts a media scan
	 * and reloads the listing; a partial failure lists what remains and does not reload.
	 */
	private class DeleteFilesAsyncTask extends AsyncTask<String, Integer, Integer>
	{
		private ProgressDialog mProgDiag = null;
		BoolRef continueDelete;
		
		@Override
		protected void onPreExecute()
		{
			continueDelete = new BoolRef();
			continueDelete.bool = true;
			mProgDiag = new ProgressDialog(mContext);
			mProgDiag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDiag.setMessage(mContext.getString(R.string.progDeleteingFile));
			mProgDiag.setCancelable(false);
			mProgDiag.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
				}
			});
			mProgDiag.show();
		}

		@Override
		protected Integer doInBackground(String... params)
		{
			File fileToDelete = new File(params[0]);
			File parentDir	 = fileToDelete.getParentFile();
			ArrayList<File> failedFiles = new ArrayList<File>();
			if(fileToDelete.canRead() && parentDir.canWrite())
			{
				try
				{
					updateProgressMessage(String.format("%s \"%s\"", mContext.getString(R.string.progDeleteingFile), fileToDelete.getAbsolutePath()));
					if(fileToDelete.isDirectory())
					{	
						// The recursive delete returns every entry it could not remove, including
						// directories left non-empty.
						failedFiles = deleteDirectory(fileToDelete, continueDelete);
						
						if(!failedFiles.isEmpty())
						{
							displayError(failedFiles);
						}
						else
						{
							// Asks the media scanner to look at the external storage root so
							// indexed media reflects the removal.
							mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
									   Uri.parse("file://" + Environment.getExternalStorageDirectory())));
							clearOperation();
						}
					}
					else
					{
						// A plain file is removed with a single delete; a false result becomes a
						// toast and there is no reload.
						if(!fileToDelete.delete())
						{
							displayError(mContext.getString(R.string.msgCouldNotDel));
						}
						else
						{
							mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
									   Uri.parse("file://" + Environment.getExternalStorageDirectory())));
							clearOperation();
						}
					}
				}
				catch(Exception error)
				{
					displayError(mContext.getString(R.string.msgCouldNotDelPerm));
					error.printStackTrace();
				}
			}
			else
			{
				displayError(mContext.getString(R.string.msgCouldNotDelPermWrite));
			}
			return null;
		}

		/**
		 * Unlike the copy and move tasks, this only reloads the listing; the pending operation and
		 * the clipboard are left alone.
		 */
		private void clearOperation()
		{
			((Activity)mContext).runOnUiThread(new RunUI()
			{
				@Override
				public void run()
				{
					mFileManager.setDirectory(mFileManager.getLocation(), FileEventHandler.this);
				}
			});
		}
		
		private void displayError(ArrayList<File> failedFiles)
		{
			final ArrayList<File> failedFinalFiles = failedFiles;
			
			((Activity)mContext).runOnUiThread(new RunUI()
			{
				@Override
				public void run()
				{
					if(!failedFinalFiles.isEmpty())
					{
						StringBuilder failureMsg = new StringBuilder("");
						for(File f : failedFinalFiles)
						{
							failureMsg.append(mContext.getString(R.string.msgCouldNotDel));
							failureMsg.append(" " + f.getAbsolutePath());
							failureMsg.append('\n');
						}
						showMessageDialog(mContext.getString(R.string.msgCouldNotDelAll), failureMsg.toString());
					}
				}
			});
		}
		
		private void displayError(String message)
		{
			final String finalMessage = message;
			((Activity)mContext).runOnUiThread(new RunUI()
			{
				@Override
				public void run()
				{
					Toast.makeText(mContext, finalMessage, 1000).show();
				}
			});
		}
		
		protected void updateProgressMessage(String message)
		{	
			final String finalMessage = message;
			((Activity)mContext).runOnUiThread(new RunUI()
			{
				@Override
				public void run()
				{
					mProgDiag.setMessage(finalMessage);
				}
			});
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			mProgDiag.cancel();
		}
	}
	
	/**
	 * A move is a copy followed by a delete of the source, with failures from both steps collected
	 * in one list.
	 */
	private class MoveFilesAsyncTask extends AsyncTask<String, Integer, Integer>
	{
		private ProgressDialog mProgDiag = null;
		BoolRef continueMove;
		
		@Override
		protected void onPreExecute()
		{
			continueMove = new BoolRef();
			continueMove.bool = true;
			mProgDiag = new ProgressDialog(mContext);
			mProgDiag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDiag.setMessage(mContext.getString(R.string.progMovingFile));
			mProgDiag.setCancelable(false);
			mProgDiag.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
				}
			});
			mProgDiag.show();
		}

		@Override
		protected Integer doInBackground(String... params)
		{
			// The target directory must be writable, and each entry must be both readable and
			// writable because its source gets deleted.
			File dirToMove = new File(params[0]);
			ArrayList<File> failedFiles = new ArrayList<File>();
			if(dirToMove.canWrite())
			{
				for(FileListItem fli : mFloatDisplayList)
				{
					File cFile = fli.getFile();
					if(cFile.canRead() && cFile.canWrite())
					{
						try
						{
							File cFileOut = new File(String.format("%s%c%s", dirToMove.getAbsolutePath(), File.separatorChar, cFile.getName()));
							updateProgressMessage(String.format("%s \"%s\" %s \n \"%s\"", mContext.getString(R.string.progMovingFile), cFile.getAbsolutePath(), mContext.getString(R.string.msgTo),cFileOut.getAbsolutePath()));
							// Moving an entry into its current directory gives the same path and
							// is skipped without being reported.
							if(!cFileOut.getAbsolutePath().equals(cFile.getAbsolutePath()))
							{
								if(cFile.isDirectory())
								{
									// Same guard as in the copy task: a directory cannot be moved
									// into itself or a descendant, because that copy would recurse
									// into its own output.
									if(!isDerivedFile(cFile, dirToMove))
									{
										// Failures of the copy and of the following delete both go
										// into failedFiles. The source is deleted only when every
										// entry was copied, so nothing is lost.
										ArrayList<File> badCopies = copyDirectory(cFile, cFileOut, continueMove);
										failedFiles.addAll(badCopies);
										if(badCopies.isEmpty())
										{
											failedFiles.addAll(deleteDirectory(cFile, continueMove));
										}
									}
									else
									{
										failedFiles.add(cFile);
									}
								}
								else
								{
									File badCopy = copyWithPermissions(cFile, cFileOut);
									if(badCopy != null)
									{
										failedFiles.add(badCopy);
									}
									// A failed copy keeps its source. When the source cannot be
									// deleted, the new copy is deleted so the file is not left in
									// both places, and the source is reported. If deleting the
									// copy also fails, nothing is recorded.
									else if(!cFile.delete())
									{
										if(cFileOut.delete())
										{
											failedFiles.add(cFile);
										}
									}
								}
							}
						}
						catch(Exception error)
						{
							error.printStackTrace();
							failedFiles.add(cFile);
						}
					}
					else
					{
						failedFiles.add(cFile);
					}
				}
				displayError(failedFiles);
				clearOperation();
			}
			else
			{
				// This message also names the target directory that could not be written.
				displayError(String.format("%s (%s)", mContext.getString(R.string.msgCannotWriteToDir), dirToMove.getAbsolutePath()));
			}
			return null;
		}
		
		protected void updateProgressMessage(String message)
		{	
			final String finalMessage = message;
			((Activity)mContext).runOnUiThread(new RunUI()
			{
				@Override
				public void run()
				{
					mProgDiag.setMessage(finalMessage);
				}
			});
		}
		
		private void clearOperation()
		{
			((Activity)mContext).runOnUiThread(new RunUI()
			{
				@Override
				public void run()
				{
					cancelOperation();
					mFileManager.setDirectory(mFileManager.getLocation(), FileEventHandler.this);
				}
			});
		}
		
		private void displayError(ArrayList<File> failedFiles)
		{
			final ArrayList<File> failedFinalFiles = failedFiles;
				
			((Activity)mContext).runOnUiThread(new RunUI()
			{
				@Override
				public void run()
				{
					if(!failedFinalFiles.isEmpty())
					{
						StringBuilder failureMsg = new StringBuilder("");
						for(File f : failedFinalFiles)
						{
							failureMsg.append(mContext.getString(R.string.msgCannotMove));
							failureMsg.append(" " + f.getAbsolutePath());
							failureMsg.append('\n');
						}
						showMessageDialog(mContext.getString(R.string.msgCouldNotMoveAll), failureMsg.toString());
					}
				}
			});
		}
		
		private void displayError(String message)
		{
			final String finalMessage = message;
			((Activity)mContext).runOnUiThread(new RunUI()
			{
				@Override
				public void run()
				{
					Toast.makeText(mContext, finalMessage, Toast.LENGTH_LONG).show();
				}
			});
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			mProgDiag.cancel();
		}
	}
	
	/**
	 * Deletes every item of the multi-select set. Unlike the other tasks, its spinner can be
	 * cancelled.
	 */
	@Deprecated
	private class DeleteSelectedFilesAsyncTask extends AsyncTask<String, Integer, Integer>
	{
		private ProgressDialog mProgDiag = null;
		BoolRef continueDelete;
		// A copy of the selection taken on the UI thread, so taps after a cancel do not change
		// the list while the background loop goes through it.
		ArrayList<FileListItem> filesToDelete;
		
		@Override
		protected void onPreExecute()
		{
			filesToDelete = new ArrayList<FileListItem>(mFileDisplayListMulti);
			continueDelete = new BoolRef();
			continueDelete.bool = true;
			mProgDiag = new ProgressDialog(mContext);
			mProgDiag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDiag.setMessage(mContext.getString(R.string.progDeleteingFile));
			// Cancelling sets continueDelete false; the loop checks it before each item and
			// deleteDirectory before each child.
			mProgDiag.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					continueDelete.bool = false;
				}
			});
			mProgDiag.show();
		}

		@Override
		protected Integer doInBackground(String... params)
		{
			ArrayList<File> failedFiles = new ArrayList<File>();
			for(FileListItem fli : filesToDelete)
			{
				// A cancelled spinner stops before the next item too, not only inside a folder.
				if(!continueDelete.bool)
				{
					break;
				}
				File file   = fli.getFile();
				File parentFile = file.getParentFile();
				
				updateProgressMessage(String.format("%s \"%s\"", mContext.getString(R.string.progDeleteingFile), file.getAbsolutePath()));
				// Each item needs read and write access on both itself and its parent; an item
				// without them is reported without any attempt.
				if(parentFile.canRead() && parentFile.canWrite() && file.canRead() && file.canWrite())
				{
					try
					{
						if(file.isDirectory())
						{
							failedFiles.addAll(deleteDirectory(file, continueDelete));
						}
						else
						{
							if(!file.delete())
							{
								failedFiles.add(file);
							}
						}
					}
					catch(Exception error)
					{
						failedFiles.add(file);
					}
				}
				else
				{
					failedFiles.add(file);
				}
			}
			
			// Failures are shown first. Then, on the UI thread, the selection is cleared,
			// multi-select ends, navigation comes back and the listing reloads, whatever the
			// result.
			displayError(failedFiles);
			
			clearOperation();
			
			return null;
		}
		
		protected void updateProgressMessage(String message)
		{	
			final String finalMessage = message;
			((Activity)mContext).runOnUiThread(new RunUI()
			{
				@Override
				public void run()
				{
					mProgDiag.setMessage(finalMessage);
				}
			});
		}
		
		private void clearOperation()
		{
			((Activity)mContext).runOnUiThread(new RunUI()
			{
				@Override
				public void run()
				{
					mFileDisplayListMulti.clear();
					isMultiSelect = false;
					setNavigationEnabled(true);
					mFileManager.setDirectory(mFileManager.getLocation(), FileEventHandler.this);
				}
			});
		}

		private void displayError(ArrayList<File> failedFiles)
		{
			final ArrayList<File> failedFinalFiles = failedFiles;
			
			((Activity)mContext).runOnUiThread(new RunUI()
			{
				@Override
				public void run()
				{
					if(!failedFinalFiles.isEmpty())
					{
						StringBuilder failureMsg = new StringBuilder("");
						for(File f : failedFinalFiles)
						{
							failureMsg.append(mContext.getString(R.string.msgCouldNotDel));
							failureMsg.append(" " + f.getAbsolutePath());
							failureMsg.append('\n');
						}
						showMessageDialog(mContext.getString(R.string.msgCouldNotDelAll), failureMsg.toString());
					}
				}
			});
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			mProgDiag.cancel();
		}
	}
	
	//=========================================
	//Required private methods
	//=========================================
	private File copyWithPermissions(File src, File dest)
	{
		// The copy itself comes first. On success, a destination outside /sdcard and /sdcard-ext
		// is given a mode derived from the source. Returns null on success, otherwise the file
		// that failed.
		File retVal = copyFile(src, dest);
		
		if(retVal == null)
		{
			// isDerivedFile(root, dest) is true when dest lies under root, so the mode change is
			// skipped for destinations under either path.
			if(!isDerivedFile(new File("/sdcard"), dest) && !isDerivedFile(new File("/sdcard-ext"), dest))
			{
				FileListItem srcFli = buildCompleteFileListItem(src);
				// One octal digit for each class, taken from the same class of the source: a read
				// check adds 4, a write check adds 2 and an execute check adds 1.
				int[] perm = new int[3];
	
				// Example: for a source "-rw-r-----", perm is 6, 4 and 0 and chmod receives "640".
				for(int i = 0; i < perm.length; i++)
				{
					perm[i] += srcFli.canExecute(i) ? 1 : 0;
					perm[i] += srcFli.canWrite(i)   ? 2 : 0;
					perm[i] += srcFli.canRead(i)    ? 4 : 0;
				}
					    
				try
				{
				    String destPath = dest.getAbsolutePath();
				    // execute only starts the task; chmod runs later on the task's background
				    // thread, and its own failures are handled there, not in this catch.
				    new ModifyPermissionsTask(destPath).execute(perm[0], perm[1], perm[2]);
				}
				catch(Exception error)
				{
					// When the start fails, the copy counts as failed and a partial destination is
					// deleted if possible; both outcomes are logged.
					retVal = src;
					if(dest.exists())
					{
						if(!dest.delete())
						{	
							Log.i(TAG, String.format("Failed to copy with permissions and could not clean %s", src.getAbsolutePath()));
						}
						else
						{
							Log.i(TAG, String.format("Failed to copy with permissions, successfuly cleaned %s", src.getAbsolutePath()));
						}
					}
				}
			}
		}
		return retVal;
	}
	
	private FileListItem buildCompleteFileListItem(File file)
	{
		FileListItem 			retVal  = null;
		// Builds an item whose details come from an "ls -l -a" listing of the path. Returns null
		// when the file does not exist or anything fails.
		FileListItem 			fli		= new FileListItem(file);
		Process					proc	= null;
		
		try
		{
			if(file.exists())
			{	
				byte[] buffer = new byte[1024];
				// stderr is merged into stdout so an error message is read instead of blocking the
				// process on a full error pipe.
				proc = new ProcessBuilder().command("/system/bin/ls",
															"-l",
															"-a",
															fli.getFile().getAbsolutePath()).redirectErrorStream(true).start();
				
				InputStream is = proc.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
				// Reads the whole output in 1 KB chunks until end of stream; the loop body is
				// empty because the write is in the update clause.
				for(int bytesRead=0; (bytesRead=is.read(buffer))!=-1;baos.write(buffer,0,bytesRead));
				
				// Waits for ls to exit only after its output is fully drained.
				proc.waitFor();
				
				byte[] sizedBuffer = baos.toByteArray();
			
				String tString = new String(sizedBuffer);
				
				// For a directory, only the text before the first newline is passed on. Output
				// with no newline makes substring throw, and the catch turns that into a null
				// result.
				if(fli.isDirectory())
				{
					fli.loadDirectoryDetails(tString.substring(0, tString.indexOf('\n')));
				}
				else
				{
					fli.loadFileDetails(tString);
				}
				
				retVal = fli;
			}
		}
		catch(Exception error)
		{
			 error.printStackTrace();
		}
		finally
		{
			// Ends the process, if still running, and closes its streams.
			if(proc != null)
			{
				proc.destroy();
			}
		}
		return retVal;
	}
	
	private FileListItem buildCompleteFileListItem(String filePath)
	{
		// Convenience overload that wraps the path in a File.
		return buildCompleteFileListItem(new File(filePath));
	}
	
	private FileListItem containsFile(Collection<FileListItem> collection, FileListItem key)
	{
		// Matches by canonical path, so "/a/./b" and "/a/b" count as the same file. It returns the
		// stored element, not the key, so callers can remove the exact object held in the
		// collection.
		FileListItem retVal = null;
		
		for(FileListItem fli : collection)
		{
			try
			{
				// An element whose path cannot be resolved is skipped after its stack trace is
				// printed, and the search goes on.
				if(fli.getFile().getCanonicalPath().equals(key.getFile().getCanonicalPath()))
				{
					retVal = fli;
					break;
				}
			}
			catch(Exception error)
			{
				error.printStackTrace();
			}
		}
		
		return retVal;
	}

	private int getMaximumDisplayableChars(float unitAmount, String unit, int viewSize)
	{
		// Converts the character size to pixels through MetricToolBox, then divides the view width
		// by it and truncates; a 300 px view with 20 px characters gives 15.
		float charSizeMax = this.mMetricToolBox.getPixelsFromUnit(unitAmount, unit);
		return (int)(viewSize/charSizeMax);
	}
	
	private String formatFileSize(long bytesize)
	{
		double 	size 	 = 0;
		String 	sizeUnit = "";
		NumberFormat nf = NumberFormat.getInstance();
		if(bytesize/1000000000 > 0)
		{
			size 	 = ((double)bytesize)/1000000000;
		}

		// Decimal units, with MB the largest unit shown: 1,500,000 gives "1.5 MB", 2,048 gives
		// "2.05 KB" and 999 gives "999 B".
		if(bytesize/1000000 > 0)
		{
			size     = ((double)bytesize)/1000000;
			sizeUnit = "MB";
		}
		else if(bytesize/1000 > 0)
		{
			size     = ((double)bytesize)/1000;
			sizeUnit = "KB";
		}
		else
		{
			size = bytesize;
			sizeUnit = "B";
		}
		
		// At most two fraction digits and none forced, so 3,000,000 prints as "3 MB". Grouping
		// separators follow the default locale.
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(0);
		return nf.format(size) + " " + sizeUnit;
	}
	
	private boolean isDerivedFile(File parentFile, File currentFile)
	{
		boolean retVal = false;
		
		try
		{
			// A canonical-path prefix test up to a separator: it is true when currentFile is
			// parentFile itself or lies below it, as /mnt/a/b does under /mnt/a, and false for a
			// sibling such as /mnt/ab. A resolution error gives false.
			retVal = (currentFile.getCanonicalPath() + File.separator).startsWith(parentFile.getCanonicalPath() + File.separator);
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
		
		return retVal;
	}
	
	private String truncateString(String text, int trunc)
	{
		String retVal = text;
		
		// The result keeps the limit exactly: with limit 12, "holiday_photo.jpg" becomes the first
		// 9 characters plus "...", that is "holiday_p...". Strings at or under the limit come back
		// unchanged.
		if(text.length() > trunc)
		{
			retVal = retVal.substring(0, trunc-3).concat("...");
		}
		
		return retVal;
	}
	
	private File copyFile(File src, File dest)
	{
		File retVal = null;
		FileInputStream  fis = null;
		FileOutputStream fos = null;
		
		// Only regular files are copied. For anything else nothing is written and null is
		// returned, which callers read as success.
		boolean srcIsFile = src.isFile();
		
		try
		{
			if(srcIsFile)
			{
				// Creates missing parent directories so a file deep in a copied tree can be
				// written before its folder is made.
				dest.getParentFile().mkdirs();
				fis = new FileInputStream(src);
				fos = new FileOutputStream(dest);
				
				byte[] buffer = new byte[1024];
				// Streams the bytes in 1 KB chunks; the empty loop body does the write in its
				// update clause.
				for(int bytesRead=0; (bytesRead=fis.read(buffer))!=-1;fos.write(buffer,0,bytesRead));
	
				fos.close();
				fis.close();
			}
		}
		catch(Exception error)
		{
			error.printStackTrace();
			try
			{
				// Any exception makes the source the return value, which callers add to their
				// failure list, and closes the streams that the copy left open.
				retVal = src;
				if(fis != null) fis.close();
				if(fos != null) fos.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return retVal;
	}
	
	private ArrayList<File> copyDirectory(File src, File dest, BoolRef continueCopy)
	{
		ArrayList<File> retVal = new ArrayList<File>();
		// listFiles gives null for an unreadable directory; then nothing is copied and an empty
		// failure list is returned.
		File[] fileList = src.listFiles();
		
		// The destination directory is made first, so an empty folder is copied too. The mode of
		// the source directory, one digit for each class as in copyWithPermissions, is requested
		// for it in its own background task, which runs apart from this copy.
		dest.mkdirs();
		FileListItem srcFli = buildCompleteFileListItem(src);
		Integer[] perm = new Integer[3];
		for(int i = 0; i < perm.length; i++)
		{
			perm[i] = (srcFli.canRead(i) ? 4 : 0) + (srcFli.canWrite(i) ? 2 : 0) + (srcFli.canExecute(i) ? 1 : 0);
		}
		new ModifyPermissionsTask(dest.getAbsolutePath()).execute(perm);
		
		if(fileList!=null)
		{
			for(File f : fileList)
			{
				// Stops visiting further entries once the shared flag is cleared.
				if(continueCopy.bool)
				{
					try
					{
						// Recurses only into real directories, where the canonical path equals the
						// absolute path and so no symlink is on the way, or into any directory
						// under a path starting with "/sdcard". Anything else goes to
						// copyWithPermissions, which writes nothing for a non-regular file.
						if( (f.isDirectory() && f.getCanonicalPath().equals(f.getAbsolutePath())) ||
							(f.getAbsolutePath().startsWith("/sdcard") && f.isDirectory()))
						{
							File  newDir = new File(String.format("%s%c%s", dest.getAbsolutePath(), File.separatorChar, f.getName()));
							newDir.mkdirs();
							// Failures from the subtree are merged so the caller gets one flat
							// list.
							retVal.addAll(copyDirectory(f, newDir, continueCopy));
						}
						else
						{
							File newFile = new File(String.format("%s%c%s", dest.getAbsolutePath(), File.separatorChar, f.getName()));
							// Each child file keeps its own name under dest.
							File badCopy = copyWithPermissions(f, newFile);
							if(badCopy != null)
							{
								retVal.add(badCopy);
							}
						}
					}
					catch(Exception error)
					{
						error.printStackTrace();
						retVal.add(f);
					}
				}
			}
		}
		return retVal;
	}
	
	private ArrayList<File> deleteDirectory(File dirToDelete, BoolRef continueDelete)
	{
		ArrayList<File> retVal = new ArrayList<File>();
		// An unreadable directory gives null here; nothing is deleted and an empty list is
		// returned.
		File[] fileList = dirToDelete.listFiles();
		if(fileList != null)
		{
			for(File f : fileList)
			{
				// Stops deleting further entries once the shared flag is cleared, for example by
				// cancelling the progress dialog.
				if(continueDelete.bool)
				{
					try
					{
						// The same real-directory test as copyDirectory. Entries that fail it are
						// removed with a single delete instead of being descended into.
						if( (f.isDirectory() && f.getAbsolutePath().equals(f.getCanonicalPath())) ||
							(f.getAbsolutePath().startsWith("/sdcard") && f.isDirectory()))
						{
							retVal.addAll(deleteDirectory(f, continueDelete));
						}
						else
						{
							if(!f.delete())
							{
								retVal.add(f);
							}
						}
					}
					catch(Exception error)
					{
						retVal.add(f);
						error.printStackTrace();
					}
				}
			}
			// Lists again after the children are processed. The directory is deleted only when it
			// is now empty; otherwise it is reported along with the children that failed.
			fileList = dirToDelete.listFiles();
			if(fileList == null || fileList.length == 0)
			{
				dirToDelete.delete();
			}
			else
			{
				retVal.add(dirToDelete);
			}
		}
		return retVal;
	}
	
	//=========================================
	//Required public methods
	//=========================================
	protected void displaySearchDialog()
	{
		// Lets the activity open the search dialog, for example from a hardware search key.
		showSearchDialog();
	}
	
	protected void displayResults(Collection<FileListItem> result)
	{
		// Search results replace the listing and are sorted like a normal directory.
		replaceFileDisplayList(result);
	}
	
	protected void populateMenuOptions(Menu menu)
	{
		// The menu is rebuilt from scratch on every call. Each shortcut set below is the key
		// onMenuItemClick uses to dispatch.
		menu.clear();
		
		// Paste appears only while a move or copy is pending and no extension is active.
		if(mCurrentOperation != null && !mFileManager.isExtensionActive())
		{
			MenuItem muiPaste 		    = menu.add(mContext.getString(R.string.menuPaste)); 
    		muiPaste.setAlphabeticShortcut('p');
    		muiPaste.setIcon(android.R.drawable.ic_menu_slideshow);
    		muiPaste.setOnMenuItemClickListener(this);
		}
		
		// In multi-select, copy and move are offered only when nothing is pending; with an
		// operation pending, only "add to clipboard" is offered instead.
		if(isMultiSelect)
		{
			MenuItem muiSelectAll 		 = menu.add(mContext.getString(R.string.menuSelectAll));
    		muiSelectAll.setIcon(R.drawable.menu_selectall);
    		muiSelectAll.setAlphabeticShortcut('s');
    		MenuItem muiUnSelectAll   = menu.add(mContext.getString(R.string.menuUnselectAll));
    		muiUnSelectAll.setIcon(R.drawable.menu_clearselected);
    		muiUnSelectAll.setAlphabeticShortcut('u');
    		MenuItem muiDeleteSelected   = menu.add(mContext.getString(R.string.menuDeleteSelected));
    		muiDeleteSelected.setIcon(android.R.drawable.ic_menu_delete);
    		muiDeleteSelected.setAlphabeticShortcut('d');
    		
    		muiSelectAll.setOnMenuItemClickListener(this);
    		muiUnSelectAll.setOnMenuItemClickListener(this);
    		muiDeleteSelected.setOnMenuItemClickListener(this);
    		
    		if(mCurrentOperation == null)
    		{
    			MenuItem muiCopySelected    = menu.add(mContext.getString(R.string.menuCopySelected));
        		muiCopySelected.setIcon(R.drawable.menu_copyfile);
        		muiCopySelected.setAlphabeticShortcut('c');
        		MenuItem muiMoveSelected   = menu.add(mContext.getString(R.string.menuMoveSelected));
        		muiMoveSelected.setIcon(R.drawable.menu_movefile);
        		muiMoveSelected.setAlphabeticShortcut('m');
        		
        		muiCopySelected.setOnMenuItemClickListener(this);
        		muiMoveSelected.setOnMenuItemClickListener(this);
    		}
    		else
    		{
    			MenuItem muiClipboardSelected = menu.add(mContext.getString(R.string.menuAddToClip));
        		muiClipboardSelected.setIcon(R.drawable.menu_addclipboard);
        		muiClipboardSelected.setAlphabeticShortcut('a');
        		
        		muiClipboardSelected.setOnMenuItemClickListener(this);
    		}
			
		}
		else if(!mFileManager.isExtensionActive())
		{
    		// Normal mode without an active extension: new folder, search, sort and refresh.
    		MenuItem muiNewFolder 		 = menu.add(mContext.getString(R.string.menuNewFold)); 
    		muiNewFolder.setIcon(android.R.drawable.ic_menu_add);
    		muiNewFolder.setAlphabeticShortcut('f');
    		MenuItem muiSearch 	   		 = menu.add(mContext.getString(R.string.menuSearch));
    		muiSearch.setIcon(android.R.drawable.ic_menu_search);
    		muiSearch.setAlphabeticShortcut('i');
    		MenuItem muiSort   	   		 = menu.add(mContext.getString(R.string.menuSort));
    		muiSort.setIcon(android.R.drawable.ic_menu_sort_by_size);
    		muiSort.setAlphabeticShortcut('o');
    		MenuItem muiRefresh    		 = menu.add(mContext.getString(R.string.menuRefresh));
    		muiRefresh.setIcon(R.drawable.menu_refresh);
    		muiRefresh.setAlphabeticShortcut('r');
    		
    		muiNewFolder.setOnMenuItemClickListener(this);
    		muiSearch.setOnMenuItemClickListener(this);
    		muiSort.setOnMenuItemClickListener(this);
    		muiRefresh.setOnMenuItemClickListener(this);
		}
		
		// The label and icon name the mode the user would switch to, not the current one.
		MenuItem muiChangeView 		 = menu.add(mContext.getString(mFileListAdapter.isGridElementViews() ? R.string.menuListView : R.string.menuGridView));
		muiChangeView.setIcon(mFileListAdapter.isGridElementViews() ? R.drawable.menu_listview : android.R.drawable.ic_dialog_dialer);
		muiChangeView.setAlphabeticShortcut('v');
		MenuItem muiChangeSize 		 = menu.add(mContext.getString(R.string.menuChangeSize));
		muiChangeSize.setIcon(android.R.drawable.ic_menu_crop);
		muiChangeSize.setAlphabeticShortcut('z');
		MenuItem muiAbout 			 = menu.add(mContext.getString(R.string.titleAbout));
		muiAbout.setIcon(android.R.drawable.ic_menu_info_details);
		muiAbout.setAlphabeticShortcut('y');
		
		muiChangeView.setOnMenuItemClickListener(this);
		muiChangeSize.setOnMenuItemClickListener(this);
		muiAbout.setOnMenuItemClickListener(this);
	}
	
	protected void setMultiSelectEnabled(boolean toggle)
	{
		// Entering multi-select disables navigation so the selection stays within one directory.
		if(toggle)
		{
			isMultiSelect = true;
			setNavigationEnabled(false);
		}
		else
		{
			isMultiSelect = false;
			setNavigationEnabled(true);
			// Leaving with a pending operation and a non-empty selection offers to add the items.
			// cancelOp is false, so answering No keeps the operation; otherwise the selection is
			// discarded.
			if(this.mCurrentOperation != null && !mFileDisplayListMulti.isEmpty())
			{
				showAddToOperationDialog("Add Selected Items to Clipboard?", false);
			}
			else
			{
				mFileDisplayListMulti.clear();
			}
		}
		
		// Redraws the grid so checkboxes appear or disappear and rebuilds the menu for the new
		// mode.
		refreshView();
	}
	
	public boolean isMultiSelectEnabled()
	{
		return isMultiSelect;
	}
	
	protected float getScaleFactor()
	{
		float	retVal = 1.0f;
		// Maps the stored size index to a scale: 0 gives 1.5, 1 gives 1.0 and 2 gives 0.75. Any
		// other value keeps 1.0.
		int		sizeIndicator = this.mSPA.getInt("size");

		switch(sizeIndicator)
		{
			case 0:
				retVal = 1.5f;
				break;
			case 1:
				retVal = 1.0f;
				break;
			case 2:
				retVal = 0.75f;
				break;
		}
		
		return retVal;
	}
	
	/**
	 * The rest of these helpers forward to MainActivity, which is why mContext must be one.
	 */
	protected void resetBackToExit()
	{
		((MainActivity)mContext).resetBackToExit();
	}
	
	protected void resettleAdapter()
	{
		((MainActivity)mContext).reSettleAdapter();
	}
	
	protected void changeView(boolean toggle)
	{
		((MainActivity)this.mContext).setDisplayView(toggle);
	}
	
	private void setOperationButton(String cmd)
	{
		((MainActivity)this.mContext).setOpButton(cmd);
	}
	
	/**
	 * invalidateOptionsMenu makes the platform recreate the options menu, so the items that depend
	 * on the current state are rebuilt.
	 */
	private void refreshView()
	{
		((MainActivity)this.mContext).invalidateOptionsMenu();
		((MainActivity)this.mContext).refreshView();
	}
	
	private void setNavigationEnabled(boolean toggle)
	{
		((MainActivity) this.mContext).setNavigationEnabled(toggle);
	}
	
	//=========================================
	//Comparator Object Classes
	//=========================================
	private class FileListItemSortByName implements Comparator<FileListItem>
	{
		/**
		 * Directories always come before files; within each group names are compared
		 * case-insensitively.
		 */
		public int compare(FileListItem flia, FileListItem flib)
		{
			int retVal = 0;
			if(flia.isDirectory() && flib.isDirectory())
			{
				retVal = compareByName(flia, flib);
			}
			else if(flia.isDirectory() && !flib.isDirectory())
			{
				retVal = -1;
			}
			else if(!flia.isDirectory() && flib.isDirectory())
			{
				retVal = 1;
			}
			else
			{
				retVal = compareByName(flia, flib);
			}
			return retVal;
		}
		
		/**
		 * Lowercasing both names first sorts "apple" before "Banana".
		 */
		public int compareByName(FileListItem flia, FileListItem flib)
		{
			String fliNamea = flia.getFile().getName().toLowerCase();
			String fliNameb = flib.getFile().getName().toLowerCase();
			return fliNamea.compareTo(fliNameb);
		}
	}
	
	private class FileListItemSortByType implements Comparator<FileListItem>
	{
		/**
		 * Directories first, ordered by name. Among files, those with an extension come before
		 * those without; extensions are compared case-sensitively, with ties broken by name, so
		 * "b.jpg" sorts before "a.txt".
		 */
		public int compare(FileListItem flia, FileListItem flib)
		{
			int retVal = 0;
			String fliaExt = flia.getExtension();
			String flibExt = flib.getExtension();
			if(flia.isDirectory() && flib.isDirectory())
			{
				retVal = compareByName(flia, flib);
			}
			else if(flia.isDirectory() && !flib.isDirectory())
			{
				retVal = -1;
			}
			else if(!flia.isDirectory() && flib.isDirectory())
			{
				retVal = 1;
			}
			else if(fliaExt != null && flibExt != null)
			{
				retVal = fliaExt.compareTo(flibExt);
				if(retVal == 0)
				{
					retVal = compareByName(flia, flib);
				}
			}
			else if(fliaExt == null && flibExt == null)
			{
				retVal = compareByName(flia, flib);
			}
			else if(fliaExt == null)
			{
				// A file without an extension goes after one that has an extension.
				retVal = 1;
			}
			else if(flibExt == null)
			{
				retVal = -1;
			}
			return retVal;
		}
		
		public int compareByName(FileListItem flia, FileListItem flib)
		{
			String fliNamea = flia.getFile().getName().toLowerCase();
			String fliNameb = flib.getFile().getName().toLowerCase();
			return fliNamea.compareTo(fliNameb);
		}
	}
	
	private class FileListItemSortBySize implements Comparator<FileListItem>
	{
		/**
		 * Directories first, those with more entries before those with fewer; files larger first,
		 * with equal sizes ordered by name.
		 */
		public int compare(FileListItem flia, FileListItem flib)
		{
			int retVal = 0;
			if(flia.isDirectory() && flib.isDirectory())
			{
				// Equal entry counts compare as 0; no name tie-break is applied to directories.
				retVal = compareByFiles(flia, flib);
			}
			else if(flia.isDirectory() && !flib.isDirectory())
			{
				retVal = -1;
			}
			else if(!flia.isDirectory() && flib.isDirectory())
			{
				retVal = 1;
			}
			else
			{
				if(flia.getFileSize() < flib.getFileSize())
				{
					retVal = 1;
				}
				else if(flia.getFileSize() > flib.getFileSize())
				{
					retVal = -1;
				}
				else
				{
					retVal = compareByName(flia, flib);
				}
			}
			return retVal;
		}
		
		public int compareByFiles(FileListItem flia, FileListItem flib)
		{
			int retVal = 0;
			
			// An unreadable directory counts as -1, so it sorts after every readable one,
			// including empty ones.
			int numa = flia.getFile().list() == null ? -1 : flia.getFile().list().length;
			int numb = flib.getFile().list() == null ? -1 : flib.getFile().list().length;
			
			if(numa < numb)
			{
				retVal = 1;
			}
			
			if(numa > numb)
			{
				retVal = -1;
			}
			
			return retVal;
		}
		
		public int compareByName(FileListItem flia, FileListItem flib)
		{
			String fliNamea = flia.getFile().getName().toLowerCase();
			String fliNameb = flib.getFile().getName().toLowerCase();
			return fliNamea.compareTo(fliNameb);
		}
	}
	
	private class FileListItemSortByDate implements Comparator<FileListItem>
	{
		/**
		 * Directories before files; within each group the newest modification time comes first,
		 * and equal times are ordered by name.
		 */
		public int compare(FileListItem flia, FileListItem flib)
		{
			int retVal = 0;
			if(flia.isDirectory() && !flib.isDirectory())
			{
				retVal = -1;
			}
			else if(!flia.isDirectory() && flib.isDirectory())
			{
				retVal = 1;
			}
			else if((flia.getFile().lastModified()) < (flib.getFile().lastModified()))
			{
				retVal = 1;
			}
			else if((flia.getFile().lastModified()) > (flib.getFile().lastModified()))
			{
				retVal = -1;
			}
			else
			{
				retVal = compareByName(flia, flib);
			}
			
			return retVal;
		}
		
		public int compareByName(FileListItem flia, FileListItem flib)
		{
			String fliNamea = flia.getFile().getName().toLowerCase();
			String fliNameb = flib.getFile().getName().toLowerCase();
			return fliNamea.compareTo(fliNameb);
		}
		
	}
	
	//=========================================
	//Adapter Classes
	//=========================================
	public class FileListAdapter extends ArrayAdapter<FileListItem>
	{
		/**
		 * Chooses the cell layout (grid) or the row layout (list). Each holder records the mode it
		 * was inflated for so getView can tell when a recycled view does not fit.
		 */
		private boolean isGridView = true;
		
		/**
		 * Wraps mFileDisplayList itself, so every change to that list reaches this adapter.
		 */
		public FileListAdapter()
		{
			super(mContext,
				  R.layout.cell_layout,
				  mFileDisplayList);
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View  	      convertViewLocal   = convertView;
			
			// Read on every call, so a new size setting applies as soon as views are redrawn.
			float		  sfactor 			 = getScaleFactor();
			
			FileListItem fli 				 = mFileDisplayList.get(position);
			File   file 		 			 = fli.getFile();
			
			ViewHolder  holder;
			
			// Holder pattern: subviews are found once per inflation and cached in the view's tag.
			if(convertViewLocal == null)
			{
				LayoutInflater vli = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if(isGridView)
				{
					  convertViewLocal = vli.inflate(R.layout.cell_layout, parent, false);
					  holder		   = new ViewHolder();
					  holder.viewType  			  = isGridView;
					  holder.fileIcon 			  = (ScalableImageView)convertViewLocal.findViewById(R.id.cicon);
					  holder.fileLabel			  = (ScalableTextView)convertViewLocal.findViewById(R.id.clabel);
					  holder.fileCheckBox 		  = (ImageView)convertViewLocal.findViewById(R.id.cbox);
					  // The layout's own size is kept so later scaling always starts from the
					  // original size, not from a size scaled earlier.
					  holder.defaultWidth 		  = convertViewLocal.getLayoutParams().width;
					  holder.defaultHeight 		  = convertViewLocal.getLayoutParams().height;
				}
				else
				{
					convertViewLocal = vli.inflate(R.layout.rowlayout, parent, false);
					holder	   				= new ViewHolder();
					holder.viewType			 	= isGridView;
					holder.fileIcon          	= (ScalableImageView)convertViewLocal.findViewById(R.id.ricon);
					holder.fileLabel         	= (ScalableTextView)convertViewLocal.findViewById(R.id.rlabel);
					holder.fileCheckBox 	 	= (ImageView)convertViewLocal.findViewById(R.id.rbox);
					holder.fileSizeNumFiles	 	= (ScalableTextView)convertViewLocal.findViewById(R.id.rFileSizeNumFiles);
					holder.filePermissions   	= (ScalableTextView)convertViewLocal.findViewById(R.id.rFilePermissions);
					holder.fileOwnerGroup 	 	= (ScalableTextView)convertViewLocal.findViewById(R.id.rFileOwnerGroup);
					holder.fileModified 	 	= (ScalableTextView)convertViewLocal.findViewById(R.id.rFileModified);
					holder.defaultWidth 	 	= convertViewLocal.getLayoutParams().width;
					holder.defaultHeight 	 	= convertViewLocal.getLayoutParams().height;
				}
				convertViewLocal.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertViewLocal.getTag();
				
				// After a grid/list switch, a recycled view from the other layout is discarded and
				// a fresh one inflated.
				if(holder.viewType != isGridView)
				{
					LayoutInflater vli = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
					if(isGridView)
					{
						  convertViewLocal = vli.inflate(R.layout.cell_layout, parent, false);
						  holder		   = new ViewHolder();
						  holder.viewType  			  = isGridView;
						  holder.fileIcon 			  = (ScalableImageView)convertViewLocal.findViewById(R.id.cicon);
						  holder.fileLabel			  = (ScalableTextView)convertViewLocal.findViewById(R.id.clabel);
						  holder.fileCheckBox 		  = (ImageView)convertViewLocal.findViewById(R.id.cbox);
						  holder.defaultWidth 		  = convertViewLocal.getLayoutParams().width;
						  holder.defaultHeight 		  = convertViewLocal.getLayoutParams().height;
					}
					else
					{
						convertViewLocal = vli.inflate(R.layout.rowlayout, parent, false);
						holder	   				= new ViewHolder();
						holder.viewType			 	= isGridView;
						holder.fileIcon          	= (ScalableImageView)convertViewLocal.findViewById(R.id.ricon);
						holder.fileLabel         	= (ScalableTextView)convertViewLocal.findViewById(R.id.rlabel);
						holder.fileCheckBox 	 	= (ImageView)convertViewLocal.findViewById(R.id.rbox);
						holder.fileSizeNumFiles	 	= (ScalableTextView)convertViewLocal.findViewById(R.id.rFileSizeNumFiles);
						holder.filePermissions   	= (ScalableTextView)convertViewLocal.findViewById(R.id.rFilePermissions);
						holder.fileOwnerGroup 	 	= (ScalableTextView)convertViewLocal.findViewById(R.id.rFileOwnerGroup);
						holder.fileModified 	 	= (ScalableTextView)convertViewLocal.findViewById(R.id.rFileModified);
						holder.defaultWidth 	 	= convertViewLocal.getLayoutParams().width;
						holder.defaultHeight 	 	= convertViewLocal.getLayoutParams().height;
					}
					convertViewLocal.setTag(holder);
				}
			}
			
			// A file's icon is that of the activity that would open it; when no activity matches
			// the type, or the icon lookup throws, the generic file icon is used.
			if( (file!=null) && file.isFile())
			{
				String mimeType = fli.getMimeType();
			
				holder.fileLabel.setText(file.getName().trim());
		        
		   		Intent intent = new Intent();
		   		intent.setType(mimeType);

		   		// Matching here is by type alone; the view action and the file data are added only
		   		// for the icon lookup.
		   		List<ResolveInfo> resolvers = mPkman.queryIntentActivities(intent, 0);
		   		if(resolvers.isEmpty())
		   		{		
		   			holder.fileIcon.setImageResource(R.drawable.file);
		   		}
		   		else
		   		{
		   			intent.setAction(Intent.ACTION_VIEW);
		   			intent.setDataAndType(Uri.fromFile(file), mimeType);
			        try
			        {
			        	holder.fileIcon.setImageDrawable(mPkman.getActivityIcon(intent));
			        }
			        catch(Exception error)
			        {
			        	holder.fileIcon.setImageResource(R.drawable.file);
			        }
		      	}
		   	}
			else if( (file!=null) && file.isDirectory())
			{
				holder.fileLabel.setText(file.getName().trim());
				holder.fileIcon.setImageResource(R.drawable.folder);
			}
			else
			{
				
				// Entries that are neither file nor directory get the volatile or unknown icon,
				// chosen by isVolitile.
				holder.fileLabel.setText(file==null ? "NULL" : file.getName().trim());
				holder.fileIcon.setImageResource( fli.isVolitile() ? R.drawable.volitile : R.drawable.unknown);
			}
			
			// The icon and label scale in both modes; the list-only detail fields are scaled
			// below.
			holder.fileIcon.setScaleFactor(sfactor);
			holder.fileLabel.setScaleFactor(sfactor);
			
			convertViewLocal.postInvalidate();
			
			if(!isGridView)
			{
				// List rows scale only in height and keep the layout's width.
				AbsListView.LayoutParams lvParams = new AbsListView.LayoutParams(holder.defaultWidth, (int) (holder.defaultHeight * sfactor));

				convertViewLocal.setLayoutParams(lvParams);

				holder.fileModified.setScaleFactor(sfactor);
				holder.fileOwnerGroup.setScaleFactor(sfactor);
				holder.filePermissions.setScaleFactor(sfactor);
				holder.fileSizeNumFiles.setScaleFactor(sfactor);
				
				// A directory whose entries cannot be listed shows "Permission Denied" instead of
				// a count.
				if(file.isDirectory() && file.list() == null)
				{
					holder.fileSizeNumFiles.setText("Permission Denied");
				}
				else if(file.isDirectory() && file.list() != null)
				{
					holder.fileSizeNumFiles.setText("Files: " + file.list().length);
				}
				else
				{
					holder.fileSizeNumFiles.setText("Size: " + formatFileSize(fli.getFileSize()));
				}
				holder.fileModified.setText(String.format("%s - %s", fli.getDateChanged(), fli.getTimeChanged()));
				holder.filePermissions.setText(fli.getFilePermissions());
				holder.fileOwnerGroup.setText(String.format("%s : %s", fli.getFileOwner(), fli.getFileGroup()));

			}
			else
			{
				// Grid cells scale in both dimensions from the stored defaults.
				AbsListView.LayoutParams gvParams = new AbsListView.LayoutParams((int) (holder.defaultWidth * sfactor),
																		   (int) (holder.defaultHeight * sfactor));
				convertViewLocal.setLayoutParams(gvParams);

				// Grid labels are cut with truncateString to the number of characters
				// getMaximumDisplayableChars gives for a width of fifteen text sizes.
				holder.fileLabel.setText(truncateString(holder.fileLabel.getText().toString(),
												        getMaximumDisplayableChars(	holder.fileLabel.getTextSize(),
																					"px",
																					 mMetricToolBox.getPixelsFromUnit(holder.fileLabel.getTextSize() * 15, "px"))
												       )
										);
				
			}
			
			// Checkboxes show only in multi-select; ticked state is matched by canonical path.
			if(isMultiSelect)
			{
				holder.fileCheckBox.setVisibility(View.VISIBLE);
			
				if(containsFile(mFileDisplayListMulti, fli)!=null)
				{
					holder.fileCheckBox.setImageResource(R.drawable.checkbox_positive);
				}
				else
				{
					holder.fileCheckBox.setImageResource(R.drawable.checkbox_negative);
				}
			}
			else
			{
				holder.fileCheckBox.setVisibility(View.GONE);
			}
			
			return convertViewLocal;
		}
		
		/**
		 * Only changes the flag; getView applies the new layout the next time each view is drawn.
		 */
		public void setGridElementViews(boolean toggle)
		{
			this.isGridView = toggle;
		}
		
		public boolean isGridElementViews()
		{
			return this.isGridView;
		}
		
		public void sortUpdate()
		{
			// Reads the saved key each time. ArrayAdapter.sort also notifies the adapter; an
			// unknown key leaves the order unchanged.
			int type = mSPA.getInt("sort");
			switch(type)
			{
				case SORT_BYNAME:
					super.sort(new FileListItemSortByName());
					break;
				case SORT_BYSIZE:
					super.sort(new FileListItemSortBySize());
					break;
				case SORT_BYTYPE:
					super.sort(new FileListItemSortByType());
					break;
				case SORT_BYDATE:
					super.sort(new FileListItemSortByDate());
					break;
			}
		}
	}
	
	/**
	 * Shows the clipboard as a strip of fixed 100 by 100 cells whose labels are cut to 12
	 * characters.
	 */
	public class FloatListAdapter extends ArrayAdapter<FileListItem>
	{
		/**
		 * Wraps the clipboard list itself, so changes made there appear after a notify.
		 */
		public FloatListAdapter()
		{
			super(mContext,
				  R.layout.float_layout,
				  mFloatDisplayList);
		}
		
		/**
		 * Uses the same icon rules as the main grid but caches only the icon and label.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View  	 convertViewLocal = convertView;
			FileListItem fli			  = mFloatDisplayList.get(position);
			
			File   file 		 		 = fli.getFile();
		
			ViewHolder  holder;
			
			if(convertViewLocal == null)
			{
				LayoutInflater vli = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertViewLocal = vli.inflate(R.layout.float_layout, parent, false);
				convertViewLocal.setLayoutParams(new AbsListView.LayoutParams(100, 100));
				holder = new ViewHolder();
				holder.fileIcon = (ScalableImageView)convertViewLocal.findViewById(R.id.ficon);
				holder.fileLabel = (ScalableTextView)convertViewLocal.findViewById(R.id.flabel);
				convertViewLocal.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertViewLocal.getTag();
			}
			
			if( (file!=null) && file.isFile())
			{
				String mimeType = fli.getMimeType();
			
				holder.fileLabel.setText(file.getName().trim());
		        
		   		Intent intent = new Intent();
		   		intent.setType(mimeType);

		   		List<ResolveInfo> resolvers = mPkman.queryIntentActivities(intent, 0);
		   		if(resolvers.isEmpty())
		   		{			
		   			holder.fileIcon.setImageResource(R.drawable.file);
		   		}
		   		else
		   		{
		   			intent.setAction(Intent.ACTION_VIEW);
		   			intent.setDataAndType(Uri.fromFile(file), mimeType);
			        try
			        {
			        	holder.fileIcon.setImageDrawable(mPkman.getActivityIcon(intent));
			        }
			        catch(Exception error)
			        {
			        	holder.fileIcon.setImageResource(R.drawable.file);
			        }
		      	}
		   	}
			else if( (file!=null) && file.isDirectory())
			{
				holder.fileLabel.setText(file.getName().trim());
				holder.fileIcon.setImageResource(R.drawable.folder);
			}
			else
			{	
				holder.fileLabel.setText(file==null ? "NULL" : file.getName().trim());
				holder.fileIcon.setImageResource( fli.isVolitile() ? R.drawable.volitile : R.drawable.unknown);
			}
			
			// Truncated after the label is set; "holiday_photo.jpg" becomes "holiday_p...".
			holder.fileLabel.setText(truncateString(holder.fileLabel.getText().toString(),12));
		
			return convertViewLocal;
		}

		/**
		 * Same rules as FileListAdapter.sortUpdate, applied to the clipboard list.
		 */
		public void sortUpdate()
		{
			int type = mSPA.getInt("sort");
			switch(type)
			{
				case SORT_BYNAME:
					super.sort(new FileListItemSortByName());
					break;
				case SORT_BYSIZE:
					super.sort(new FileListItemSortBySize());
					break;
				case SORT_BYTYPE:
					super.sort(new FileListItemSortByType());
					break;
				case SORT_BYDATE:
					super.sort(new FileListItemSortByDate());
					break;
			}
		}
	}
	
	/**
	 * Caches the subviews of one inflated cell or row. The detail fields are filled only for list
	 * rows.
	 */
	private static class ViewHolder
	{
		ScalableImageView fileIcon;
		ScalableTextView  fileLabel;
		ScalableTextView  fileSizeNumFiles;
		ScalableTextView  filePermissions;
		ScalableTextView  fileOwnerGroup;
		ScalableTextView  fileModified;
		ImageView	      fileCheckBox;
		/**
		 * The layout's original size, read once at inflation and used as the base for every later
		 * scaling.
		 */
		int				  defaultHeight;
		int				  defaultWidth;
		/**
		 * true when the view was inflated for grid mode, false for list mode.
		 */
		boolean			  viewType;
	}
	
	/**
	 * Runs chmod on one path in the background, with one octal digit each for owner, group and
	 * others.
	 */
	private class ModifyPermissionsTask extends AsyncTask<Integer, Integer, Integer>
	{
		private String mFilePathToModify = null;
		
		public ModifyPermissionsTask(String absFilePath)
		{
			this.mFilePathToModify = absFilePath;
		}
		
		@Override
		protected void onPreExecute()
		{
		}
		
		@Override
		protected Integer doInBackground(Integer... params)
		{
			Integer retVal = 0;
			// Needs exactly three digits, each from 0 to 7; otherwise it returns 0 without running
			// anything.
			if(params.length == 3)
			{
				for(Integer param : params)
				{
					if(param < 0 || param > 7)
					{
						return retVal;
					}
				}
				
				try
				{
					// The digits are joined into a mode string, so (6, 6, 6) becomes "666". The
					// call waits for chmod to exit.
					new ProcessBuilder().command("/system/bin/chmod",
												 String.format("%d%d%d", params[0], params[1], params[2]),
												 mFilePathToModify).redirectErrorStream(true).start().waitFor();
					// Returns 1 once chmod exits, whatever its exit status; a failure to start or
					// a wait interruption leaves 0.
					retVal = 1; // Success
				}
				catch(Exception error)
				{
					
				}
			}
			return retVal;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
		
		}
	}
}
