/*
 * Main screen of the app: it hosts a left navigation drawer and a center fragment container, and
 * routes navigation keywords, deep links and clicks to fragments, web views or external apps.
 * onCreate checks Google Play Services first and only then inflates the layout and builds the
 * drawer helper and the siddur module. grabData installs the security provider and then calls
 * loadSiteData, which fetches site data (or falls back to a cached copy) and stores it in the
 * shared data field. It then writes location and zmanim preferences and builds or refreshes the
 * drawer menu. The sponsor, login and external URL logic all read that data field, and the loading
 * overlay blocks options-menu taps while it is shown.
 */
package com.lorlazo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.zenrirex.app.RBActivity;
import com.zenrirex.app.RBFragment;
import com.zenrirex.app.RBFragmentTransitionOptions;
import com.zenrirex.location.SiddurLibLocation;
import com.zenrirex.model.RBBaseModel;
import com.zenrirex.model.RBModelDBHelper;
import com.zenrirex.modules.ActivityModuleActionBarDrawer;
import com.zenrirex.siddurlib.ActivityModuleSiddurLib;
import com.zenrirex.siddurlib.FragmentZmanim;
import com.zenrirex.siddurlib.SiddurLibRBActivity;
import com.zenrirex.siddurlib.db.DB_TABLES_SIDDUR_LIB;
import com.zenrirex.siddurlib.web.PreferenceKeyMapIOS;
import com.zenrirex.util.RBIntentHelper;
import com.zenrirex.util.RBIoUtil;
import com.zenrirex.util.RBLog;
import com.zenrirex.util.UiUtil;
import com.zenrirex.util.Util;
import com.zenrirex.web.RBApiClient;
import com.lorlazo.app.types.RBGrabDataResponse;
import com.lorlazo.app.web.AppApiClient;
import com.lorlazo.app.web.AppWebService;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends RBActivity implements SiddurLibRBActivity {

	/**
	 * Created in onCreate only after the Play Services check passes, so openDrawer cannot be used
	 * before then.
	 */
	public ActivityModuleActionBarDrawer rbActivityHelperActionBarDrawer;
	public MyOnClickListener mOnClickListener;
	/**
	 * Read by the drawer helper's shouldDrawerShow override each time it is asked, so
	 * setDrawerLocked takes effect at once.
	 */
	private boolean drawerLocked = false;
	/**
	 * Returned through getRBActivityHelperSiddurLib and used by loadSiteData to select location id
	 * 1 on the first successful load.
	 */
	private ActivityModuleSiddurLib siddurLibModule;
	private DrawerLayout drawerLayout;
	/**
	 * Toggled by showLoading and hideLoading; while it is visible, onOptionsItemSelected swallows
	 * every menu tap.
	 */
	private RelativeLayout loadingOverlay;


	/**
	 * When the configured primary color is null, neither the action bar nor the task description
	 * is changed.
	 */
	private void applyThemeColors(){
		Integer color = MyApplication.getConfig(this).appTheme.getColorPrimary();
		if(color != null) {
			if(getSupportActionBar() != null)
				getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
			// The TaskDescription constructor that takes a color needs API 21, so older devices
			// only get the action bar color.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				setTaskDescription(new ActivityManager.TaskDescription("Riverside Congregation", null, color));
		}
	}

	/**
	 * Must run after setContentView; before that, findViewById finds nothing and the fields stay
	 * null.
	 */
	private void findViews() {
		drawerLayout = findViewById(R.id.drawerLayout);
		loadingOverlay = findViewById(R.id.loadingOverlay);
		TextView tvDevelopmentOverlay = findViewById(R.id.tv_development_overlay);
	}

	/**
	 * A false result makes onCreate stop before setContentView, leaving the error dialog as the
	 * only thing on screen.
	 */
	private boolean checkPlayServices(){
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if(result != ConnectionResult.SUCCESS) {
			showPlayServicesError(googleAPI, result);
			return false;
		}
		return true;
	}

	/**
	 * Errors the user can resolve get the Play Services dialog (request code 0). Any other error
	 * gets a plain dialog whose cancel listener finishes the activity.
	 */
	private void showPlayServicesError(GoogleApiAvailability googleAPI, int result){
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				MainActivity.this.finish();
			}
		};
		if(googleAPI.isUserResolvableError(result))
			googleAPI.getErrorDialog(MainActivity.this, result, 0).show();
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setMessage(getString(R.string.install_google_play));
			builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// cancel() is used rather than dismiss() so that the cancel listener runs and
					// finishes the activity.
					dialog.cancel();
				}
			});
			builder.setOnCancelListener(cancelListener);
			builder.create().show();
		}
	}

	/**
	 * Passing an instance goes through the goToFragment override below, so the internet check for
	 * AppFragment applies here.
	 */
	private void showCenterFragment(RBFragment fragment) {
		goToFragment(R.id.container_center, fragment, null);
	}

	private void showCenterFragmentClass(Class<? extends RBFragment> fragmentClass, Bundle args){
		goToFragment(R.id.container_center, fragmentClass, args);
	}

	private void openCalendar() {
		// The path is appended with no separator, so SC_URL is expected to end with a slash.
		String url = MyApplication.getConfig(this).appConfig.SC_URL + "cal.php?view=week";
		FragmentWebView frag = FragmentWebView.newInstance(url);
		showCenterFragment(frag);
	}

	private void openContactUs() {
		showCenterFragmentClass(FragmentContactUs.class, null);
	}

	private void openDonate() {
		showCenterFragmentClass(FragmentDonate.class, null);
	}

	private void openMyAccount() {
		String url = MyApplication.getConfig(this).appConfig.SC_URL + "members/my-account.php";
		FragmentWebView frag = FragmentWebView.newInstance(url);
		showCenterFragment(frag);
	}

	private void openOtherApps() {
		String url = "http://www.appmaker.example/" + "android.php#jewish";
		FragmentWebView frag = FragmentWebView.newInstance(url);
		showCenterFragment(frag);
	}

	@SuppressLint("RtlHardcoded")
	private void openDrawer(){
		rbActivityHelperActionBarDrawer.open(Gravity.LEFT);
	}

	private void shareApp() {
		// The first %s takes the app name and the second takes the base URL, with "getapp" joined
		// straight on. For a base URL B that ends in a slash, the message ends in "Bgetapp".
		String title = "Check out %s's mobile app! %sgetapp";
		RBIntentHelper.launchShare(MainActivity.this, null, String.format(title,"Riverside Congregation", MyApplication.getConfig(this).appConfig.SC_URL));
	}

	/**
	 * Reads data.site directly, so it relies on grabData having filled in data. The message link
	 * wins over the sponsor link, and if both are empty nothing opens.
	 */
	private void openSponsor(){
		String link = null;
		if(!TextUtils.isEmpty(data.site.app_message_link))
			link = data.site.app_message_link;
		else if(!TextUtils.isEmpty(data.site.site_sponsor_link))
			link = data.site.site_sponsor_link;

		if(TextUtils.isEmpty(link))
			return;

		FragmentWebView frag = FragmentWebView.newInstance(link);
		showCenterFragment(frag);
	}

	private void openZmanim(){
		showCenterFragment(FragmentZmanim.newInstance(false));
	}

	/**
	 * The bundled asset is copied once into the app's external "Docs" folder and reused on later
	 * calls, then handed to any app that can view PDFs.
	 */
	private void openSiddurPdf(){
		AssetManager assetManager = getAssets();

		File pdfFile = new File(getExternalFilesDir("Docs"), "Shacharit.pdf");

		if(!pdfFile.exists()){

	        InputStream in = null;
	        FileOutputStream out = null;
	        String filename = "Shacharit.pdf";

	        try{
	            in = assetManager.open(filename);

	            out = new FileOutputStream(pdfFile);
	            RBIoUtil.copyStream(in, out, null);
	        }
	        catch(Exception e){
	            Log.e("tag", e.getMessage());
	            // Removes a partly written file so that the exists() check will not treat a broken
	            // copy as finished and will retry next time.
	            pdfFile.delete();
	        }
	        finally {

	        	// Both streams are closed whether or not the copy succeeded, including when open()
	        	// threw and a stream is still null.
	        	RBIoUtil.closeSilently(in);
        		RBIoUtil.closeSilently(out);
	        }
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
		RBIntentHelper.startOrToast(MainActivity.this, intent, "No applications found to open PDF");
	}

	/**
	 * Shows an alert and returns false when offline, so callers only need to check the result.
	 */
	public boolean checkInternet(){
		if(!Util.isConnected(this)){
			UiUtil.simpleAlertDialog(this, "There has been an error", "Please check your internet connection and try again.", getString(android.R.string.ok));
			return false;
		}
		return true;
	}

	@Override
	public void displayError(RBApiClient.Response apiResponse){
		displayError(apiResponse, false);
	}

	/**
	 * An offline state overrides any API error text. When the response is null or gives no error
	 * string, the unknown-error message is used. With quitOnError the dialog cannot be cancelled
	 * and OK finishes the activity.
	 */
	public void displayError(RBApiClient.Response apiResponse, final boolean quitOnError){
		String title = getString(R.string.error) ;
		String err = null;
		if(!Util.isConnected(this))
			err = getString(R.string.no_internet_connection_found);
		else {
			if(apiResponse != null)
				err = apiResponse.getErrorString(this);
			if(err == null)
				err = getString(R.string.unknown_error);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(err);
		if(quitOnError){
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		} else
			builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}

	@Override
	@NonNull
	public String getActivityTag() {
		return "MainActivity";
	}

	@Override
	public ActivityModuleSiddurLib getRBActivityHelperSiddurLib() {
		return siddurLibModule;
	}

	@Override
	public void goToFragment(@IdRes int containerResId, @Nullable Fragment fragment, @Nullable RBFragmentTransitionOptions options){
		// Only AppFragment instances that report needsInternet are blocked when offline; every
		// other fragment goes straight through.
		if(fragment instanceof AppFragment) {
			if(((AppFragment)fragment).needsInternet()){
				if(!checkInternet())
					return;
			}
		}
		super.goToFragment(containerResId, fragment, options);
	}

	/**
	 * When the request succeeds, the raw JSON is cached and parsed into data. When it fails, the
	 * cache is parsed instead. Either way, a non-null data value drives all the preference and
	 * menu setup below.
	 */
	private void loadSiteData(final Runnable onComplete){
		AppWebService.grabData(this).executeAsync(new RBApiClient.Callback<AppApiClient.SCApiResponse>() {
			@Override
			public void finished(AppApiClient.SCApiResponse apiResponse) {
				// On failure data is not reset, so a value restored from the bundle or from an
				// earlier load keeps working. A missing cache or bad JSON leaves data unchanged.
				if (apiResponse == null || apiResponse.isError() || apiResponse.getData() == null) {
					String cache = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("PREF_KEY_DATA_CACHE", null);
					if (cache != null) {
						try {
							JSONObject o = new JSONObject(cache);
							data = RBBaseModel.fromJSON(RBGrabDataResponse.class,o);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					// Cache the latest data as a fallback
					PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("PREF_KEY_DATA_CACHE", apiResponse.getData().toString()).apply();
					data = RBBaseModel.fromJSON(RBGrabDataResponse.class, apiResponse.getData());
				}

				// Reached only when neither the network nor the cache gave any data; the dialog
				// closes the app.
				if (data == null) {
					displayError(apiResponse, true);
				} else {
					AppWebService.setToken(MainActivity.this, data.token);

					// Setup location if possible
					SiddurLibLocation loc = new SiddurLibLocation();
					// The fixed id 1 matches setLocId(1) below, and insertOrUpdate overwrites that
					// same row on every load.
					loc._id = 1;
					loc.isAuto = loc.canEdit = false;
					loc.sort_order = 1;
					loc.isDeleted = false;

					loc.name = data.site.name;
					loc.city = data.site.city;
					loc.state = data.site.state;
					loc.zip = data.site.zip;
					loc.country = data.site.country;
					loc.timeZone = data.site.timezone;
					loc.latitude = Double.valueOf(data.site.latitude);
					loc.longitude = Double.valueOf(data.site.longitude);
					loc.elevation = Double.valueOf(data.site.elevation);
					// Exact string match, so a null country or any other code gives false.
					loc.inIsrael = Util.safeEqual(data.site.country, "IL");
					// A missing offset stays null instead of becoming 0.
					loc.candleLightingOffset = data.site.candlelighting_offset == null ? null : Integer.valueOf(data.site.candlelighting_offset);

					// Insert or update the location provided by the site
					RBModelDBHelper modelDBHelper = new RBModelDBHelper(DB_TABLES_SIDDUR_LIB.rb_location.getUri());
					modelDBHelper.insertOrUpdate(MainActivity.this, loc);

					// "Y" stores "0" and any other value, including null, stores "1", under the
					// key mapped by iosToAndroid.
					boolean ashkenaz = Util.safeEqual(data.site.is_ashkenazis, "Y");

					// Set the appropriate is_ashkenazis value
					PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString(PreferenceKeyMapIOS.iosToAndroid("is_ashkenazis"), ashkenaz ? "0" : "1").apply();

					// Only the first successful load selects location 1; after that, a location
					// chosen later is left alone.
					if(!PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("initial_loc_set", false)){
						siddurLibModule.setLocId(1);
						PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("initial_loc_set", true).apply();
					}

					// If tzaisFormula is set in API, set
					if(data.site.tzais_formula != null){
						// Each name maps to a number that is then decremented before being stored
						// as a string. For example, "getTzais72" gives 9, which is stored as "8",
						// and unknown names fall to 1, stored as "0".
						Integer tzaisIndex;
						switch (data.site.tzais_formula){
							case "getTzais6":
								tzaisIndex = 8;
								break;
							case "getTzais36":
								tzaisIndex = 2;
								break;
							case "getTzais42":
								tzaisIndex = 3;
								break;
							case "getTzais45":
								tzaisIndex = 4;
								break;
							case "getTzais50":
								tzaisIndex = 5;
								break;
							case "getTzais95":
								tzaisIndex = 7;
								break;
							case "getTzais72":
								tzaisIndex = 9;
								break;
							case "getTzais":
							default:
								tzaisIndex = 1;
								break;
						}
						tzaisIndex -= 1;
						PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString(PreferenceKeyMapIOS.iosToAndroid("tzais_formula"), tzaisIndex.toString()).apply();
					}

					// Unlike the tzais value, this number is stored as is: "getAlos72" stores "2"
					// and anything else stores "1", under the zmanim_formula key.
					if(data.site.alos_formula != null){
						Integer alosIndex;
						switch (data.site.alos_formula){
							case "getAlos72":
								alosIndex = 2;
								break;
							case "getAlosHashachar":
							default:
								alosIndex = 1;
								break;
						}
						PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString(PreferenceKeyMapIOS.iosToAndroid("zmanim_formula"), alosIndex.toString()).apply();
					}

					// Earliest tallis
					if(data.site.earliest_tallis_offset != null) {
						// The four listed offsets map to 1 to 4. Any other value maps to 5 and is
						// also saved as the minutes; for example "90" stores formula "5" and
						// minutes "90".
						Integer tallisIndex = null;
						String val = data.site.earliest_tallis_offset;
						switch (val){
							case "0":
								tallisIndex = 1;
								break;
							case "115":
								tallisIndex = 2;
								break;
							case "110":
								tallisIndex = 3;
								break;
							case "100":
								tallisIndex = 4;
								break;
						}
						if(tallisIndex == null) {
							tallisIndex = 5;
							PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString(PreferenceKeyMapIOS.iosToAndroid("tallis_mins"), val).apply();
						}
						PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString(PreferenceKeyMapIOS.iosToAndroid("tallis_formula"), tallisIndex.toString()).apply();
					}

					// A "0" or missing offset writes nothing, so the existing preference value
					// stays.
					if(data.site.candlelighting_offset != null && !Util.safeEqual(data.site.candlelighting_offset, "0"))
						PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString(PreferenceKeyMapIOS.iosToAndroid("candle_lighting_offset"), data.site.candlelighting_offset).apply();

					if(data.site.havdalah_offset != null && !Util.safeEqual(data.site.havdalah_offset, "0"))
						PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString(PreferenceKeyMapIOS.iosToAndroid("havdalah_offset"), data.site.havdalah_offset).apply();

					// The first load creates the menu and later loads refresh it; the cast assumes
					// the left drawer only ever holds FragmentMenu.
					if(getCurrentFragment(R.id.container_leftDrawer) == null)
						goToFragment(R.id.container_leftDrawer, FragmentMenu.class, null);
					else
						((FragmentMenu)getCurrentFragment(R.id.container_leftDrawer)).updateList();

					// Runs only on the success path, never after the error dialog.
					if(onComplete != null)
						onComplete.run();
				}
			}
		});
	}

	/**
	 * The security provider is installed before any request is sent. If that fails, the overlay is
	 * hidden and the Play Services error flow takes over.
	 */
	public void grabData(final Runnable onComplete){
		ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
			@Override
			public void onProviderInstalled() {
				loadSiteData(onComplete);
			}

			@Override
			public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
				hideLoading();
				showPlayServicesError(GoogleApiAvailability.getInstance(), errorCode);
			}
		});
	}

	/**
	 * Null until the first load; filled by loadSiteData, restored in onCreate and saved in
	 * onSaveInstanceState.
	 */
	public RBGrabDataResponse data;

	@Override
	protected boolean handleUpPressed() {
		// The up button behaves exactly like back, and returning true marks it as handled.
		super.onBackPressed();
		return true;
	}

	public void hideLoading(){
		loadingOverlay.setVisibility(View.GONE);
	}

	/**
	 * Returns false until site data has loaded.
	 */
	public boolean isLoggedIn(){
		if(data == null)
			return false;

		return data.is_logged_in;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCurrentFragmentContainer(R.id.container_center);
		// If Play Services is missing, the method returns here, so the views, the drawer helper
		// and siddurLibModule stay null.
		Fabric.with(this, new Crashlytics());
		RBLog.init(this, "shulcloudapp", 0, true);

		if (!checkPlayServices())
			return;

		applyThemeColors();
		setContentView(R.layout.activity_main);

		findViews();
		mOnClickListener = new MyOnClickListener();

		String scTitle = "Riverside Congregation";
		rbActivityHelperActionBarDrawer = new ActivityModuleActionBarDrawer(this, drawerLayout, R.drawable.drawer_shadow, scTitle){
			@Override
            protected boolean shouldDrawerShow(int gravity){
                return !drawerLocked;
            }
		};
        siddurLibModule = new ActivityModuleSiddurLib(this, savedInstanceState, null, true, false, false, 1, null, null);

		// Reads the bundle under the same "data" key that onSaveInstanceState writes.
		if(savedInstanceState != null && savedInstanceState.containsKey("data")){
			Bundle b = savedInstanceState.getBundle("data");
			if(b != null)
				data = RBBaseModel.fromBundle(RBGrabDataResponse.class, b);
		}

		// On a fresh start, or a restore without data, the main fragment is shown and the launch
		// intent is handled. A restore with data keeps the recreated fragments and does not handle
		// the intent again.
		if(savedInstanceState == null || data == null) {
			// Handle any intent needed.
			goToFragment(R.id.container_center, FragmentMain.class, null);
			if (getIntent() != null)
				handleIntent(getIntent());
		}
	}

	/**
	 * Known keywords open their screens, and both "website" and "seemore" open the drawer.
	 * Anything else is treated as a URL.
	 */
	public void onNavUrl(String url, boolean extUrl) {
		if (Util.safeEqual(url, "contact"))
			openContactUs();
		else if (Util.safeEqual(url, "donate"))
			openDonate();
		else if (Util.safeEqual(url, "website") || Util.safeEqual(url, "seemore"))
			openDrawer();
		else if (Util.safeEqual(url, "myaccount"))
			openMyAccount();
		else if (Util.safeEqual(url, "share"))
			shareApp();
		else if (Util.safeEqual(url, "zmanim"))
			openZmanim();
		else if (Util.safeEqual(url, "calendar"))
			openCalendar();
		else if (Util.safeEqual(url, "sponsor"))
			openSponsor();
		else if (Util.safeEqual(url, "otherapps"))
			openOtherApps();
		else {
			// Only this one address, and only while offline, falls back to the bundled PDF.
			if(!Util.isConnected(this) && "http://www.congregation.example/siddur.html".equals(url)) {
				openSiddurPdf();
				return;
			}

			if(url != null) {
				// For a logged-in user with an ext_url template, the URL replaces "URLREPLACE" in
				// it, and the result is passed to AppUtil.replaceAllButFirstOccurance with "?" and
				// "&". The URL then opens outside the app; non-external URLs open in the in-app
				// web view.
				if (extUrl) {
					if (isLoggedIn() && data.ext_url != null)
						url = AppUtil.replaceAllButFirstOccurance(data.ext_url.replace("URLREPLACE", url), "?", "&");

					RBIntentHelper.launchURL(getAsContext(), url);
				} else {
					FragmentWebView frag = FragmentWebView.newInstance(url);
					showCenterFragment(frag);
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		if(intent != null)
			handleIntent(intent);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    // Consumes the tap so that nothing in the menu runs while loading.
	    if(loadingOverlay.isShown())
            return true;

	    return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without data nothing is saved, so onCreate falls back to a fresh start after recreation.
		if(data != null)
			outState.putBundle("data", data.packToBundle());
	}

	@Override
	protected void onStart() {
		super.onStart();
        int finePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarsePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Asks only when neither permission is granted and it has never asked before. The flag is
        // set right after the request whatever the answer, so a denial is never asked again.
        if(finePermissionCheck != PackageManager.PERMISSION_GRANTED && coarsePermissionCheck != PackageManager.PERMISSION_GRANTED && !PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("PREF_KEY_ASKED_FOR_LOCATION", false)) {
            String[] permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };

            ActivityCompat.requestPermissions(
                    this,
                    permissions,
                    AppConstants.PERM_REQUEST_LOCATION);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("PREF_KEY_ASKED_FOR_LOCATION", true).apply();
        }
	}

	public void setDrawerLocked(boolean locked){ this.drawerLocked = locked; }

	public void setLoading(boolean loading) {
		if(loading)
			showLoading();
		else
			hideLoading();
	}

    /**
     * Background and foreground loading both use the same full-screen overlay.
     */
    @Override
    public void setLoadingBackground(boolean loading) {
        setLoading(loading);
    }

    @Override
    public void setLoadingForeground(boolean loading) {
        setLoading(loading);
    }

	public void showLoading(){
		loadingOverlay.setVisibility(View.VISIBLE);
	}

	/**
	 * A "uuid" extra sends a tracking call, with the URL or null, without waiting for the result.
	 * A URL with the app's own scheme is rewritten to http and shown in the web view; any other
	 * URL goes to launchURL. Returns true when a URL was handled.
	 */
	private boolean handleIntent(Intent intent){
        String url = null;
        if(intent.getData() != null)
            url = intent.getData().toString();

        String uuid = null;
        if(intent.getExtras() != null)
            uuid = intent.getStringExtra("uuid");

        if(uuid != null) {
            AppWebService.sendPushTrackBackWithUuid(this, uuid, url).executeAsync(null);
        }

        if(url != null) {

            if(url.startsWith("lorlazo://")) {
                RBFragmentTransitionOptions options = new RBFragmentTransitionOptions();
                goToFragment(R.id.container_center, FragmentWebView.newInstance(url.replace("lorlazo://", "http://")),options);
            } else
                RBIntentHelper.launchURL(MainActivity.this, url);

            return true;
        }

        return false;
	}

	public class MyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			onClickId(view.getId());
		}

		/**
		 * Kept separate from onClick so that code holding only an id can trigger the same actions;
		 * unknown ids do nothing.
		 */
		public void onClickId(int id){
			switch (id){
				case R.id.tvShareAlt:
					shareApp();
					break;

				case R.id.tvSponsor:
					openSponsor();
					break;

				case R.id.ivPoweredByLorlaZo:
					RBIntentHelper.launchURL(MainActivity.this, "https://www.platform.example/");
					break;
			}
		}

	}

}
