/*
 * Shows the languages listed in the stored application's metadata. When one is picked, it records
 * that language on the application, may save its position in shared preferences, and starts the
 * activity whose class name comes from a string resource. onCreate sets up the action bar, a
 * slide-in list animation and the click handling, then loads the application through file
 * persistence. The load callback sets a themed background, fills the languages field and may skip
 * the screen by choosing the only language or the saved one. The adapter reads that same field, so
 * it is attached only after the field is filled.
 */
package com.aldenor.orpheodroidui.languages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Language;
import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Color;
import com.aldenor.orpheodroidutils.Image;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class LanguagesActivity extends ActionBarActivity
{
	/**
	 * Intent extra key under which startNextActivity passes the chosen language code to the next
	 * activity.
	 */
	public static String EXTRA_LANGUAGE = "LANGUAGE";

	private ListView list;

	private ImageView background;

	private String TAG = "DEBUG";
	private IDataPersistence dataPersistence;

	/**
	 * Starts empty and is replaced by the metadata's list in the load callback; startNextActivity
	 * and the adapter both index into it, so every saved or clicked index refers to this list's
	 * order.
	 */
	private List<Language> languages = new ArrayList<Language>();

	/**
	 * Preferences file that holds "languages_index", written by startNextActivity and read in
	 * onCreate to reopen the last choice.
	 */
	private String mySharedPrefFile = "sharedPref.db";

	/**
	 * Blocks both auto-selection paths in the load callback, so the list is always shown.
	 */
	private boolean forceDisplayLanguages = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Only the presence of the extra matters, not its value.
		if (getIntent() != null && getIntent().hasExtra("languages_force_display"))
		{
			forceDisplayLanguages = true;
		}

		OrpheoActionBar abManager = new OrpheoActionBar(this, this, getSupportActionBar());
		abManager.setTitle(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("title_languages"));
		abManager.hideHome();

		// Back reopens BootActivity with the QR code screen requested and finishes this activity
		// so it does not stay underneath.
		abManager.setOnClickBackListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent resBoot = new Intent(LanguagesActivity.this, BootActivity.class);
				resBoot.putExtra("FORCE_SHOW_QRCODE", true);

				startActivity(resBoot);

				finish();
			}
		});

		String applicationIDConfig = TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("application_id");
		String serverURI = TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("server_uri");
		// Back is hidden only when both the application id and the server URI are set and
		// non-empty.
		if (applicationIDConfig != null && applicationIDConfig.length() > 0 && serverURI != null && serverURI.length() > 0)
		{
			abManager.hideBack();
		}

		this.setContentView(R.layout.languages);

		// initializing vars
		background = (ImageView) findViewById(R.id.languages_background);
		list = (ListView) findViewById(R.id.languages_list);

		// set animation
		AnimationSet set = new AnimationSet(true);

		// Each row slides in from one parent width to the right over 300 ms; the 0.5 delay below
		// starts each row 150 ms after the one before it.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f);
		animation.setDuration(300);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);

		list.setLayoutAnimation(controller);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				startNextActivity(position);
			}
		});

		// Set background

		dataPersistence = new DataFilesPersistence(this);

		// Everything that depends on the application runs in this callback, so the list stays
		// empty until the load succeeds and also when the application is null.
		dataPersistence.getApplicationById(dataPersistence.getApplicationId(), new PersistenceHandler()
		{
			@Override
			public void onSuccessLoadApplication(Application app)
			{
				if (app != null)
				{
					// The background is loaded only when the theme defines a language background
					// asset; otherwise the layout's own image stays.
					if (ThemeManager.getInstance().getAssetUri("theme_language_bg_image") != null)
					{
						dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_language_bg_image"), new PersistenceHandler()
						{
							@Override
							public void onSuccessLoadSource(SourceDB source)
							{
								if (source != null)
								{
									Bitmap bmp = Image.createBitmapFromAssetPaht(LanguagesActivity.this, source.getFilePath());
									if (bmp != null)
									{
										background.setImageBitmap(bmp);

									}
									else
										Log.e("DEBUG", "bmp is null");
								}
							}
						});
					}

					Log.e(TAG, "onSuccessLoadApplication " + app.getId());

					// recuperation des langues
					if (app.getApplicationMetadata() != null)
					{
						languages = app.getApplicationMetadata().getLanguageList();
					}
					else
					{
						Log.e(TAG, "No languages found");
					}

					// auto select if not forced and option is true
					if (!forceDisplayLanguages && languages != null && languages.size() == 1 && getResources().getBoolean(R.bool.languages_auto_select_if_only_one_language))
					{
						startNextActivity(0);
					}
					// Launch last chosen language if saved, unless the auto-select above already did
					else if (!forceDisplayLanguages && getResources().getBoolean(R.bool.languages_save_selection))
					{
						int languagesIndex = -1;
						SharedPreferences mPrefs = getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);

						languagesIndex = mPrefs.getInt("languages_index", -1);
						// A saved index is used only while it still fits the current list; saved
						// index 3 with three languages is ignored and the list is shown.
						if (languagesIndex != -1 && languages.size() > languagesIndex)
						{
							startNextActivity(languagesIndex);
						}
					}

					// Also runs after one of the branches above has already started the next
					// activity and called finish.
					list.setAdapter(new MyListAdapter(LanguagesActivity.this));
				}
				else
					Log.e(TAG, "ERROR, APPLICATION IS NULL");
			}

		});

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Disable power button
		if (getResources().getBoolean(R.bool.neo) && getResources().getBoolean(R.bool.neo_disable_power_button))
		{
			if (!hasFocus)
			{
				Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				sendBroadcast(closeDialog);
			}
		}
	}

	/**
	 * The index must be valid for languages. If the class named in the resource cannot be found,
	 * only the stack trace is printed: no activity starts, nothing is saved and this screen stays
	 * open.
	 */
	private void startNextActivity(int index)
	{
		Log.e(TAG, "langue = " + languages.get(index).getLang());
		try
		{
			Class<?> toursActivity;

			toursActivity = Class.forName(this.getResources().getString(R.string.intent_languages_next_activity));

			Intent intent = new Intent(this, toursActivity);
			intent.putExtra(LanguagesActivity.EXTRA_LANGUAGE, languages.get(index).getLang());

			((OrpheoApplication) getApplicationContext()).setLanguage(languages.get(index));
			((OrpheoApplication) getApplicationContext()).updateLocaleLanguage(languages.get(index).getLang());

			startActivity(intent);

			// The position, not the language code, is saved, so reopening relies on the metadata
			// keeping the same order.
			if (getResources().getBoolean(R.bool.languages_save_selection))
			{
				SharedPreferences mPrefs = getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = mPrefs.edit();

				prefsEditor.putInt("languages_index", index);
				// commit writes synchronously, so the value is stored before finish runs.
				prefsEditor.commit();
			}

			finish();
		}
		catch (ClassNotFoundException e)
		{

			e.printStackTrace();
		}
	}

	// ================================================
	// classe interne qui gère l'affichage de la liste
	// ================================================
	public class MyListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public MyListAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Count and items come straight from the activity's languages field, so the adapter always
		 * reflects the list the load callback stored.
		 */
		public int getCount()
		{
			return languages.size();
		}

		public Language getItem(int index)
		{
			return languages.get(index);
		}

		public long getItemId(int position)
		{
			// Every row reports id 0; the click listener uses only the position.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			LinearLayout layoutItem;
			ImageView image;
			TextView text;

			// Creation de l'objet layoutItem
			if (convertView == null)
			{
				// The child views are stored as tags keyed by their own ids, so a recycled row
				// reaches them without another findViewById.
				layoutItem = (LinearLayout) mInflater.inflate(R.layout.languages_item, parent, false);

				image = (ImageView) layoutItem.findViewById(R.id.languages_item_image);
				text = (TextView) layoutItem.findViewById(R.id.languages_item_text);

				layoutItem.setTag(R.id.languages_item_image, image);
				layoutItem.setTag(R.id.languages_item_text, text);
			}
			else
			{
				layoutItem = (LinearLayout) convertView;

				image = (ImageView) layoutItem.getTag(R.id.languages_item_image);
				text = (TextView) layoutItem.getTag(R.id.languages_item_text);
			}

			// definition des informations affichees
			text.setText(languages.get(position).getValue());

			String uriImageLanguage = languages.get(position).getUri();

			// A language with an image URI is loaded by Picasso; otherwise a drawable named
			// "flag_" plus the code is used, for example flag_fr for "fr", falling back to flag_en
			// when getIdentifier returns 0.
			if (uriImageLanguage != null)
			{
				Picasso.with(LanguagesActivity.this).load(languages.get(position).getUri()).into(image);
			}
			else
			{
				// A load still pending for this recycled row must not replace its flag.
				Picasso.with(LanguagesActivity.this).cancelRequest(image);
				String lang = languages.get(position).getLang();

				if (lang != null)
				{
					int id = getResources().getIdentifier("flag_" + lang, "drawable", getPackageName());

					if (id != 0)
					{
						image.setImageResource(id);
					}
					else
					{
						image.setImageResource(R.drawable.flag_en);
					}
				}
				else
				{
					// Like a new row, a language without a code shows no flag.
					image.setImageDrawable(null);
				}
			}

			// Pressed, focused and selected rows use the theme color passed through
			// Color.alterColor with 0.8. The empty state set comes last because StateListDrawable
			// picks the first entry that matches.
			if (ThemeManager.getInstance().getProperty("theme_languageitem_bg_color") != null)
			{
				int color = ThemeManager.getInstance().getProperty("theme_languageitem_bg_color");
				int colorPressed = Color.alterColor(color, 0.8f);

				StateListDrawable states = new StateListDrawable();
				states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(colorPressed));
				states.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(colorPressed));
				states.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(colorPressed));
				states.addState(new int[] {}, new ColorDrawable(color));

				layoutItem.setBackgroundDrawable(states);
			}

			// The flag is still loaded above; this only removes the image from the row layout.
			if (getResources().getBoolean(R.bool.languages_hide_flags))
			{
				image.setVisibility(View.GONE);
			}

			return layoutItem;
		}
	}

}
