/*
 * Drives MainActivity under Robolectric the way a user would: it types paths, taps and long-taps
 * entries, picks dialog and option-menu items and presses keys. It then checks the path field, the
 * entries listed, toasts, dialogs, started intents and the files on disk. Each test gets a fresh
 * folder under /sdcard from setUp and loses it in tearDown. The activity is built only when
 * start() or open() first needs it, so a preference written before that is read at creation. Every
 * action helper idles the main looper afterwards, so listings and dialogs are in place before the
 * next assertion.
 */
package com.symbol.software.filexpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** One test a job of MainActivity as the program joins it, then the branches the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** A folder of the test's own on the storage that /sdcard links to. */
	private File dir;
	/**
	 * Kept beside the activity so a test can take it through pause, stop and destroy and then
	 * build a new one, as the restore test does.
	 */
	private ActivityController<MainActivity> controller;
	/**
	 * Null at the start of every test, as JUnit builds a new instance per test; open() and
	 * sortedBy() use that to start the activity once, on first need.
	 */
	private MainActivity activity;

	@Before
	public void setUp() {
		// Background tasks run as they are started; their results come with idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The nanoTime suffix gives each test a folder name no earlier run used, so leftovers
		// cannot show up in its listings.
		dir = new File("/sdcard/filexpa-test-" + System.nanoTime());
		// mkdirs also makes /sdcard itself if it is missing.
		dir.mkdirs();
	}

	@After
	public void tearDown() {
		// Removes the folder with everything the test made inside it, so tests do not see each
		// other's files in /sdcard.
		delete(dir);
	}

	// Job 1
	@Test
	public void startListsSdcardAsGridInSavedSortOrder() throws IOException {
		// Written before start() so the activity finds the name order when it is created; commit()
		// writes at once, unlike apply().
		prefs().edit().putInt("sort", FileEventHandler.SORT_BYNAME).commit();
		start();
		assertEquals("/sdcard", path());
		assertTrue(listed().contains(dir.getName()));
		List<String> sorted = new ArrayList<>(listed());
		// Expected order, worked out apart from the app: folders first (false sorts before true),
		// then by lower-cased name, so a folder "Zeta" comes before a file "alpha.txt", and
		// "b.txt" before "C.txt".
		sorted.sort(Comparator.comparing((String name) -> !new File("/sdcard", name).isDirectory()).thenComparing(name -> name.toLowerCase()));
		assertEquals(sorted, listed());
		// A fresh start shows the grid and hides the list.
		assertEquals(View.VISIBLE, view(R.id.gvMain).getVisibility());
		assertEquals(View.GONE, view(R.id.lvMain).getVisibility());
	}

	// Job 2
	@Test
	public void tapOnFolderEntersIt() throws IOException {
		File sub = mkdir(dir, "sub");
		file(sub, "inner.txt", "x");
		open(dir);
		// tap() finds the cell by its listed name, so the test needs no positions.
		tap("sub");
		assertEquals(sub.getPath(), path());
		// The listing is replaced by the tapped folder's contents.
		assertEquals(List.of("inner.txt"), listed());
	}

	// Job 3
	@Test
	public void backGoesUpAndAtRootAsksBeforeExiting() {
		File sub = mkdir(dir, "sub");
		open(sub);
		// The on-screen back button and the back key both go one folder up; dir sits directly in
		// /sdcard, so the second step lands there.
		click(R.id.btnBack);
		assertEquals(dir.getPath(), path());
		key(KeyEvent.KEYCODE_BACK);
		assertEquals("/sdcard", path());
		key(KeyEvent.KEYCODE_BACK);
		assertEquals("/", path());
		// At / the first back press only shows the toast and keeps the activity; the next one
		// finishes it.
		key(KeyEvent.KEYCODE_BACK);
		assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Back is taken by one state at a time, in this order: multi-select first, then the open
	 * clipboard drawer, then search results.
	 */
	@Test
	public void backLeavesMultiSelectThenClosesClipboardThenLeavesSearch() throws IOException {
		file(dir, "a.txt", "a");
		open(dir);
		longTap("a.txt");
		// Copy puts a.txt on the clipboard and opens the drawer that shows it.
		choose("Copy");
		click(R.id.btnMultiSelect);
		// The first press ends multi-select, seen in the back button being enabled again, while
		// the drawer stays open.
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(view(R.id.btnBack).isEnabled());
		assertTrue(((SlidingDrawer) view(R.id.drawerMain)).isOpened());
		// The second press closes the drawer without leaving the folder.
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(((SlidingDrawer) view(R.id.drawerMain)).isOpened());
		assertEquals(dir.getPath(), path());
		// Cancel and its confirmation empty the clipboard, so the back press after the search
		// reaches the search state.
		click(R.id.btnOpCancel);
		button(AlertDialog.BUTTON_POSITIVE);
		menu("Search");
		type("a");
		button(AlertDialog.BUTTON_POSITIVE);
		// Back from search results returns to the folder that was searched and its plain listing.
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(dir.getPath(), path());
		assertEquals(List.of("a.txt"), listed());
	}

	// Job 4
	@Test
	public void homeAndRootButtons() {
		open(dir);
		// Root lists /, where the sdcard entry shows; Home goes back to /sdcard.
		click(R.id.btnRoot);
		assertEquals("/", path());
		assertTrue(listed().contains("sdcard"));
		click(R.id.btnHome);
		assertEquals("/sdcard", path());
		assertTrue(listed().contains(dir.getName()));
	}

	// Job 5
	@Test
	public void typedPathIsOpenedAndAnInvalidOneRefused() throws IOException {
		file(dir, "a.txt", "a");
		open(dir);
		assertEquals(List.of("a.txt"), listed());
		// A path that does not exist is refused with a toast, and the field is set back to the
		// folder still listed.
		typePath(dir.getPath() + "/missing");
		assertEquals("Invalid Path", ShadowToast.getTextOfLatestToast());
		assertEquals(dir.getPath(), path());
	}

	// Job 6
	@Test
	public void tapOnFileStartsItsViewerOrSaysNoneCan() throws Exception {
		File text = file(dir, "a.txt", "a");
		open(dir);
		// The shadow package manager knows no activity for text/plain yet, so the tap only toasts
		// the MIME type and starts nothing.
		tap("a.txt");
		assertEquals("No application can open this file (text/plain)..", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Registers a viewer activity whose filter matches ACTION_VIEW on a file: URI of type
		// text/plain, so the same tap now resolves.
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("file");
		filter.addDataType("text/plain");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		tap("a.txt");
		// The started intent carries the file's URI and MIME type, which is what the filter
		// matched on.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.fromFile(text), started.getData());
		assertEquals("text/plain", started.getType());
	}

	// Job 7
	@Test
	public void informationShowsTheDeviceDetailsOfAFileAndAFolder() throws Exception {
		File text = file(dir, "a.txt", "hello");
		// Modes are set through java.nio so the dialog's strings can be compared with known
		// values: rw-r----- shows as -rw-r----- with a leading - for a file, and rwxr-x--x as
		// drwxr-x--x with d for a folder.
		Files.setPosixFilePermissions(text.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rw-r-----"));
		File sub = mkdir(dir, "sub");
		Files.setPosixFilePermissions(sub.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-x--x"));
		open(dir);
		longTap("a.txt");
		choose("Information");
		assertEquals("a.txt", dialogText(R.id.fileInfo_FILENAME));
		assertEquals(text.getPath(), dialogText(R.id.fileInfo_FILEPATH));
		// "hello" is five bytes, shown as 5 B.
		assertEquals("5 B", dialogText(R.id.fileInfo_FILESIZE));
		assertEquals("-rw-r-----", dialogText(R.id.fileInfo_FILEPERMISSIONS));
		// Owner, group and time are read from the same file with the java.nio helpers below, so
		// the test does not depend on the machine's user.
		assertEquals(owner(text), dialogText(R.id.fileInfo_FILEOWNER));
		assertEquals(group(text), dialogText(R.id.fileInfo_FILEGROUP));
		assertEquals(modified(text), dialogText(R.id.fileInfo_FILEMODIFIED));

		// dialogText always reads the newest dialog, so the folder's values come from the second
		// information dialog.
		longTap("sub");
		choose("Information");
		assertEquals("drwxr-x--x", dialogText(R.id.fileInfo_FILEPERMISSIONS));
		assertEquals(owner(sub), dialogText(R.id.fileInfo_FILEOWNER));
		assertEquals(modified(sub), dialogText(R.id.fileInfo_FILEMODIFIED));
	}

	@Test
	public void renameRenamesAndRefusesAnEmptyName() throws IOException {
		file(dir, "a.txt", "a");
		open(dir);
		longTap("a.txt");
		choose("Rename");
		// An empty name is refused with a toast and nothing is renamed; the entry must be
		// long-tapped again to retry.
		type("");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("You must enter a name", ShadowToast.getTextOfLatestToast());
		longTap("a.txt");
		choose("Rename");
		type("b.txt");
		button(AlertDialog.BUTTON_POSITIVE);
		// The content travels with the rename and the listing shows only the new name.
		assertEquals("a", read(new File(dir, "b.txt")));
		assertEquals(List.of("b.txt"), listed());
	}

	@Test
	public void deleteRemovesAWholeFolderAfterYes() throws IOException {
		File sub = mkdir(dir, "sub");
		file(mkdir(sub, "deeper"), "a.txt", "a");
		open(dir);
		longTap("sub");
		choose("Delete");
		// No keeps the folder; Yes then removes it with its nested deeper/a.txt, so the delete
		// goes through non-empty subfolders.
		button(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(sub.exists());
		longTap("sub");
		choose("Delete");
		button(AlertDialog.BUTTON_POSITIVE);
		assertFalse(sub.exists());
		assertEquals(List.of(), listed());
	}

	@Test
	public void openAsTakesTheTypedExtensionAndShareSendsTheFile() throws IOException {
		File text = file(dir, "a.txt", "a");
		open(dir);
		longTap("a.txt");
		choose("Open as..");
		// An empty extension is refused; "png" makes the file open as image/png, which no
		// registered activity handles here, hence the toast.
		type("");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("You must enter an extension", ShadowToast.getTextOfLatestToast());
		longTap("a.txt");
		choose("Open as..");
		type("png");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("No application can open this file (image/png)..", ShadowToast.getTextOfLatestToast());

		longTap("a.txt");
		// Share starts a chooser wrapping an ACTION_SEND intent whose type is the file's own MIME
		// type and whose stream extra is its file: URI.
		choose("Share");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(Uri.fromFile(text), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	// Job 8
	@Test
	public void copyPastesTheClipboardWithFolderContents() throws IOException {
		// tree() gives a.txt, folder/b.txt, the empty folder/hollow and the empty folder empty, so
		// both nested and empty folders must be copied.
		File src = tree();
		File dst = mkdir(dir, "dst");
		open(src);
		longTap("a.txt");
		choose("Copy");
		// The first Copy starts a clipboard operation: the cancel button and the drawer appear.
		assertEquals(View.VISIBLE, view(R.id.btnOpCancel).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.drawerMain).getVisibility());
		longTap("folder");
		choose("Add to \"files to copy\"");
		longTap("empty");
		choose("Add to \"files to copy\"");
		// Added entries go to the clipboard grid: a.txt, folder and empty.
		assertEquals(3, clipboard().getAdapter().getCount());
		open(dst);
		// The operation button pastes into the folder shown, after a confirmation.
		click(R.id.btnOp);
		button(AlertDialog.BUTTON_POSITIVE);
		assertTree(dst);
		// A copy leaves the source whole.
		assertTree(src);
		// The listing is refreshed after the paste and shows folders first, by name, then the
		// file.
		assertEquals(List.of("empty", "folder", "a.txt"), listed());
		// A finished paste ends the operation: the cancel button hides and the clipboard grid
		// empties.
		assertEquals(View.GONE, view(R.id.btnOpCancel).getVisibility());
		assertEquals(0, clipboard().getAdapter().getCount());
	}

	@Test
	public void moveByMenuPasteLeavesNothingBehindButKeepsWhatItCouldNotCopy() throws IOException {
		File src = tree();
		File dst = mkdir(dir, "dst");
		open(src);
		longTap("a.txt");
		choose("Move");
		longTap("folder");
		choose("Add to \"files to move\"");
		longTap("empty");
		choose("Add to \"files to move\"");
		open(dst);
		// The menu's Paste does the same as the operation button.
		menu("Paste");
		button(AlertDialog.BUTTON_POSITIVE);
		assertTree(dst);
		// A move leaves the source folder empty, its empty subfolders included.
		assertEquals(0, src.list().length);

		// Folders in the way of c.txt and of d/e.txt make both copies fail.
		file(src, "c.txt", "c");
		file(mkdir(src, "d"), "e.txt", "e");
		// A folder named c.txt, and one at d/e.txt, stand where the copies would go.
		mkdir(dst, "c.txt");
		mkdir(mkdir(dst, "d"), "e.txt");
		open(src);
		longTap("c.txt");
		choose("Move");
		longTap("d");
		choose("Add to \"files to move\"");
		open(dst);
		menu("Paste");
		button(AlertDialog.BUTTON_POSITIVE);
		// Sources whose copy failed are not deleted, so their content stays at the old place.
		assertEquals("c", read(new File(src, "c.txt")));
		assertEquals("e", read(new File(src, "d/e.txt")));
	}

	@Test
	public void copiesOutsideSdcardGetTheModeOfTheirSource() throws IOException {
		File text = file(dir, "a.txt", "a");
		Files.setPosixFilePermissions(text.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rw-r-----"));
		File folder = mkdir(dir, "folder");
		Files.setPosixFilePermissions(folder.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-x---"));
		// A temporary folder outside /sdcard; try/finally removes it even when an assertion fails.
		File outside = Files.createTempDirectory("filexpa").toFile();
		try {
			open(dir);
			longTap("a.txt");
			choose("Copy");
			longTap("folder");
			choose("Add to \"files to copy\"");
			open(outside);
			click(R.id.btnOp);
			button(AlertDialog.BUTTON_POSITIVE);
			// Both the file copy and the folder copy keep their source's POSIX permissions.
			assertEquals("rw-r-----", java.nio.file.attribute.PosixFilePermissions.toString(
					Files.getPosixFilePermissions(new File(outside, "a.txt").toPath())));
			assertEquals("rwxr-x---", java.nio.file.attribute.PosixFilePermissions.toString(
					Files.getPosixFilePermissions(new File(outside, "folder").toPath())));
		} finally {
			delete(outside);
		}
	}

	@Test
	public void aFolderIsCopiedIntoASiblingOfTheSameStemButNeverIntoItself() throws IOException {
		File folder = mkdir(dir, "folder");
		file(folder, "a.txt", "a");
		// "folder backup" starts with the name "folder" yet is not inside it, so the copy into it
		// must be allowed.
		File backup = mkdir(dir, "folder backup");
		open(dir);
		longTap("folder");
		choose("Copy");
		open(backup);
		click(R.id.btnOp);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("a", read(new File(backup, "folder/a.txt")));
		open(dir);
		longTap("folder");
		choose("Copy");
		// Pasting folder into itself is refused: the error dialog lists the path followed by a
		// newline, and folder keeps only a.txt.
		open(folder);
		click(R.id.btnOp);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Cannot copy " + folder.getPath() + "\n", message("Could not copy all files"));
		assertEquals(List.of("a.txt"), List.of(folder.list()));
	}

	// Job 9
	@Test
	public void clipboardEntriesAreRemovedAndTheOperationCancelled() throws IOException {
		file(dir, "a.txt", "a");
		file(dir, "b.txt", "b");
		open(dir);
		longTap("a.txt");
		choose("Copy");
		longTap("b.txt");
		choose("Add to \"files to copy\"");
		// A long tap on a clipboard entry asks to remove it; Yes takes it off, leaving one entry.
		longTapClipboard(0);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, clipboard().getAdapter().getCount());
		// Removing the last entry ends the operation, so the cancel button hides.
		longTapClipboard(0);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.GONE, view(R.id.btnOpCancel).getVisibility());

		longTap("a.txt");
		choose("Copy");
		// Cancel with confirmation also ends the operation: the drawer hides and the clipboard
		// grid has no items.
		click(R.id.btnOpCancel);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.GONE, view(R.id.drawerMain).getVisibility());
		assertEquals(0, clipboard().getCount());
		// With no operation running, the long-tap menu offers these seven items and no "Add to"
		// entry.
		longTap("a.txt");
		assertEquals(Arrays.asList(new String[] { "Information", "Move", "Copy", "Delete", "Rename", "Open as..", "Share" }),
				items());

		// Choosing Move from that open menu starts a move; the neutral button of the paste dialog
		// then ends it with nothing left on the clipboard.
		choose("Move");
		click(R.id.btnOp);
		button(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(View.GONE, view(R.id.btnOpCancel).getVisibility());
		assertEquals(0, clipboard().getAdapter().getCount());
	}

	@Test
	public void clipboardRefusesAnEntryTwiceAndOneThatIsGone() throws IOException {
		file(dir, "a.txt", "a");
		File gone = file(dir, "gone.txt", "g");
		open(dir);
		longTap("a.txt");
		choose("Copy");
		longTap("a.txt");
		choose("Add to \"files to copy\"");
		// A second add of the same file is refused with a toast.
		assertEquals("File  \"a.txt\" is already on the clipboard", ShadowToast.getTextOfLatestToast());
		// The listing is not refreshed after the delete, so gone.txt can still be long-tapped, but
		// adding it is refused because it is no longer on disk.
		gone.delete();
		longTap("gone.txt");
		choose("Add to \"files to copy\"");
		assertEquals("File  \"gone.txt\" is not a true file", ShadowToast.getTextOfLatestToast());
		// Only the first a.txt stayed on the clipboard.
		assertEquals(1, clipboard().getAdapter().getCount());
	}

	// Job 10
	@Test
	public void multiSelectTicksEntriesAndDeletesTheSelected() throws IOException {
		File a = file(dir, "a.txt", "a");
		File b = file(dir, "b.txt", "b");
		File c = file(dir, "c.txt", "c");
		open(dir);
		click(R.id.btnMultiSelect);
		// While multi-select is on, the back button is disabled.
		assertFalse(view(R.id.btnBack).isEnabled());
		// A second tap unticks, so c.txt ends up unselected.
		tap("a.txt");
		tap("b.txt");
		tap("c.txt");
		tap("c.txt");
		// cell() builds a fresh row from the adapter, so the tick box visibility reflects the
		// adapter's state.
		assertEquals(View.VISIBLE, cell("a.txt").findViewById(R.id.cbox).getVisibility());
		menu("Delete selected");
		// The confirmation lists the absolute path of each selected file, each followed by a
		// newline, in listing order.
		assertEquals(a.getAbsolutePath() + "\n" + b.getAbsolutePath() + "\n",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		button(AlertDialog.BUTTON_POSITIVE);
		assertFalse(a.exists());
		assertFalse(b.exists());
		assertTrue(c.exists());
		assertEquals(List.of("c.txt"), listed());
		// Deleting ends multi-select, so back is enabled again.
		assertTrue(view(R.id.btnBack).isEnabled());
	}

	@Test
	public void multiSelectFillsTheClipboardOrSaysNothingIsSelected() throws IOException {
		file(dir, "a.txt", "a");
		file(dir, "b.txt", "b");
		file(dir, "c.txt", "c");
		open(dir);
		click(R.id.btnMultiSelect);
		// With nothing selected, Copy selected shows a dialog saying so instead of its
		// confirmation.
		menu("Copy selected");
		assertEquals("No files selected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Select all then Unselect all leaves nothing ticked, so the tap below selects only a.txt.
		menu("Select all");
		menu("Unselect all");
		tap("a.txt");
		menu("Copy selected");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, clipboard().getAdapter().getCount());
		// Filling the clipboard ends multi-select.
		assertTrue(view(R.id.btnBack).isEnabled());

		// Select all with "Add to clipboard" adds b.txt and c.txt; a.txt is already there and is
		// not counted twice, giving 3.
		click(R.id.btnMultiSelect);
		menu("Select all");
		menu("Add to clipboard");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, clipboard().getAdapter().getCount());
	}

	// Job 11
	@Test
	public void newFolderIsMadeAndEmptyOrExistingNamesRefused() {
		mkdir(dir, "taken");
		open(dir);
		menu("New folder");
		// The dialog's field starts with a default name, replaced here.
		assertEquals("New Folder", ((EditText) dialogView(R.id.tbText)).getText().toString());
		type("made");
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(dir, "made").isDirectory());
		// The new folder is listed at once, with folders ordered by name.
		assertEquals(List.of("made", "taken"), listed());
		menu("New folder");
		type("");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("The new folder must have a name", ShadowToast.getTextOfLatestToast());
		menu("New folder");
		// A name already taken is refused with its own toast, apart from the empty name.
		type("taken");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("The folder exists", ShadowToast.getTextOfLatestToast());
	}

	// Job 12
	@Test
	public void searchListsNamesBelowTheFolderIgnoringCase() throws IOException {
		file(dir, "Notes.TXT", "n");
		file(mkdir(dir, "sub"), "my_notes.md", "m");
		file(dir, "other.txt", "o");
		open(dir);
		menu("Search");
		type("");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("You must enter a search text", ShadowToast.getTextOfLatestToast());
		// The search key opens the same Search dialog as the menu item.
		key(KeyEvent.KEYCODE_SEARCH);
		assertEquals("Search", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		type("NOTES");
		button(AlertDialog.BUTTON_POSITIVE);
		// The path field then shows a heading with the typed text and the searched folder, not a
		// path.
		assertEquals(String.format("Search results for \"NOTES\" within \"%s\"", dir.getPath()), path());
		// Matching ignores case and goes into subfolders: NOTES finds Notes.TXT and
		// sub/my_notes.md but not other.txt.
		assertEquals(List.of("my_notes.md", "Notes.TXT"), listed());
	}

	// Job 13
	@Test
	public void sortBySizeIsKeptAndApplied() throws IOException {
		file(dir, "one.txt", "1");
		file(dir, "two.txt", "1234567");
		file(dir, "three.txt", "1234");
		open(dir);
		menu("Sort");
		// Item 2 of the sort dialog is the size order, as the stored preference below shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		button(AlertDialog.BUTTON_POSITIVE);
		// The choice is saved under "sort" in the activity's preferences.
		assertEquals(FileEventHandler.SORT_BYSIZE, prefs().getInt("sort", -1));
		// Largest first: 7, 4 and 1 bytes.
		assertEquals(List.of("two.txt", "three.txt", "one.txt"), listed());
	}

	@Test
	public void eachSortOrderPutsFoldersFirst() throws IOException {
		// Times are in milliseconds, set well apart: readme newest, then b.jpg, a.txt and C.png.
		file(dir, "b.jpg", "12345").setLastModified(3000000);
		file(dir, "a.txt", "1").setLastModified(2000000);
		file(dir, "C.png", "123").setLastModified(1000000);
		file(dir, "readme", "12").setLastModified(4000000);
		// few is empty and many holds one entry, which size order compares.
		mkdir(dir, "few");
		file(mkdir(dir, "many"), "x", "x");
		// Name order ignores case, so C.png falls between b.jpg and readme.
		assertEquals(List.of("few", "many", "a.txt", "b.jpg", "C.png", "readme"), sortedBy(FileEventHandler.SORT_BYNAME));
		// Type order goes by extension, jpg, png, txt, with the extension-less readme last.
		assertEquals(List.of("few", "many", "b.jpg", "C.png", "a.txt", "readme"), sortedBy(FileEventHandler.SORT_BYTYPE));
		// Size order is largest first: many (1 entry) before few (0), then 5, 3, 2 and 1 bytes.
		assertEquals(List.of("many", "few", "b.jpg", "C.png", "readme", "a.txt"), sortedBy(FileEventHandler.SORT_BYSIZE));
		// Folder times are set only now, as making the file inside many changed its time; the date
		// check then runs on known values.
		new File(dir, "few").setLastModified(1000000);
		new File(dir, "many").setLastModified(2000000);
		// Date order is newest first for folders and for files: many before few, then readme,
		// b.jpg, a.txt, C.png.
		assertEquals(List.of("many", "few", "readme", "b.jpg", "a.txt", "C.png"), sortedBy(FileEventHandler.SORT_BYDATE));
	}

	// Job 14
	@Test
	public void listViewShowsTheDetailsOfEachEntry() throws IOException {
		File text = file(dir, "a.txt", "hello");
		Files.setPosixFilePermissions(text.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rw-r--r--"));
		file(mkdir(dir, "sub"), "x", "x");
		open(dir);
		// List view swaps which adapter view is visible, and shown() follows it.
		menu("List view");
		assertEquals(View.VISIBLE, view(R.id.lvMain).getVisibility());
		assertEquals(View.GONE, view(R.id.gvMain).getVisibility());
		View row = cell("a.txt");
		// "hello" is 5 bytes; the row joins owner and group with " : ".
		assertEquals("Size: 5 B", ((TextView) row.findViewById(R.id.rFileSizeNumFiles)).getText().toString());
		assertEquals("-rw-r--r--", ((TextView) row.findViewById(R.id.rFilePermissions)).getText().toString());
		assertEquals(owner(text) + " : " + group(text), ((TextView) row.findViewById(R.id.rFileOwnerGroup)).getText().toString());
		assertEquals(modified(text), ((TextView) row.findViewById(R.id.rFileModified)).getText().toString());
		// A folder row gives its number of entries instead of a size.
		assertEquals("Files: 1", ((TextView) cell("sub").findViewById(R.id.rFileSizeNumFiles)).getText().toString());
		menu("Grid view");
		assertEquals(View.VISIBLE, view(R.id.gvMain).getVisibility());
	}

	// Job 15
	@Test
	public void sizeLargeScalesTheGridAndIsKept() {
		open(dir);
		GridView grid = (GridView) view(R.id.gvMain);
		int normal = grid.getRequestedColumnWidth();
		menu("Size");
		// Item 0 of the size dialog is the large size, stored as 0 under "size".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, prefs().getInt("size", -1));
		// Large widens the grid's columns by half, truncated to int: a 100 px column becomes 150,
		// a 75 px one 112.
		assertEquals((int) (normal * 1.5f), grid.getRequestedColumnWidth());
	}

	// Job 16
	@Test
	public void refreshListsAgainAndAboutShowsTheVersion() throws IOException {
		open(dir);
		// Made after the listing, so it appears only after Refresh.
		file(dir, "late.txt", "l");
		menu("Refresh");
		assertEquals(List.of("late.txt"), listed());
		menu("About");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Version 1.0"));
	}

	// Job 17
	@Test
	public void theFolderShownWhenPausedIsWhereItOpensNextTime() {
		open(dir);
		// Ending the activity through pause, stop and destroy, then building a new one, must open
		// the last folder again.
		controller.pause().stop().destroy();
		start();
		assertEquals(dir.getPath(), path());
	}

	private void start() {
		// setup() takes the activity through create, start and resume and onto the screen.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** Starts the activity and opens a folder by typing its path. */
	private void open(File folder) {
		if (activity == null)
			start();
		// Asserting the path makes a failed navigation stop the test here, not in a later check.
		typePath(folder.getPath());
		assertEquals(folder.getPath(), path());
	}

	private void typePath(String path) {
		EditText field = (EditText) view(R.id.txePath);
		field.setText(path);
		// Sends the Done action the keyboard would give; idle() then lets the listing arrive.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
	}

	private List<String> sortedBy(int order) {
		prefs().edit().putInt("sort", order).commit();
		// Only the first call starts the activity; later calls rely on Refresh reading the order
		// stored just above.
		if (activity == null)
			open(dir);
		menu("Refresh");
		return listed();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String path() {
		return ((EditText) view(R.id.txePath)).getText().toString();
	}

	private AdapterView<?> shown() {
		// The grid or the list, whichever is visible, so helpers work in both views.
		return (AdapterView<?>) view(view(R.id.gvMain).getVisibility() == View.VISIBLE ? R.id.gvMain : R.id.lvMain);
	}

	private AdapterView<?> clipboard() {
		return (AdapterView<?>) view(R.id.gvFloatingFiles);
	}

	private List<String> listed() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < shown().getAdapter().getCount(); i++)
			names.add(shown().getAdapter().getItem(i).toString());
		return names;
	}

	private int position(String name) {
		int position = listed().indexOf(name);
		assertTrue(name + " is not listed", position >= 0);
		return position;
	}

	private View cell(String name) {
		// Builds a new cell with no view to reuse, so it reflects the adapter's current data
		// rather than what is drawn.
		return shown().getAdapter().getView(position(name), null, shown());
	}

	private void tap(String name) {
		// Goes through the view's item-click handling with no cell view; the position comes from
		// the listed name.
		shown().performItemClick(null, position(name), 0);
		idle();
	}

	private void longTap(String name) {
		// Calls the registered long-click listener directly, with no cell view.
		shown().getOnItemLongClickListener().onItemLongClick(shown(), null, position(name), 0);
		idle();
	}

	private void longTapClipboard(int position) {
		clipboard().getOnItemLongClickListener().onItemLongClick(clipboard(), null, position, 0);
		idle();
	}

	private void click(int id) {
		view(id).performClick();
		idle();
	}

	private void key(int code) {
		// A full press, down then up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	private void menu(String title) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Lets the activity update the menu for its current state before titles are compared.
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Matches by title; MenuBuilder.performItemAction runs the item as if the user chose
			// it.
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
				idle();
				return;
			}
		}
		fail("no menu item " + title);
	}

	private List<String> items() {
		List<String> items = new ArrayList<>();
		// Reads the list items of the newest alert dialog.
		for (CharSequence item : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems())
			items.add(item.toString());
		return items;
	}

	private void choose(String item) {
		int index = items().indexOf(item);
		// Fails with the item's name if the newest dialog does not offer it.
		assertTrue(item + " is not offered", index >= 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	private View dialogView(int id) {
		// Views inside the newest alert dialog, such as its text field tbText.
		return ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
	}

	private String dialogText(int id) {
		return ((TextView) dialogView(id)).getText().toString();
	}

	/** The message of the last dialog shown with this title. */
	private static String message(String title) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks the shown dialogs newest first, so the latest one with the title wins even when
		// other dialogs were shown after it.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && title.equals(shadowOf((AlertDialog) shown.get(i)).getTitle().toString()))
				return shadowOf((AlertDialog) shown.get(i)).getMessage().toString();
		throw new AssertionError("no dialog " + title);
	}

	/**
	 * Only fills the newest dialog's text field; no idle is needed until one of its buttons is
	 * pressed.
	 */
	private void type(String text) {
		((EditText) dialogView(R.id.tbText)).setText(text);
	}

	private void button(int which) {
		// Presses one of the newest dialog's buttons, such as BUTTON_POSITIVE, and idles so its
		// action finishes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	private android.content.SharedPreferences prefs() {
		// The same preference file the activity uses, named by MainActivity.TAG.
		return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.TAG, Context.MODE_PRIVATE);
	}

	private static void idle() {
		// Runs every task queued on the main looper, results posted back by background tasks
		// included.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String owner(File f) throws IOException {
		// Owner and group come from the host file system, so the comparison needs no fixed user
		// name.
		return Files.getOwner(f.toPath()).getName();
	}

	private static String group(File f) throws IOException {
		return Files.readAttributes(f.toPath(), java.nio.file.attribute.PosixFileAttributes.class).group().getName();
	}

	private static String modified(File f) {
		// The pattern the activity is expected to show: date, " - ", then 24-hour time to the
		// minute.
		return new java.text.SimpleDateFormat("yyyy-MM-dd - HH:mm").format(f.lastModified());
	}

	/** A folder "src" holding a.txt, folder/b.txt, the empty folder/hollow and the empty folder "empty". */
	private File tree() throws IOException {
		File src = mkdir(dir, "src");
		file(src, "a.txt", "a");
		file(mkdir(src, "folder"), "b.txt", "b");
		mkdir(new File(src, "folder"), "hollow");
		mkdir(src, "empty");
		return src;
	}

	private static void assertTree(File folder) throws IOException {
		assertEquals("a", read(new File(folder, "a.txt")));
		assertEquals("b", read(new File(folder, "folder/b.txt")));
		// list() returns null for a missing folder, so a folder that was not copied fails here
		// with an exception, and one that exists must be empty.
		assertEquals(0, new File(folder, "folder/hollow").list().length);
		assertEquals(0, new File(folder, "empty").list().length);
	}

	private static File mkdir(File parent, String name) {
		File folder = new File(parent, name);
		// mkdirs also makes missing parents.
		folder.mkdirs();
		return folder;
	}

	private static File file(File parent, String name, String text) throws IOException {
		File f = new File(parent, name);
		// try-with-resources closes the writer, so the content is on disk before the activity
		// lists it.
		try (FileWriter out = new FileWriter(f)) {
			out.write(text);
		}
		return f;
	}

	private static String read(File f) throws IOException {
		// Bytes are decoded with the platform charset, the same one FileWriter used when writing.
		return new String(Files.readAllBytes(f.toPath()));
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		// listFiles() gives null for a plain file or a missing path, which ends the recursion.
		if (children != null)
			for (File c : children)
				delete(c);
		// Children go first because File.delete removes only empty folders.
		f.delete();
	}
}
