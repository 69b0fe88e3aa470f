/*
 * Lists the application's tours for the current language as pages in a pager, horizontal in
 * landscape and vertical otherwise. onCreate builds the action bar and theme colour and picks the
 * pager view by orientation. loadFragments then fills the shared fragments list from the stored
 * application through a persistence callback, and the adapter and pager are set up from that list,
 * with the fragment count deciding paging and offscreen limit. onSaveInstanceState removes the
 * pages and onResume adds them back. Leaving through home, back or destroy stops the
 * DataDownloadTourML download tasks.
 */
package com.aldenor.orpheodroidui.tours;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aldenor.orpheodroidcontroller.download.tourml.DataDownloadTourML;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Image;

import java.util.ArrayList;
import java.util.List;

public class ToursActivity extends ActionBarActivity {

	private IDataPersistence dataPersistence;

	private DataDownloadTourML dataDownload;

	private ToursPagerAdapter mPagerAdapter;

	private HorizontalToursViewPager mHorizontalPager;

	private VerticalToursViewPager mVerticalPager;

	private RelativeLayout mLayout;

	private List<Fragment> fragments = new ArrayList<Fragment>();

	private TourRef firstTourRef;

	private ImageView background;

	private boolean isTourAlreadyDownloaded = false;

	/**
	 * Read once in onCreate; it decides which pager is looked up, and the other pager field stays
	 * null.
	 */
	private int orientation;

	private Context mContext;

	/**
	 * Set when onSaveInstanceState removes the tour pages, and cleared by onResume once they are
	 * instantiated again.
	 */
	private boolean fragmentsRemoved = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Log.e("DEBUG", "onCreate");

		mContext = this;

