/*
 * Scriptable driver for running the app by hand. start launches the app; then, for each step, run
 * performs it and lets the app work for at least 300 ms, and show prints the result. Host does the
 * system's work throughout, and with trace on it also prints each activity opening and closing
 * between the printed screens.
 */
package dev.creative.facelock.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: launches the manifest's launcher activity under Robolectric, then runs the
 * user's steps from the system property "steps", comma-separated: click:LABEL (a view's text or
 * id name), type:TEXT, back, up, wait:MS, open:PACKAGE (another app comes to the front),
 * install:PACKAGE=LABEL, screen-on. After each it prints what the screen shows and saves it as
 * target/screen.png. Camera frames come from the folder in the system property camera.frames.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Rule
	public final Host host = new Host();
	/**
	 * Number of toasts already reported, so show prints each toast once.
	 */
	private int toasts;

	@Test
	public void start() throws IOException {
		host.trace = true;
		host.launch();
		host.follow();
		show(host, "start");
		// Steps are split on commas; an empty piece, as when the property is unset, is skipped.
		for (String step : System.getProperty("steps", "").split(",")) {
			if (!step.isEmpty()) {
				run(host, step.trim());
				show(host, step.trim());
			}
		}
	}

	private static void run(Host host, String step) {
		// The text after the first colon; for back, up and screen-on, which have no colon, indexOf
		// gives -1 and arg is the whole step, which goes unused.
		String arg = step.substring(step.indexOf(':') + 1);
		if (step.startsWith("click:")) {
			host.click(arg);
		} else if (step.startsWith("type:")) {
			EditText field = edit(host.screen());
			field.setText(arg);
		} else if (step.equals("back")) {
			host.top().onBackPressed();
		} else if (step.equals("up")) {
			host.up();
		} else if (step.startsWith("open:")) {
			Host.openApp(arg);
		} else if (step.startsWith("install:")) {
			// install:x.pkg=Xa installs x.pkg labelled Xa; a label is cut short at a second '='.
			Host.install(arg.split("=")[0], arg.split("=")[1]);
		} else if (step.equals("screen-on")) {
			Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		} else if (!step.startsWith("wait:")) {
			throw new IllegalArgumentException("unknown step " + step);
		}
		// Every other step gets 300 ms of real time; wait:2000 gets 2000 ms.
		long end = System.currentTimeMillis() + (step.startsWith("wait:") ? Long.parseLong(arg) : 300);
		do {
			// A condition that never holds makes await follow the app for its full 100 ms each
			// round.
			host.await(100, () -> false);
		} while (System.currentTimeMillis() < end);
		// An intent for another app is printed once and then cleared, so the next step reports
		// only its own.
		if (host.lastOther != null) {
			Intent other = host.lastOther;
			System.out.println("  [another app opens] " + other.getAction() + " " + (other.getDataString() != null
					? other.getDataString() : other.getStringExtra(Intent.EXTRA_TEXT)));
			host.lastOther = null;
		}
	}

	/**
	 * Returns the first EditText found depth-first, or null.
	 */
	private static EditText edit(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = edit(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void show(Host host, String step) throws IOException {
		System.out.println("== after " + step + ": " + (host.top() == null ? "the app is closed"
				: host.top().getClass().getSimpleName() + " \"" + host.top().getTitle() + "\""));
		// Only the latest toast is printed, even if a step showed several.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast().trim());
		}
		if (host.top() == null) {
			return;
		}
		View screen = host.screen();
		print(screen, "  ");
		// At least 1x1, because createBitmap rejects a zero size and a screen that has not been
		// laid out measures 0.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// The step dots are told apart by their background resource: circle prints as red and
		// circle_green as green.
		if (view.getBackground() != null && Host.background(view) == R.drawable.circle) {
			System.out.println(indent + "(red circle)");
		} else if (view.getBackground() != null && Host.background(view) == R.drawable.circle_green) {
			System.out.println(indent + "(green circle)");
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Checkable views get [x] or [ ] before their text; one with no text prints the box
			// alone.
			String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
			System.out.println(indent + state + ((TextView) view).getText().toString().replace('\n', ' '));
		} else if (view instanceof CompoundButton) {
			System.out.println(indent + (((CompoundButton) view).isChecked() ? "[x]" : "[ ]"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
