/*
 * Hosts the file browser screen. initGUI inflates the layout, creates one FileManager and one
 * FileEventHandler, and registers that handler as the click and long-click listener on the main
 * grid, the list, the floating grid and every toolbar button. The grid and list share a single
 * FileListAdapter, and only one of them is visible and enabled at a time. The starting directory
 * is read from shared preferences, and the current location is written back there on every pause.
 * The protected setters change toolbar, clipboard drawer and layout state, and most of them redraw
 * the views afterward.
 */
package com.symbol.software.filexpa;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class MainActivity extends Activity
{
	public static String TAG = "Filexp";

	// live data
		private FileManager mFileManager = null; // cannot be local since many references in handler are made
		private FileEventHandler mFileEventHandler = null;
		/**
		 * Set by the first back press at the root; the next back press there falls through to the
		 * default handling. Going up a location clears it, and resetBackToExit lets other classes
		 * clear it.
		 */
		private boolean isBackToExit = false;
		private String mStatus;

	// Views
		private EditText txePath = null;
		private ImageButton btnBack = null;
		private ImageButton btnHome = null;
		private ImageButton btnRoot = null;
		private ImageButton btnMultiSelect = null;
		private ImageButton btnOpCancel = null;
		private ImageButton btnOp = null;
		private ImageView viwClipboard = null;
		private SlidingDrawer clipboard = null;
		
		/**
		 * One adapter feeds both the grid and the list; setGridElementViews tells it which element
		 * layout to build.
		 */
		FileEventHandler.FileListAdapter mFLAMain;
		ScalableGridView mGVMain;
		ListView mLVMain;

	/*================================================================
	 * Overrides
	 *================================================================*/
		/** Called when the activity is first created. */
		@Override
	    public void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
	        initGUI();
	    }
		
		@Override
		public void onResume()
		{
			super.onResume();
		}
		
		@Override
		public void onPause()
		{
			super.onPause();
			// Saving on every pause keeps the last location even if the activity is never resumed.
			savePreferences();
		}
		
		@Override
		public void onConfigurationChanged(Configuration newConfig)
		{
			super.onConfigurationChanged(newConfig);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			boolean retVal = true;
			// Back is handled in priority order: leave multi-select first, then close an open
			// clipboard drawer, then require a second press to exit at "/" when no extension is
			// active, and otherwise go up one location.
			if(keyCode == KeyEvent.KEYCODE_BACK)
			{
				Log.d(TAG, String.format("back button pressed..: %s", mFileManager.getLocation()));
				if (mFileEventHandler.isMultiSelectEnabled())
				{
					mFileEventHandler.setMultiSelectEnabled(false);
				}
				else if (clipboard.isEnabled() && clipboard.isOpened() )
				{
					clipboard.close();
				}
				else if ("/".equals(mFileManager.getLocation()) && !mFileManager.isExtensionActive()) 
				{ 
					if (isBackToExit) {
						// Second consecutive press at the root passes the key to the default
						// handling.
						retVal = super.onKeyDown(keyCode, event);
					}
					else
					{
						Toast.makeText(this, getString(R.string.msgPressAgainToExit), Toast.LENGTH_SHORT).show();
						isBackToExit = true;
					}
				}
				else 
				{
					// Clearing the flag here means reaching the root again needs two fresh presses
					// to exit.
					mFileManager.retLocation(mFileEventHandler);
					isBackToExit = false;
				}
			}
			else
			{
				// Search opens the handler's dialog but still reaches super below, as every other
				// non-back key does.
				if(keyCode == KeyEvent.KEYCODE_SEARCH)
				{
					mFileEventHandler.displaySearchDialog();
				}
				retVal = super.onKeyDown(keyCode, event);
			}
			return retVal;
			
		}
		
		@Override
		public boolean onPrepareOptionsMenu(Menu menu) {
			// The handler rebuilds the menu items each time the menu is about to show.
			mFileEventHandler.populateMenuOptions(menu);
			return super.onPrepareOptionsMenu(menu);
		}


    /*================================================================
     * Initializations
     *================================================================*/
		private void initGUI()
		{
		    setContentView(R.layout.main);

			txePath = (EditText) findViewById(R.id.txePath);
		    txePath.setOnEditorActionListener(new TextView.OnEditorActionListener()
		    {
		    	@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the done action navigates.
					if(actionId == EditorInfo.IME_ACTION_DONE)
					{
						// Any existing path, file or directory, is passed on as an absolute path;
						// a path that does not exist restores the field to the current location
						// instead.
						File file = new File(txePath.getText().toString());
						if(file.exists())
						{
							mFileManager.setDirectory(file.getAbsolutePath(), mFileEventHandler);
						}
						else
						{
							txePath.setText(mFileManager.getLocation());
							Toast.makeText(MainActivity.this, "Invalid Path", 1000).show();
						}
					}
					// Returning false leaves the event unconsumed, so the editor's default done
					// handling still runs.
					return false;
				}
		    	
		    });
		    
		    // order matters below
		    mGVMain = (ScalableGridView)findViewById(R.id.gvMain);
		    mLVMain = (ListView)findViewById(R.id.lvMain);
		    // The adapter is an inner class of the handler, so the handler must exist first, and
		    // it must hold the adapter before setDirectory is handed the handler.
		    mFileManager = new FileManager(this);
		    mFileEventHandler = new FileEventHandler(this, mFileManager);
		    mFLAMain = mFileEventHandler.new FileListAdapter();
		    mFileEventHandler.setFileListAdapter(mFLAMain);
		    // Starts in the last saved location, or "/sdcard" on first run.
		    mFileManager.setDirectory(loadSavedPreferences(), mFileEventHandler);
		    // Attach the item adapter and the item onclick listener
		    mGVMain.setAdapter(mFLAMain);
		    mLVMain.setAdapter(mFLAMain);
		    mGVMain.setOnItemClickListener(mFileEventHandler);
		    mLVMain.setOnItemClickListener(mFileEventHandler);
		    mGVMain.setOnItemLongClickListener(mFileEventHandler);
		    mLVMain.setOnItemLongClickListener(mFileEventHandler);
		    // display grid as default
		    mGVMain.setEnabled(true);
		    mGVMain.setVisibility(View.VISIBLE);
		    mFLAMain.setGridElementViews(true);
		    mLVMain.setEnabled(false);
		    mLVMain.setVisibility(View.GONE);
		    
		    // The floating grid has its own adapter but the same handler, so the handler's item
		    // listeners receive events from three views.
		    GridView grid = (GridView) findViewById(R.id.gvFloatingFiles);
		    FileEventHandler.FloatListAdapter fla = mFileEventHandler.new FloatListAdapter();
		    grid.setAdapter(fla);
		    grid.setOnItemClickListener(mFileEventHandler);
		    grid.setOnItemLongClickListener(mFileEventHandler);
		    mFileEventHandler.setFloatListAdapter(fla);
		    
		    btnBack = (ImageButton) findViewById(R.id.btnBack);
		    btnBack.setOnClickListener(mFileEventHandler);
		    
		    btnHome = (ImageButton) findViewById(R.id.btnHome);
		    btnHome.setOnClickListener(mFileEventHandler);
		    
		    btnRoot = (ImageButton) findViewById(R.id.btnRoot);
		    btnRoot.setOnClickListener(mFileEventHandler);
		    
		    btnMultiSelect = (ImageButton)findViewById(R.id.btnMultiSelect);
		    btnMultiSelect.setOnClickListener(mFileEventHandler);
		    
		    btnOp = (ImageButton) findViewById(R.id.btnOp);
		    btnOp.setOnClickListener(mFileEventHandler);
		    
		    btnOpCancel = (ImageButton) findViewById(R.id.btnOpCancel);
		    btnOpCancel.setOnClickListener(mFileEventHandler);
		    // Cancel and the clipboard drawer start hidden and disabled; setOpButton shows them
		    // once a copy or move is pending.
		    btnOpCancel.setEnabled(false);
		    btnOpCancel.setVisibility(View.GONE);
		    
		    viwClipboard = (ImageView) findViewById(R.id.drawerHandel);
		    clipboard = (SlidingDrawer) findViewById(R.id.drawerMain);
		    clipboard.setEnabled(false);
		    clipboard.setVisibility(View.GONE);
		    // Applies the current scale factor to the column width before the first draw.
		    refreshView();
		}

	/* ==========================================================================
	 * Public Library Functions
	 * ================================================================*/
		protected void resetBackToExit()
		{ isBackToExit = false; }
		
		protected void setPath(String path)
		{
			txePath.setText(path);
			// Putting the cursor at the end keeps the tail of a long path in view.
			txePath.setSelection(txePath.getText().length());
		}
			
		/**
		 * true shows the grid and false the list; the shared adapter switches element layouts
		 * before the chosen view is shown, then both are redrawn.
		 */
		protected void setDisplayView(boolean toggle)
		{
			if (toggle)
			{
				mLVMain.setVisibility(View.GONE);
    			mLVMain.setEnabled(false);
				mFLAMain.setGridElementViews(true);
    			mGVMain.setVisibility(View.VISIBLE);
    			mGVMain.setEnabled(true);
			}
			else
			{
				mGVMain.setVisibility(View.GONE);
    			mGVMain.setEnabled(false);
            	mFLAMain.setGridElementViews(false);
    			mLVMain.setVisibility(View.VISIBLE);
    			mLVMain.setEnabled(true);
			}
			refreshView();
		}
		
		/**
		 * "copy" or "move" turns the op button into paste, shows cancel and opens the drawer; any
		 * other value blanks the button and closes the drawer before disabling and hiding it along
		 * with cancel.
		 */
		protected void setOpButton(String cmd)
		{
			if (cmd.equals("copy") || cmd.equals("move"))
			{
				btnOp.setImageResource(R.drawable.pastebutton_selector);
				btnOpCancel.setEnabled(true);
				btnOpCancel.setVisibility(View.VISIBLE);
		    	clipboard.setEnabled(true);
		    	clipboard.setVisibility(View.VISIBLE);
		    	clipboard.open();
			}
			else
			{
				btnOp.setImageResource(R.drawable.blank72x72);
				clipboard.close();
		    	clipboard.setEnabled(false);
		    	clipboard.setVisibility(View.GONE);
		    	btnOpCancel.setEnabled(false);
		    	btnOpCancel.setVisibility(View.GONE);
			}

		}
		
		/**
		 * Switches back, root, home and op together; multi-select and cancel keep their state.
		 */
		protected void setNavigationEnabled(boolean toggle)
		{
			if (toggle)
			{
			    btnBack.setEnabled(true);
			    btnRoot.setEnabled(true);
			    btnHome.setEnabled(true);
			    btnOp.setEnabled(true);
			}
			else
			{
			    btnBack.setEnabled(false);
			    btnRoot.setEnabled(false);
			    btnHome.setEnabled(false);
			    btnOp.setEnabled(false);
			}
		}
		
		/**
		 * Column width is the default width times the scale factor, for example 100dp at density 2
		 * gives 200px, and a factor of 1.5 makes it 300px; both views are then redrawn.
		 */
		protected void refreshView()
		{
			// Do scale based refreshes here
			mGVMain.setColumnWidth((int) (mGVMain.getDefaultColumnWidth() * mFileEventHandler.getScaleFactor()));
			mGVMain.invalidateViews();
			mLVMain.invalidateViews();
		}
		
		/**
		 * Assigning the same adapter again makes both views rebuild their items from it before the
		 * refresh.
		 */
		protected void reSettleAdapter()
		{
			mGVMain.setAdapter(mFLAMain);
			mLVMain.setAdapter(mFLAMain);
			refreshView();
		}
		
	/**
	 * Reads the path saved by savePreferences from the same private preferences file.
	 */
	private String loadSavedPreferences()
	{
		SharedPreferences shpref = getSharedPreferences(
		            "com.symbol.filexp", MODE_PRIVATE);
		String lastPath = shpref.getString("lastPath", "/sdcard");
		return lastPath;
	}
	
	private void savePreferences()
	{
		SharedPreferences shpref = getSharedPreferences(
	            "com.symbol.filexp", MODE_PRIVATE);
		SharedPreferences.Editor editor = shpref.edit();
		editor.putString("lastPath", mFileManager.getLocation());
		// commit writes synchronously, so the path is stored before onPause returns.
		editor.commit();
	}

}
