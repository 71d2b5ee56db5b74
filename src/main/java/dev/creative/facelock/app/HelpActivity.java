/*
 * Shows the bundled help page from assets in a WebView under a Sherlock action bar whose Home
 * entry closes the activity.
 */
package dev.creative.facelock.app;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class HelpActivity  extends SherlockActivity{
	WebView webView;
	Context context;
	
	
	protected void onCreate(Bundle savedInstanceState) {
		 setTheme(R.style.Theme_Sherlock_Light);
		    super.onCreate(savedInstanceState);	
		    setContentView(R.layout.webview_layout);
		   getSupportActionBar().setTitle("Home");
		   getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		   getSupportActionBar().setIcon(R.drawable.ic_title_home);
		    webView = ( WebView ) findViewById( R.id.webView1 );
			webView.loadUrl("file:///android_asset/help.html");
			
		    context = this;	
            
	}
		
		/**
		 * Finishes for the item titled "Home" and for an item with an empty title; every item is
		 * then passed on to the base class.
		 */
		public boolean onOptionsItemSelected(MenuItem item) {
			String title = item.getTitle().toString();
			if(title.equals("Home")){
				this.finish();
				
			}
			
			if(title.equals("")){
				this.finish();
			}
			return super.onOptionsItemSelected(item);
		}

		
}
