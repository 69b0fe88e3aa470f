/*
 * Supplies a ListView with one row per stop of a tour, building each row from the stop's title,
 * its TourML properties and its image assets. getView first scans the stop's properties for the
 * keycode, the description, a per-stop background color and a keycode display flag. It then reuses
 * or inflates a row whose child views are cached as tags keyed by their view ids. Thumbnails are
 * fetched through the injected persistence object and applied in a callback, so a row may show its
 * image only after getView returns. The background is chosen in this order: the per-stop color,
 * then the theme list item color, otherwise none.
 */
package com.aldenor.orpheodroidui.menu.fragments.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Color;
import com.aldenor.orpheodroidutils.Image;

import java.util.List;

public class ListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	 /**
	  * Source of thumbnail files; it is queried once for each matching asset on every getView
	  * call.
	  */
	 IDataPersistence dataPersistence;
	private Tour tour;
	
	/**
	 * When true, every row prefixes its title with the keycode; individual stops can still opt in
	 * through poi_display_keycode.
	 */
	private boolean displayKeycode = false;
	private List<Stop> stops;
	/**
	 * Default row color supplied by the caller; may be null.
	 */
	private Integer bgColor;
	private Integer defaultTextColor;
	
	public ListAdapter(Context context, IDataPersistence dataPersistence, Tour tour, List<Stop> stops, boolean displayKeycode, Integer defaultBGColor, Integer defaultTextColor) {
		mInflater = LayoutInflater.from(context);
		this.dataPersistence = dataPersistence;
		this.tour = tour;
		this.stops = stops;
		this.displayKeycode = displayKeycode;
		this.bgColor = defaultBGColor;
		this.defaultTextColor = defaultTextColor;
		
	}

	/**
	 * Return the number of items container in the list
	 */
	@Override
	public int getCount() {
		return stops.size();
	}

	/**
	 * Return the object at the specified position in the list
	 */
	@Override
	public Stop getItem(int index) {
		return stops.get(index);
	}

	/**
	 * Not used
	 */
	@Override
	public long getItemId(int index) {
		return 0;
	}

	/**
	 * Method called for all drawings of the items on the list
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Stop stop = stops.get(position); 
		String keycode = null;
		String description = null;
		boolean displayKeycodePoi = false;
		// The stop's own bg_color overrides the default color for this item only
		Integer itemBgColor = bgColor;
		// Each property is handled in its own try block, so a property with a null name or an
		// unparsable value is skipped without affecting the others. A later property with the same
		// name overwrites an earlier one.
		if (stop.getPropertySet() != null && stop.getPropertySet().getList() != null) {
			for (Property property : stop.getPropertySet().getList()) {
				try {
						if (property.getName().equalsIgnoreCase("keycode")) {
							keycode = property.getProperty();
						}
						if (property.getName().equalsIgnoreCase("poi_description")) {
							description = property.getProperty();
						}
					
						if(property.getName().equalsIgnoreCase("bg_color"))
						{
							// The value must be a signed decimal that Integer.parseInt accepts,
							// such as "-12345"; a hex string like "#FF0000" throws, and the color
							// set so far is kept.
							itemBgColor = Integer.parseInt(property.getProperty());
						}
						
						if(property.getName().equalsIgnoreCase("text_color"))
						{
							property.getProperty();
						}

						if (property.getName().equalsIgnoreCase("poi_display_keycode")) {
							displayKeycodePoi = Boolean.parseBoolean(property.getProperty());
						}
				} catch (Exception ex) {
					//Just catch
				}
			}
		}
		// Row views are cached as tags keyed by their own ids, so a recycled convertView skips the
		// findViewById lookups.
		if (convertView == null) {
			LinearLayout layoutItem = (LinearLayout) mInflater.inflate(R.layout.stop_list_item, parent, false);
			LinearLayout layoutBackground = (LinearLayout) layoutItem.findViewById(R.id.list_item_layout);
			ImageView image = (ImageView) layoutItem.findViewById(R.id.list_item_image);
			TextView text = (TextView) layoutItem.findViewById(R.id.list_item_text);
			ImageView vignette = (ImageView) layoutItem.findViewById(R.id.list_item_vignette);
			TextView textDescription = (TextView) layoutItem.findViewById(R.id.list_item_webview);

			layoutItem.setTag(R.id.list_item_layout, layoutBackground);
			layoutItem.setTag(R.id.list_item_image, image);
			layoutItem.setTag(R.id.list_item_text, text);
			layoutItem.setTag(R.id.list_item_vignette, vignette);
			layoutItem.setTag(R.id.list_item_webview, textDescription);

			convertView = layoutItem;
		}

		ImageView image = (ImageView) convertView.getTag(R.id.list_item_image);
		TextView text = (TextView) convertView.getTag(R.id.list_item_text);
		ImageView vignette = (ImageView) convertView.getTag(R.id.list_item_vignette);
		TextView textDescription = (TextView) convertView.getTag(R.id.list_item_webview);



		// A keycode of "-1" is never shown. For keycode "12" and title "Hall", the row reads "12 -
		// Hall" when either the adapter flag or the stop's poi_display_keycode is true; otherwise
		// it shows only the title, and a null title appears as "null".
		if (displayKeycode && keycode != null && !keycode.equals("-1")) {
			text.setText(keycode + " - " + stop.getTitle());
		} else if (displayKeycodePoi && keycode != null && !keycode.equals("-1")) {
			text.setText(keycode + " - " + stop.getTitle());
		} else {
			text.setText(""+ stop.getTitle());
		}



		// Only stops whose view equals stop_group, ignoring case, show the group image; on other
		// rows the image keeps its space but is hidden.
		if (!stop.getView().equalsIgnoreCase("stop_group")) {
			image.setVisibility(View.INVISIBLE);
		} else {
			image.setVisibility(View.VISIBLE);
		}
		//Valeur par défaut, elle peut être modifié si l'on a un asset image de vignette
		vignette.setVisibility(View.GONE);
		if (stop.getAssetRefList() != null) {
			for (AssetRef ref : stop.getAssetRefList()) {
				// Any asset ref with one of these three usages triggers a lookup, and the first
				// source of each matching tour asset is loaded. Each successful bitmap makes the
				// thumbnail visible, so when several assets match, the last one to load stays on
				// screen.
				if (ref.getUsage().equals("poi_thumbnail") || ref.getUsage().equals("group_image") || ref.getUsage().equals("list_item_image")) {
					for (Asset asset : tour.getAssetList()) {
						if (asset.getId().equals(ref.getId())) {
							final Source vignetteSource = asset.getSourceList().get(0);

							if(vignetteSource!=null && vignetteSource.getUri()!=null)
							{
								final ImageView view = vignette;
								dataPersistence.getSourceByUri(vignetteSource.getUri(), new PersistenceHandler() {
									@Override
									public void onSuccessLoadSource(SourceDB source) {
										
										// This runs later, inside the persistence callback, and
										// writes to the ImageView captured for this getView call.
										Bitmap bmp = Image.createBitmapFromAssetPaht(mInflater.getContext(), source.getFilePath());
										if (bmp != null){
											view.setVisibility(View.VISIBLE);
											view.setImageBitmap(bmp);
										} else {
											Log.e("DEBUG","bmp is null");
										}
									

									}
								});
							}


						}
					}
				}
			}
			
		}



		// The theme color is applied first, with the pressed, focused and selected states using
		// the color altered by a factor of 0.8; a per-stop color below replaces this drawable.
		if (ThemeManager.getInstance().getProperty("theme_listitem_bg_color") != null) {
			int color = ThemeManager.getInstance().getProperty("theme_listitem_bg_color");
			int colorPressed = Color.alterColor(color, 0.8f);

			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(colorPressed));
			stateListDrawable.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(colorPressed));
			stateListDrawable.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(colorPressed));
			stateListDrawable.addState(new int[] { /* default */ }, new ColorDrawable(color));

			convertView.setBackgroundDrawable(stateListDrawable);
		}
		if (itemBgColor != null) {
			int color = itemBgColor;
			int colorPressed = Color.alterColor(color, 0.8f);

			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(colorPressed));
			stateListDrawable.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(colorPressed));
			stateListDrawable.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(colorPressed));
			stateListDrawable.addState(new int[] { /* default */ }, new ColorDrawable(itemBgColor));

			convertView.setBackgroundDrawable(stateListDrawable);

		} else if (ThemeManager.getInstance().getProperty("theme_listitem_bg_color") == null) {
			// With no color at all, a recycled row drops the previous stop's background.
			convertView.setBackgroundDrawable(null);
		}
		// The description is shown only when a poi_description exists and the view name contains
		// "group" anywhere, which is a looser test than the exact stop_group match used for the
		// image.
		if(description != null && stop.getView().toLowerCase().contains("group"))
		{
			textDescription.setVisibility(View.VISIBLE);
			String HTML = "<!DOCTYPE html>"
					+ "<html>"
					+ "<head>"
					+ "<style type=\"text/css\">"
					+
					" "
					+ "body{"
					+ " color:"
					+ "white"
					+  ";"
					+ "margin:0px;"+
					"padding:0px;"+
					" } "
					+ "</style> "
					+ "<title>WEBVIEW</title>"
					+ "</head>"
					+ "<body>";
			HTML += description;
			HTML += "</body>";
			HTML += "</html>";

			// The description's HTML markup is rendered into a TextView through Html.fromHtml, on
			// a transparent background, with software layering on Honeycomb and later.
			textDescription.setText(Html.fromHtml(description));
			textDescription.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				textDescription.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			
		}else{


			// Hidden on every other row, so a recycled row does not keep the previous stop's
			// description.
			textDescription.setVisibility(View.GONE);

		}

		return convertView;
	}
}
