package com.symbol.software.filexpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private File dir;
	private MainActivity activity;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		dir = new File("/sdcard/filexpa-test-" + System.nanoTime());
		dir.mkdirs();
	}

	@After
	public void tearDown() {
		delete(dir);
	}

	@Test
	public void startListsSdcardAsGrid() {
		start();
		assertEquals("/sdcard", ((EditText) activity.findViewById(R.id.txePath)).getText().toString());
		assertTrue(listed().contains(dir.getName()));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gvMain).getVisibility());
	}

	private void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private List<String> listed() {
		AdapterView<?> grid = activity.findViewById(R.id.gvMain);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			names.add(grid.getAdapter().getItem(i).toString());
		return names;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}
}
