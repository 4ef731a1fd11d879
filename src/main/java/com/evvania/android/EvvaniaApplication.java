package com.evvania.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;

import com.evvania.android.activity.BaseActivity;
import com.evvania.android.activity.LoginActivity;
import com.evvania.android.config.Config;
import com.evvania.android.gcm.GCMHelper;
import com.evvania.android.helper.LocationHelper;
import com.evvania.android.helper.PrefsHelper;
import com.evvania.android.helper.ScopesHelper;
import com.evvania.android.helper.UpdateHelper;
import com.evvania.android.http.BVolley;
import com.evvania.android.sync.ContactProviderHelper;
import com.evvania.android.sync.ContactSyncAdapter;
import com.evvania.android.sync.SyncHelper;
import com.crashlytics.android.Crashlytics;
import com.facebook.Settings;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class EvvaniaApplication extends Application {
	
	/**
	 * Assigned in onCreate; the static getters below throw NullPointerException if called before
	 * then.
	 */
	private static EvvaniaApplication instance;
	
	public static void callServicesDone() {
		// The local synced flag is set before the server is notified through BVolley.
		getPrefsHelper().setContactsSynced(true);
		BVolley.i().sendServicesDone();
	}

	private BroadcastReceiver broadcastReceiverCrashlytics = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateCrashlyticsData();
		}};

	private BroadcastReceiver broadcastReceiverContactSyncFinished = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}};

	private static final String LOG_TAG = EvvaniaApplication.class.getCanonicalName();
	
	// google analytics tracker.
	private static GoogleAnalytics mGaInstance;
	private static Tracker mGaTracker;
	
	private LocationHelper locationHelper;
	private PrefsHelper prefsHelper;
	private Config config;
	
	// id univoco del dispositivo (Settings.Secure.ANDROID_ID)
	private String deviceId;
	
	private ScopesHelper scopesHelper;
	
	private BroadcastReceiver broadcastReceiverAccessToken = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only once a token and the login (the sync account's user) are stored, then
			// unregisters, so startup work runs once from this path.
			if (getPrefsHelper().getAccessToken() != null && getPrefsHelper().getLogin() != null) {
    			onGotAccessToken();
    			unregisterReceiver(broadcastReceiverAccessToken);
    		}
		}};

	/**
	 * Returns the application's instance.
	 * 
	 * @return instance of Application
	 */
	public static EvvaniaApplication getInstance() {
		return instance;
	}
	
	/**
	 * Returns the shared preference helper instance.
	 * 
	 * @return preference helper
	 */
	public static PrefsHelper getPrefsHelper() {
		return EvvaniaApplication.getInstance().prefsHelper;
	}
	
	public static Config getConfig() {
		return EvvaniaApplication.getInstance().config;
	}
	
	/**
	 * Wipes prefs and local contacts, closes open activities, then opens login in a new task;
	 * NEW_TASK is required when starting from a non-activity context.
	 */
	public static void clearUserAndLogout(Context appContext) {
		getPrefsHelper().setKeyIsCarddavEnabled(false);
		getPrefsHelper().clear();
		new ContactProviderHelper(appContext).clear();
		
		clearActivities(appContext);
		
		Intent intent = new Intent(appContext, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(intent);
	}

	public static void clearActivities(Context appContext) {
		// Only open activities registered for this action are closed.
		Intent intent = new Intent(BaseActivity.ACTION_CLEAR_ACTIVITIES);
    	appContext.sendBroadcast(intent);
	}
	
	/**
	 * return the google analytics tracker to log user activity.
	 * @return the google analytics tracker
	 */
	public static Tracker getAnalytics() {
		return mGaTracker;
	}
	
	private void initVolley() {
		// inizializza la libreria delle richieste http.
		BVolley.initialize(this);
	}
	
	/**
	 * Inizializza l'helper utilizzato per accedere alle informazioni sulle locazioni
	 * abilitate sul dispositivo.
	 */
	private void initLocationHelper() {
		LocationHelper.initialize(this);
	}
	
	private void initScopesHelper() {
		ScopesHelper.initialize();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker(getString(
		        R.string.ga_trackingId));
		
		// Must be set before initializeInstance, whose steps reach prefs through getInstance().
		instance = this;
		
		Settings.setPlatformCompatibilityEnabled(true);
		
		// inizializza le variabili globali principali.
		initializeInstance();
	}
	
	/**
	 * Prepara le variabili globali condivise.
	 */
	private void initializeInstance() {
		// inizializza l'helper per le preferenze.
		prefsHelper = new PrefsHelper(getApplicationContext());
		config = new Config(this);
		// inizializza l'helper di volley.
		initVolley();
		// inizializza l'helper per le localizzazioni
		initLocationHelper();
		// inizializza l'helper per gli scopes.
		initScopesHelper();
		// attiva il logging degli errori remoti.
		setupCrashlytics();
		// carica l'id del device.
		deviceId = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		// Read only after the initialize calls above have created these singletons.
		locationHelper = LocationHelper.getInstance();
		scopesHelper = ScopesHelper.getInstance();
		locationHelper.start();
		
		// With a stored token, startup work runs now; otherwise it waits for the ACCESS_TOKEN_SET
		// broadcast sent after login (and for LOGIN_UPDATE when the login is chosen later).
		if (getPrefsHelper().getAccessToken() != null) {
    		onGotAccessToken();
    	} else {
    		// fai partire le cose quando ottieni il token di accesso (dopo il login)
			IntentFilter tokenOrLogin = new IntentFilter(PrefsHelper.ACTION_ACCESS_TOKEN_SET);
			tokenOrLogin.addAction(PrefsHelper.ACTION_LOGIN_UPDATE);
			registerReceiver(broadcastReceiverAccessToken, tokenOrLogin);
		}

		registerReceiver(broadcastReceiverContactSyncFinished, new IntentFilter(PrefsHelper.ACTION_CONTACTS_SYNCED));
	}
	
	/**
	 * GCM registration, app update, sync account setup and sync scheduling all need an access
	 * token.
	 */
	private void onGotAccessToken() {
		new GCMHelper().registerGCM(this);
		if (UpdateHelper.updateNeeded(this)) {
			UpdateHelper.updateApp(this);
		}
		checkOrCreateSyncAccount();
		scheduleSync();
	}
	
	private void setupCrashlytics() {
		Crashlytics.start(this);
		updateCrashlyticsData();
    	
    	// Refreshes the Crashlytics user on every LOGIN_UPDATE, since the login can change after
    	// startup.
    	registerReceiver(broadcastReceiverCrashlytics, new IntentFilter(PrefsHelper.ACTION_LOGIN_UPDATE));
	}
	
	private void updateCrashlyticsData() {
		String mail = getPrefsHelper().getLogin();
    	if (mail != null)
    		Crashlytics.setUserName(mail);
    	
		ApplicationInfo appinfo = getApplicationInfo();
		// Taken from the installed package's flags, not from BuildConfig.
		boolean debug = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		Crashlytics.setBool("DEBUG", debug);
	}
	
	/**
	 * Schedules a broadcast every 24 hours carrying the CardDAV enabled flag,
	 * used to keep contacts in sync.
	 */
	public void scheduleSync() {
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	    
		boolean isCarddav = getPrefsHelper().isCarddavEnabled();
	    Intent intent = new Intent(PrefsHelper.ACTION_CARDDAV_ENABLED);
	    intent.putExtra(ContactSyncAdapter.EXTRA_IS_CARDDAV_ENABLED, isCarddav);
	    // The CardDAV flag is captured now; a later change needs another scheduleSync call to
	    // reach the alarm.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    // Cancel matches on action, not extras, so repeated calls replace the alarm instead of
	    // stacking them.
	    am.cancel(pendingIntent);
	    
	    // ELAPSED_REALTIME does not wake the device; the first broadcast comes one day from now,
	    // then about daily.
	    am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
	            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY,  
	            pendingIntent); 
	}

	public ScopesHelper getScopesHelper() {
		return scopesHelper;
	}
	
	public static String getAndroidDeviceId() {
		return EvvaniaApplication.getInstance().deviceId;
	}
	
	private void checkOrCreateSyncAccount() {
		// With no sync account one is created; otherwise account sync follows the CardDAV
		// preference.
		Account account = SyncHelper.findSyncAccount(this);
		
		if (account != null) {
			SyncHelper.toggleAndroidAccountSync(getPrefsHelper().isCarddavEnabled());
			// carddav non ancora pronto ma utente gia' accolto: ricontrolla le credenziali.
			if (getPrefsHelper().isCarddavReady() == false && getPrefsHelper().isReadyWelcomed() == true) {
				String email = getPrefsHelper().getLogin(); 
				SyncHelper.checkCredentials(this, email);
			}
		} else {
			// create a new account.
			SyncHelper.createAccountAndLogin(this, AccountManager.get(getApplicationContext()));
		}
	}
}