		OrpheoActionBar actionBar = new OrpheoActionBar(this, this,
				getSupportActionBar());
		actionBar.setTitle(TranslationManager.getInstance(
				getApplicationContext()).getTranslationForDefaultLocale(
				"title_tours"));
		actionBar.hideBack();
		// Home stops pending downloads, closes this screen and opens BootActivity.
		actionBar.setOnClickHomeListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearAllDownloadTasks();
				finish();
				Intent intent = new Intent(ToursActivity.this,
						BootActivity.class);
				startActivity(intent);
			}
		});

		// Get the persistence instance
		dataPersistence = new DataFilesPersistence(ToursActivity.this);

		dataDownload = new DataDownloadTourML();

		setContentView(R.layout.tours);

		orientation = getResources().getConfiguration().orientation;

		background = (ImageView) findViewById(R.id.tours_background);

		// A theme colour clears any bitmap and paints a solid background; a theme_tour_bg_image
		// loaded in loadFragments can still set a bitmap afterwards.
		Integer colorBG = ThemeManager.getInstance().getProperty(
				"theme_tour_bg_color");
		if (colorBG != null) {
			background.setImageBitmap(null);
			background.setBackgroundColor(colorBG);
		}

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mHorizontalPager = (HorizontalToursViewPager) findViewById(R.id.tours_pager_horizontal);
		} else {
			mVerticalPager = (VerticalToursViewPager) findViewById(R.id.tours_pager_vertical);
		}

		// loadFragments gives fragments a new list before its request, so the list the callback
		// adds to is the same one the adapter receives here.
		loadFragments();
		mPagerAdapter = new ToursPagerAdapter(getSupportFragmentManager(),
				fragments);

		if (mHorizontalPager != null) {
			mHorizontalPager.setAdapter(mPagerAdapter);
			// Paging is on only with three or more pages: two tours leave it off, three turn it
			// on. The offscreen limit equals the page count, so every page is kept alive.
			mHorizontalPager.setPagingEnabled((fragments.size() < 3) ? false
					: true);
			mHorizontalPager.setOffscreenPageLimit(fragments.size());
			// The 0.8f page width is set only for the horizontal pager.
			mPagerAdapter.setPageWidth(0.8f);
		}

		if (mVerticalPager != null) {
			mVerticalPager.setAdapter(mPagerAdapter);
			mVerticalPager.setPagingEnabled((fragments.size() < 3) ? false
					: true);
			mVerticalPager.setOffscreenPageLimit(fragments.size());
		}


	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("DEBUG", "onResume ToursActivity");
		// The pages removed in onSaveInstanceState are added back when the screen returns
		// without being recreated.
		if (fragmentsRemoved) {
			fragmentsRemoved = false;
			// Only the pager found for the current orientation is non-null, so that one receives
			// the restored pages.
			ViewPager pager = (mHorizontalPager != null) ? mHorizontalPager : mVerticalPager;
			// Each instantiateItem runs between startUpdate and finishUpdate, following the
			// PagerAdapter update sequence.
			mPagerAdapter.startUpdate(pager);
			for (int i = 0; i < fragments.size(); i++) {
				mPagerAdapter.instantiateItem(pager, i);
			}
			mPagerAdapter.finishUpdate(pager);
		}
	}

	/**
	 * A failure while stopping downloads is printed and swallowed, so finish and destroy still
	 * complete.
	 */
	private void clearAllDownloadTasks() {
		if (dataDownload != null) {
			try {
				dataDownload.stopDownloadAssetsTasks();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void loadFragments() {

		fragments = new ArrayList<Fragment>();

		// obtain the main application
		dataPersistence.getApplicationById(
				dataPersistence.getApplicationId(), new PersistenceHandler() {

					@Override
					public void onSuccessLoadApplication(Application application) {

						Log.e("DEBUG", "onSuccessLoadApplication "+application.getLastModified());

						// load the image of the background if it exists

						if (ThemeManager.getInstance().getAssetUri(
								"theme_tour_bg_image") != null) {
							dataPersistence.getSourceByUri(ThemeManager
									.getInstance()
									.getAssetUri("theme_tour_bg_image"),
									new PersistenceHandler() {

										@Override
										public void onSuccessLoadSource(
												SourceDB source) {
											if (source != null) {
												Bitmap bmp = Image.createBitmapFromAssetPaht(ToursActivity.this, source.getFilePath());
												if(bmp != null){
													background.setImageBitmap(bmp);
												}else{
													Log.e("DEBUG", "bmp is null");
												}
											}
										}

									});
						}

						// Only tour refs whose language equals the application's current language
						// become pages. Each page gets the ref's id, title, image, description and
						// path as arguments.
						for (TourRef tourRef : application.getTourRefList()) {

							if (tourRef
									.getLang()
									.equals(((OrpheoApplication) getApplicationContext())
											.getLanguage().getLang())) {

								Log.e("DEBUG", "add tour download item "+tourRef.getId());
								ToursItemFragment tourItemFragment = new ToursItemFragment();

								Bundle bundle = new Bundle();
								bundle.putString("TOUR_REF_ID", tourRef.getId());
								bundle.putString("TOUR_REF_TITLE",tourRef.getTitle());
								bundle.putString("TOUR_REF_IMAGE", tourRef.getImage());
								bundle.putString("TOUR_REF_DESCRIPTION", tourRef.getDescription() );
								bundle.putString("TOUR_REF_PATH", tourRef.getPath());
								Log.e("DEBUG", "setArguments");

								tourItemFragment.setArguments(bundle);

								fragments.add(tourItemFragment);
							}
						}

					}

				});

	}

	/**
	 * Downloads are stopped here and again in onDestroy, so they are cleared however the screen
	 * ends.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		clearAllDownloadTasks();
	}

	public void onDestroy() {
		super.onDestroy();
		clearAllDownloadTasks();
	}

	protected void onSaveInstanceState(Bundle outState) {

		// The tour fragments are removed before the state is saved, so the fragment manager will
		// not restore them. They are built again from the stored application, or added back in
		// onResume. These commits must come before super.onSaveInstanceState, which runs them
		// before it saves the fragments; they allow state loss because onStop (called first from
		// API 28) already marks the state as saved.
		if (fragments != null) {
			for (Fragment f : fragments) {
				getSupportFragmentManager().beginTransaction().remove(f)
						.commitAllowingStateLoss();
			}
			fragmentsRemoved = true;
		}
		super.onSaveInstanceState(outState);
	}
	

	/**
	 * As on the stop screen, losing focus with both neo resources true broadcasts
	 * ACTION_CLOSE_SYSTEM_DIALOGS to close the system dialog that took it.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Disable the power button if it's specified in the params
		if (getResources().getBoolean(R.bool.neo)) {
			if (getResources().getBoolean(R.bool.neo_disable_power_button)) {
				if (!hasFocus) {
					Intent closeDialog = new Intent(
							Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
					sendBroadcast(closeDialog);
				}
			}
		}
	}
	
	

}
