/*
 * Builds the on-map view for each custom marker from a small layout holding an image and a title.
 * Inflated views keep their child views as tags, so a recycled view is refilled without looking
 * its children up again. Each call writes this marker's image, title and pressed state onto the
 * view it returns.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.mapbox;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.aldenor.orpheodroidui.R;

// Need to extend MapboxMap.MarkerViewAdapter to provide a custom view Marker
public class MarkerAutoAdapter extends MapboxMap.MarkerViewAdapter<MarkerAuto> {

    private LayoutInflater inflater;
    private MapboxMap mapboxMap;

    public MarkerAutoAdapter(@NonNull Context context, @NonNull MapboxMap mapboxMap) {
        super(context);

        this.inflater = LayoutInflater.from(context);
        this.mapboxMap = mapboxMap;
    }

    @Nullable
    @Override
    public View getView(@NonNull MarkerAuto marker, @Nullable View convertView, @NonNull ViewGroup parent) {

        ImageView imageView;

        TextView titleTextView;

        // Inflate view if the convertView is null
        if (convertView == null) {
            // attachToRoot is false because the map, not this adapter, adds the returned view to
            // the parent.
            convertView = inflater.inflate(R.layout.stop_mapbox_marker, parent, false);

            imageView = (ImageView) convertView.findViewById(R.id.imageView);
            titleTextView = (TextView) convertView.findViewById(R.id.textView);

            // Each child is stored under its own id as the tag key, so the else branch can read it
            // back from a recycled view.
            convertView.setTag(R.id.imageView, imageView);
            convertView.setTag(R.id.textView, titleTextView);

        } else {

            // This cast holds only while the layout's root element is a RelativeLayout.
            RelativeLayout layoutItem = (RelativeLayout) convertView;

            imageView = (ImageView) layoutItem.getTag(R.id.imageView);
            titleTextView = (TextView) layoutItem.getTag(R.id.textView);
        }
        // A recycled view gets this marker's image, title and pressed state, or none of them.
        if(marker.getResource() > 0) {
            imageView.setImageResource(marker.getResource());
        } else {
            imageView.setImageDrawable(null);
        }

        // A new listener replaces the previous one on every call. Returning false leaves the touch
        // unconsumed, so other handlers still receive it after the toast shows.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Toast.makeText(inflater.getContext(),"coucou", Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        // Customizing the title
        titleTextView.setText(marker.getTitle());

        // The view is pressed only after setBackgroundSelected was called on this marker, and
        // unpressed otherwise.
        convertView.setPressed(marker.isBackgroundSelected());

        return convertView;
    }


}
