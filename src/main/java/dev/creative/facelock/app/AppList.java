/*
 * Lists installed packages in a sorted list with checkboxes and keeps the app table in step with
 * them. onCreate themes the screen and then calls prepareAppList. prepareAppList reads the stored
 * apps, marks matching packages as checked and hands the list to AppArrayAdapter. Each checkbox
 * click inserts or deletes that package through a fresh CRUDManager. It then reloads
 * Session.protectApps from the database, so the session map follows the latest click.
 */
package dev.creative.facelock.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ve.facelock.to.PInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AppList extends SherlockActivity {
	private static String TAG = AppList.class.getSimpleName();
	private AppArrayAdapter adapter;	
	private final String titleStr = "Protect Apps";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme has to run before any views are created to take effect, which is why it comes
		// before super.onCreate and setContentView.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_list);
		
		getSupportActionBar().setTitle(titleStr);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.logo);
		
		prepareAppList();			
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		// Finishes only when the selected item's title equals the action bar title; every other
		// item falls through to the default handling.
		if(item.getTitle().toString().equals(titleStr)){
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
	
	public void prepareAppList(){		
		/**
		 * get App Map and PInfo List
		 */
		Map<String, PInfo> appMap = CRUDManager.instance(this).getApps();
		List<PInfo> pinfoList = getInstalledApps(false);
		
		/**
		 * compare between two list and set checked element
		 */
		for(PInfo pinfo : pinfoList){
			// Matching is by package name: if the table holds com.example.a, the installed entry
			// with that pname starts checked and every other entry starts unchecked.
			pinfo.setIsChecked(appMap.containsKey(pinfo.getPname()));
		}		
		
		ListView listView = (ListView) findViewById(R.id.app_list);
	    adapter = new AppArrayAdapter(this,pinfoList);
	    listView.setAdapter(adapter);
	}
	
	/**
	 * Builds one PInfo per package, loading label and icon through the PackageManager. When
	 * getSysPackages is false, packages whose versionName is null are skipped. The result is
	 * sorted by label before it is returned.
	 */
	private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
        ArrayList<PInfo> res = new ArrayList<PInfo>();        
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
        for(int i=0;i<packs.size();i++) {
            PackageInfo p = packs.get(i);
            if ((!getSysPackages) && (p.versionName == null)) {
                continue ;
            }
            PInfo newInfo = new PInfo();
            newInfo.appname = p.applicationInfo.loadLabel(getPackageManager()).toString();
            newInfo.pname = p.packageName;
            newInfo.versionName = p.versionName;
            newInfo.versionCode = p.versionCode;
            newInfo.icon = p.applicationInfo.loadIcon(getPackageManager());
            res.add(newInfo);
    	}
        
        Collections.sort(res, new AppComparator());
        return res; 
	}
	
	public Drawable resize(Drawable image) {   
		Bitmap bitmapResized = Bitmap.createScaledBitmap(((BitmapDrawable) image).getBitmap(), 40, 40, false);
		return new BitmapDrawable(bitmapResized);
	}
	
	@Override
	public void onBackPressed() {
	    finish();
	    super.onBackPressed();
	}
	
	class AppComparator implements Comparator<PInfo> {
		public int compare(PInfo app1, PInfo app2) {
			// Labels compare with String.compareTo, so order is case-sensitive; a null label on
			// either side counts as equal to anything.
			if (app1.appname != null && app2.appname != null)
				return app1.appname.compareTo(app2.appname);
			else 
				return 0;
		}
	}
	
	public class AppArrayAdapter extends ArrayAdapter<PInfo> {
		private final Context context;
		private final List<PInfo> values;

		public AppArrayAdapter(Context context,List<PInfo> values) {
			super(context, R.layout.app_row, values);
			this.context = context;
			this.values = values;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call without reusing convertView, then binds name,
			// icon and the stored checked state from values at position.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.app_row, parent, false);
			TextView appNameTV = (TextView) rowView.findViewById(R.id.app_list_name);
			ImageView appIconIV = (ImageView) rowView.findViewById(R.id.app_list_icon);
			final CheckBox checkBoxCB = (CheckBox) rowView.findViewById(R.id.app_list_cb);			
			appNameTV.setText(values.get(position).appname);			
			appIconIV.setImageDrawable(values.get(position).icon);
			checkBoxCB.setChecked(values.get(position).isChecked);
			checkBoxCB.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {					
					// By the time onClick runs the CheckBox has already toggled, so isChecked
					// gives the new state. Unchecked deletes the package row and checked inserts
					// it. The PInfo flag is updated to match, so a row inflated later shows the
					// same state.
					CheckBox currentCheckBox = (CheckBox)v;
					if(!currentCheckBox.isChecked()){			   
						values.get(position).setIsChecked(false);
						currentCheckBox.setChecked(false);
						CRUDManager.instance(AppList.this).deleteApp(values.get(position));
						Log.e(TAG,"  success removed");
					}else{
						values.get(position).setIsChecked(true);
						checkBoxCB.setChecked(values.get(position).isChecked);
						CRUDManager.instance(AppList.this).insertApp(values.get(position));
						Log.e(TAG,"  success added");
					}
					
					// Reread from the database after every change, so Session.protectApps holds
					// exactly the rows now stored rather than being edited in place.
					Session.protectApps = CRUDManager.instance(AppList.this).getApps();
					Log.e(TAG,"  total protect apps size : "+Session.protectApps.size());
				}
			});			
			return rowView;
		}		
	}
}
