/*
 * Shows a rating prompt with a Rate button and a Remind me later button, unless the apprater
 * preference file already holds dontshowagain set to true. Rate opens the store page for this
 * package, stores that flag so the prompt never appears again, and dismisses. Remind me later only
 * dismisses, so the prompt returns on the next showRateDialog call.
 */
package dev.creative.facelock.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater extends Activity {
	/**
	 * Static editor replaced by each showRateDialog call; the Rate button writes through whichever
	 * editor was stored last.
	 */
	static SharedPreferences.Editor editor;

	public static void openMarket(Context context) {
		// Uses the calling context's package name as the id parameter of the market URI.
		context.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id="
						+ context.getPackageName())));
	}

	public static void showRateDialog(Context context) {
		SharedPreferences prefs = context
				.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		editor = prefs.edit();
		
		if (!prefs.getBoolean("dontshowagain", false)) {
			final Dialog dialog = new Dialog(context);
			dialog.setTitle("Rate "+ context.getResources().getString(R.string.app_name));
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView messageView = new TextView(context);
			messageView.setText("If you enjoy using my app, please take a moment to rate it. Thanks for your support!");
			messageView.setWidth(240);
			messageView.setPadding(10, 10, 10, 10);
			layout.addView(messageView);
			Button rateButton = new Button(context);
			rateButton.setText("Rate " + context.getResources().getString(R.string.app_name));
			rateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AppRater.openMarket(context);
					if (AppRater.editor != null) {
						AppRater.editor.putBoolean("dontshowagain", true);
						AppRater.editor.commit();
					}
					dialog.dismiss();
				}
			});
			layout.addView(rateButton);
			Button laterButton = new Button(context);
			laterButton.setText("Remind me later");
			laterButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			layout.addView(laterButton);
			dialog.setContentView(layout);
			dialog.show();
		}
	}
}
