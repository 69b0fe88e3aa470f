/*
 * Abstract base for fragments that show one stop of a tour. onCreate reads "TOUR_ID" and "STOP_ID"
 * from the arguments and loads the tour through file persistence. Its callback fills the tour, the
 * stop, the stop's assets and properties, and the keycode settings as protected fields for
 * subclasses, which supply refresh and clear. These fields are only set once that callback has
 * run. onAttach keeps the host activity for subclasses.
 */
package com.aldenor.orpheodroidui.menu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.ArrayList;
import java.util.List;

public abstract class MenuFragment extends Fragment
{
	/**
	 * Set through setPopUp and left for subclasses to read.
	 */
	protected boolean isPopUp = false;

	protected Context mContext;
	protected Activity mParentActivity;

	protected IDataPersistence dataPersistence;

	protected Tour mTour;
	protected Stop mStop;

	protected List<Property> mProperties;
	protected List<Asset> mAssets;

	/**
	 * Becomes true when the stop has a "poi_display_keycode" property, whatever its value.
	 */
	protected boolean displayKeycodeBeforeTitle = false;

	/**
	 * Taken from a "keycode" or "poi_keycode" property; when several are present the last one in
	 * the list wins.
	 */
	protected String keycode = null;


	public abstract void refresh();
	public abstract void clear();

	public void setPopUp(boolean popUp)
	{
		isPopUp = popUp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mContext = getContext();

		// Any exception, such as a fragment created without arguments, is only printed, leaving
		// the data fields null.
		try
		{
			final String tourId = getArguments().getString("TOUR_ID");
			final String stopId = getArguments().getString("STOP_ID");

			dataPersistence = new DataFilesPersistence(mContext);

			dataPersistence.getTourById(tourId, new PersistenceHandler()
			{
				@Override
				public void onSuccessLoadTour(final Tour tour)
				{
					mTour = tour;
					mStop = getStopById(mTour, stopId);

					mProperties = new ArrayList<Property>();
					mAssets = new ArrayList<Asset>();

					if (mStop != null && mTour != null && mTour.getAssetList() != null && mStop.getAssetRefList() != null)
					{
						// Assets are kept in tour order and matched by id ignoring case; an asset
						// the stop references twice is added twice.
						for (Asset asset : mTour.getAssetList())
						{
							for (AssetRef assetRef : mStop.getAssetRefList())
							{
								if (asset.getId().equalsIgnoreCase(assetRef.getId()))
								{
									mAssets.add(asset);
								}
							}
						}

						if (mStop.getPropertySet() != null)
						{
							// Replaces the empty list with the property set's own list.
							mProperties = mStop.getPropertySet().getList();

							for (Property p : mProperties)
							{
								if (p.getName().equalsIgnoreCase("poi_display_keycode"))
								{
									displayKeycodeBeforeTitle = true;
								}

								if (p.getName().equalsIgnoreCase("keycode") || p.getName().equalsIgnoreCase("poi_keycode"))
								{
									keycode = p.getProperty();
								}
							}
						}
					}

				}
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		Log.e("DEBUG", "onCreateView MenuFragment");

		// The base class has no view of its own; subclasses are expected to supply one.
		return null;
	}

	/**
	 * Returns the first stop whose id matches exactly, or null when the tour, its stop list or a
	 * match is missing.
	 */
	private Stop getStopById(Tour tour, String id)
	{
		if (tour != null && tour.getStopList() != null)
		{
			for (Stop stop : tour.getStopList())
			{
				if (stop.getId().equals(id))
				{
					return stop;
				}
			}
		}
		return null;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Log.e("DEBUG", "onAttach MenuFragment");
		mParentActivity = activity;

	}
}
