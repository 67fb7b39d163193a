/*
 * Walks through the first start on a fresh install and records each step. It starts the activity,
 * finds the gate dialog by its "AcpDialog" tag and shows the screen. It then ticks the agreement
 * box, presses the continue button and shows the screen again. Each show prints the visible texts
 * and writes a PNG file.
 */
package com.alrinor.colormeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/*
 * The start, as a user sees it on a fresh install: prints the texts on screen and saves
 * screenshots to target/screens/. Not one of the tests: run it with mvn -q test -Dtest=StartRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

	@Test
	public void start() throws Exception {
		ColorMeterActivity act = StartTest.start();
		DialogFragment gate = (DialogFragment) act.getFragmentManager().findFragmentByTag("AcpDialog");
		show(act, gate, "start");

		System.out.println("-- tick \"I agree\", press \"Check License\"");
		gate.getView().findViewById(R.id.i_agree_cb).performClick();
		gate.getView().findViewById(R.id.continue_bu).performClick();
		// The main looper runs what the click posted before the second screenshot is taken.
		shadowOf(Looper.getMainLooper()).idle();
		show(act, gate, "start-refused");
	}

	/* Print the texts on screen and save them as target/screens/<name>.png */
	private static void show(ColorMeterActivity act, DialogFragment dlg, String name) throws Exception {
		View screen = act.getWindow().getDecorView();
		System.out.println("-- screen");
		print(screen);
		Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		screen.draw(c);
		// The dialog has its own window outside the activity's decor view, so it is printed and
		// drawn separately, over the screen.
		if (dlg != null && dlg.getDialog() != null && dlg.getDialog().isShowing()) {
			View dv = dlg.getDialog().getWindow().getDecorView();
			System.out.println("-- dialog \"" + dlg.getDialog().getWindow().getAttributes().getTitle() + "\"");
			print(dv);
			// Translucent black drawn over the whole bitmap dims the screen behind the dialog.
			c.drawColor(0x99000000);
			// Centres the dialog, e.g. a 400-pixel-wide dialog on a 480-pixel-wide screen is drawn
			// from x = 40.
			c.translate((bmp.getWidth() - dv.getWidth()) / 2, (bmp.getHeight() - dv.getHeight()) / 2);
			dv.draw(c);
		}
		File f = new File("target/screens/" + name + ".png");
		// Creates target/screens when it does not exist; the result is not checked.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("-- saved " + f);
	}

	private static void print(View v) {
		// A view that is not shown returns before its children, so a whole hidden subtree prints
		// nothing.
		if (!v.isShown())
			return;
		// Text views with empty text are skipped; disabled ones are marked ", disabled".
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("[" + v.getClass().getSimpleName() + (v.isEnabled() ? "" : ", disabled") + "] "
			    + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
