/*
 * Checks the rules FileListItem and MetricToolBox keep under the screens. An ls line is split into
 * permissions, owner, group, size, date and time however wide its padding. The user, group and
 * other permission classes are read once details are loaded. A size such as 100dp is split into
 * amount and unit and turned into pixels.
 */
package com.symbol.software.filexpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs: toolbox's ls columns, the permission checks and the units of sizes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void toolboxColumnsAreReadAcrossTheirPadding() throws Exception {
		FileListItem file = new FileListItem(temp.newFile("a.txt"));
		// Runs of spaces between columns are skipped, and the trailing newline is not taken into
		// any checked column.
		file.loadFileDetails("-rw-r-----  system   sdcard_rw     1234 2012-01-31 09:05 a.txt\n");
		assertEquals("-rw-r-----", file.getFilePermissions());
		assertEquals("system", file.getFileOwner());
		assertEquals("sdcard_rw", file.getFileGroup());
		assertEquals(1234, file.getFileSize());
		assertEquals("2012-01-31", file.getDateChanged());
		assertEquals("09:05", file.getTimeChanged());

		FileListItem folder = new FileListItem(temp.newFolder("d"));
		// A folder line has no size column, so the date follows the group directly.
		folder.loadDirectoryDetails("drwxrwx--x root     sdcard_rw          2012-01-01 12:00 d");
		assertEquals("drwxrwx--x", folder.getFilePermissions());
		assertEquals("root", folder.getFileOwner());
		assertEquals("sdcard_rw", folder.getFileGroup());
		assertEquals("2012-01-01", folder.getDateChanged());
		assertEquals("12:00", folder.getTimeChanged());

		File target = temp.newFile("target");
		File link = new File(temp.getRoot(), "link");
		Files.createSymbolicLink(link.toPath(), target.toPath());
		FileListItem linked = new FileListItem(link);
		// A link line has no size either; the size stays 0 and the date and time are still found.
		linked.loadFileDetails("lrwxrwxrwx root root 2013-05-06 07:08 link -> " + target);
		assertEquals(0, linked.getFileSize());
		assertEquals("2013-05-06", linked.getDateChanged());
		assertEquals("07:08", linked.getTimeChanged());
	}

	@Test
	public void permissionsAreReadPerClassOnceLoaded() throws Exception {
		FileListItem item = new FileListItem(temp.newFile("f"));
		// Before any details are loaded, the read check gives false.
		assertFalse(item.canRead(FileListItem.LINUX_USERACCESS));
		// -r-x-w---x reads as user r-x, group -w-, other --x, one class per three letters after
		// the type.
		item.loadFileDetails("-r-x-w---x root root 1 2012-01-01 12:00 f");
		assertTrue(item.canRead(FileListItem.LINUX_USERACCESS));
		assertFalse(item.canWrite(FileListItem.LINUX_USERACCESS));
		assertTrue(item.canExecute(FileListItem.LINUX_USERACCESS));
		assertFalse(item.canRead(FileListItem.LINUX_GROUPACCESS));
		assertTrue(item.canWrite(FileListItem.LINUX_GROUPACCESS));
		assertFalse(item.canExecute(FileListItem.LINUX_GROUPACCESS));
		assertFalse(item.canRead(FileListItem.LINUX_OTHERACCESS));
		assertFalse(item.canWrite(FileListItem.LINUX_OTHERACCESS));
		assertTrue(item.canExecute(FileListItem.LINUX_OTHERACCESS));
	}

	@Test
	public void sizesAreSplitIntoAmountAndUnitAndTurnedIntoPixels() {
		assertEquals(100f, MetricToolBox.getUnitAmountFromValue("100dp"), 0f);
		assertEquals("dp", MetricToolBox.getUnitFromValue("100dp"));
		assertEquals(12.5f, MetricToolBox.getUnitAmountFromValue("12.5dip"), 0f);
		assertEquals("dip", MetricToolBox.getUnitFromValue("12.5dip"));
		// xhdpi scales dip and sp by 2, so 40 becomes 80 at the default font scale; px is passed
		// through unchanged.
		RuntimeEnvironment.setQualifiers("xhdpi");
		MetricToolBox toolBox = new MetricToolBox(RuntimeEnvironment.getApplication().getResources());
		assertEquals(80, toolBox.getPixelsFromUnit(40, "dip"));
		assertEquals(80, toolBox.getPixelsFromUnit(40, "sp"));
		assertEquals(40, toolBox.getPixelsFromUnit(40, "px"));
		assertEquals(10, toolBox.getPixelsFromUnit(40, "em"));
	}
}
