/*
 * Holds process-wide state for the app: the chosen language, a forced locale, the user's location,
 * speaker and power-plug flags, and the current points of interest, plus two static fields shared
 * across the process. At startup, onCreate copies the application id and server URI from the
 * default-locale translations into file persistence and records whether the device is on power. It
 * then sets up speaker routing and, on neo builds, the screen-off timeout. updateLocaleLanguage
 * stores a locale that onConfigurationChanged reapplies after each configuration change, so a
 * language choice survives changes such as rotation.
 */
package com.aldenor.orpheodroidui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.extended.Language;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.ar.PointOfInterest;
import com.aldenor.orpheodroidutils.Connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class OrpheoApplication extends MultiDexApplication {


	public static HashMap<String,Stop> mStopsIntroductionAlreadyPlayed = new HashMap<>();
	public static int lastKeycodePlayed = -1;
	/**
	 * Enum used to identify the tracker that needs to be used for tracking.
	 */
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	public MenuActivity menuActivity;
	
	private Language language;
        
    public void setLanguage(Language language){
        this.language = language;
    }
    
    public Language getLanguage(){
        return this.language;
    }

	/**
	 * A configuration change would otherwise bring back the device locale. The incoming
	 * configuration is cloned rather than edited in place, and nothing is overridden while locale
	 * is still null.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Configuration configClone = new Configuration(newConfig);
        if (locale!=null) {
            configClone.locale = locale;
            Locale.setDefault(locale);
            getBaseContext().getResources().updateConfiguration(configClone,getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Stays null until updateLocaleLanguage is asked for a language that differs from the current
     * one. onConfigurationChanged and getLocale both depend on that.
     */
    private Locale locale = null;

    /**
     * User location
     */
    private Location userLocation = null;

    /**
     * speaker
     */
    private boolean speakerEnable = true;

    /**
     * is plugged to usb power
     */
    private boolean isPluggedToPower;


	/**
	 * Initialize the application
	 */
	@Override public void onCreate() {

		super.onCreate();

        /*------------------- RECUP ID APPLICATION IN CONFIG FILE -----------------------------*/

        String applicationIDConfig = TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("application_id");
        // A null or empty id from the config leaves any previously saved id untouched. The server
        // URI below follows the same rule.
        if (applicationIDConfig !=null && applicationIDConfig.length()>0){

            DataFilesPersistence dataPersistence = new DataFilesPersistence(this);
            dataPersistence.saveApplicationID(applicationIDConfig);
        }

        /*-------------------------RECUP SERVER_URI IN CONFIG FILE------------------------------*/

	        String serverURI = TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("server_uri");
	        if (serverURI!=null && serverURI.length()>0){


                DataFilesPersistence dataPersistence = new DataFilesPersistence(this);
				dataPersistence.saveServerURI(serverURI);
	        }

         /* save plugged power in app*/
         isPluggedToPower =  Connection.isPluggedPower(this);


		/* initialize speaker power in app*/
		if(getResources().getBoolean(R.bool.neo) && getResources().getBoolean(R.bool.neo_force_use_speaker_at_start)){
			// Forced speaker mode: the audio mode is set to in-call with speakerphone on, so sound
			// goes to the loudspeaker regardless of any headset.
			speakerEnable = true;
			AudioManager audiomanager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			audiomanager.setMode(AudioManager.MODE_IN_CALL);
			audiomanager.setSpeakerphoneOn(true);
		}else{
			AudioManager audiomanager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			// Otherwise the speaker is on only when no wired headset is plugged in at launch. For
			// example, a headset present at startup gives false.
			speakerEnable = !audiomanager.isWiredHeadsetOn();
		}

		/* configure screen lock timeout */
		if(getResources().getBoolean(R.bool.neo)){
			// The timeout is written only when the configured value is exactly one of the listed
			// values: 15 s, 30 s, 1, 2, 5, 10 or 30 minutes, or -1. Any other configured value
			// leaves the system setting unchanged.
			if(getResources().getInteger(R.integer.neo_screen_lock_timeout) == 15000){
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,15000);
			}

			if(getResources().getInteger(R.integer.neo_screen_lock_timeout) == 30000){
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,30000);
			}

			if(getResources().getInteger(R.integer.neo_screen_lock_timeout) == 60000){
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,60000);
			}

			if(getResources().getInteger(R.integer.neo_screen_lock_timeout) == 120000){
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,120000);
			}

			if(getResources().getInteger(R.integer.neo_screen_lock_timeout) == 300000){
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,300000);
			}

			if(getResources().getInteger(R.integer.neo_screen_lock_timeout) == 600000){
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,600000);
			}

			if(getResources().getInteger(R.integer.neo_screen_lock_timeout) == 1800000){
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,1800000);
			}

			if(getResources().getInteger(R.integer.neo_screen_lock_timeout) == -1){
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,-1);
			}
		}
    }


	/**
	 * Overwrites the value that onCreate read from Connection.isPluggedPower.
	 */
	public void setPluggedPower(boolean pluggedPower){

		this.isPluggedToPower = pluggedPower;

	}


	/**
	 * Update app's locale to the given language
	 * @param lastLanguage
	 */
	public void updateLocaleLanguage(String lastLanguage){
        Log.e("DEBUG","updateLocaleLanguage "+lastLanguage);
		Configuration config = getBaseContext().getResources().getConfiguration();
		// Does nothing for an empty string or for the language already active. For example, with
		// the config on "en" and lastLanguage "fr", a French locale is built and applied.
		if(!"".equals(lastLanguage) && !config.locale.getLanguage().equals(lastLanguage))
		{
			// Locale.Builder exists from Lollipop on and rejects ill-formed language codes with an
			// exception. The constructor used on older versions accepts any string.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
				locale = new Locale.Builder().setLanguage(lastLanguage).build();
			}else{
				locale = new Locale(lastLanguage);
			}
			// Both the JVM default locale and the resource configuration are updated, so
			// formatting and resource lookup follow the same language.
			Locale.setDefault(locale);
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
	}

	/**
	 *	Update location
	 */
	public void setLocation(Location loc){
		userLocation = loc;
	}
	

	/* ----------------------------------- GETTER --------------------------------------- */


	/**
	 * Get user location 
	 * @return userLocation Location
	 */
	public Location getLocation(){
		return userLocation;
	}
	
	/**
	 * Get user locale 
	 * @return user locale
	 */
	public Locale getLocale(){
		return locale;
	}

	/*
	 * 	MISC
	 */

	/**
	 * Display a message
	 * @param context
	 * @param title
	 * @param message
	 */
	public static void displayMessage(final Context context, String title, String message){
		// The dialog's only button is an OK whose handler is empty, so tapping it just dismisses
		// the dialog.
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}



	/** POIS **/
	private ArrayList<PointOfInterest> poisOfInterest = new ArrayList<>();

	/**
	 * Set list of point of interests availables
	 * @param pois
	 */
	public void setPois(ArrayList<PointOfInterest> pois){
		// Keeps the caller's list object itself, and getPois hands back that same object. Changes
		// made through either reference are therefore seen by every holder.
		poisOfInterest = pois;
	}

	/** @return getter for pois list */
	public ArrayList<PointOfInterest> getPois(){
		return poisOfInterest;
	}

}
