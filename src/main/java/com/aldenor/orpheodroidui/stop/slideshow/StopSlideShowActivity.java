package com.aldenor.orpheodroidui.stop.slideshow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Content;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidutils.photoview.PhotoViewAttacher;
import com.aldenor.orpheodroidutils.viewflow.CircleFlowIndicator;
import com.aldenor.orpheodroidutils.viewflow.ViewFlow;

import java.util.ArrayList;
import java.util.List;

public class StopSlideShowActivity extends StopActivity {
	
	private Tour mTour;
	private Stop mStop;
	private OrpheoActionBar actionBar;
	private ViewFlow mViewFlow;
	private RelativeLayout mLayout;
	private IDataPersistence dataPersistence;
	/**
	 * Shared by the tour callback, which fills it, and by the adapter and switch listener, which
	 * read it by page position.
	 */
	private List<Image> mImages = new ArrayList<Image>();
	private CircleFlowIndicator mIndic;
	private String mDescription = null;
	private ImageView mBackground;
	private TextView mTextView;
	/**
	 * Defaults to true and can be set from a stop property. The properties are read before any
	 * image is added, so playSlideShow sees the final value.
	 */
	private boolean displayBubbles = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only in builds with both neo flags on: when the window loses focus, the
        // ACTION_CLOSE_SYSTEM_DIALOGS broadcast dismisses any system dialog that opened over the
        // activity.
        if(getResources().getBoolean(R.bool.neo) && getResources().getBoolean(R.bool.neo_disable_power_button)){
            if (!hasFocus) {
                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
            }
        }
    }

	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {
		
	}
	
	@Override
	public void finishActivity(){
		finish();
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
		actionBar.setTitle(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("app_name_title_bar"));
	    actionBar.hideHome();
	    
	    setContentView(R.layout.stop_slideshow);
	    
	    Intent intent = this.getIntent();
		// The intent must carry extras with both ids. stopId is final because the anonymous tour
		// handler below reads it.
		String tourId = intent.getExtras().getString("tour");
		final String stopId = intent.getExtras().getString("stop");
	
	    mLayout = (RelativeLayout) findViewById(R.id.stop_slideshow_root_layout);
	    mBackground = (ImageView)findViewById(R.id.stop_slideshow_background_imageview);
	    mViewFlow = (ViewFlow)findViewById(R.id.stop_slideshow_viewflow);	
	    mIndic = (CircleFlowIndicator)findViewById(R.id.stop_slideshow_indicator);	
	    mTextView = (TextView)findViewById(R.id.stop_slideshow_textview);
	    // Lets a long caption scroll inside the TextView instead of being cut off.
	    mTextView.setMovementMethod(new ScrollingMovementMethod());
	    
	    mViewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
			@Override
			public void onSwitched(View view, int position) {
				try{
					String text = "";
					if(mImages.get(position).title != null){
						text = text + "<b>" + mImages.get(position).title + "</b>";
					}
					
					if(mImages.get(position).legend != null){
						
						if(mImages.get(position).title != null){
							text = text + "<br />";
						}
						
						text = text + mImages.get(position).legend;
					}
					
					if(mImages.get(position).copyright != null){	
						if(mImages.get(position).title != null || mImages.get(position).legend != null){
							text = text + "<br />";
						}
						
						text = text + "<i>" +  mImages.get(position).copyright + "</i>";
					}
					
					if(!text.equals("")){
						
						if(mTextView.getVisibility() != View.VISIBLE){
							mTextView.setVisibility(View.VISIBLE);
						}	
						mTextView.setText(Html.fromHtml(text));
					}else{
						mTextView.setVisibility(View.GONE);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
				((PhotoViewAttacher)view.getTag()).zoomTo(1, 0, 0);
			}
		});

	    dataPersistence = new DataFilesPersistence(this);
	    
	    
	    // The theme background is requested first. A stop asset with usage background_image may
	    // request a second one, and whichever load completes later sets the final bitmap.
	    if(ThemeManager.getInstance().getAssetUri("theme_player_slideshow_bg_image") != null){
	    	dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_player_slideshow_bg_image"), new PersistenceHandler(){
    			@Override
    			public void onSuccessLoadSource(SourceDB source) {
    				if(source != null){
    					Bitmap bmp = com.aldenor.orpheodroidutils.Image.createBitmapFromAssetPaht(StopSlideShowActivity.this, source.getFilePath());
		    			if(bmp != null){
		    				mBackground.setImageBitmap(bmp);
		    			}else{
		    				Log.e("DEBUG", "bmp is null");
		    			}
    				}
    			}
	    	});
	    }
	    
	    dataPersistence.getTourById(tourId, new PersistenceHandler(){
    		
    		@Override
	    	public void onSuccessLoadTour(Tour tour){
    			
    			mTour = tour;
    			for(Stop stop : tour.getStopList()){
    				if(stop.getId().equals(stopId)){
    					
    					mStop = stop;
    					actionBar.setTitle(mStop.getTitle());
    					
    					List<Asset> assetImages = new ArrayList<Asset>();
    					
    					if((mStop.getPropertySet() != null) && (mStop.getPropertySet().getList() != null)){
	    					for(Property property : mStop.getPropertySet().getList()){
	    						// Names are matched case-insensitively by substring, and a later
	    						// matching property overwrites an earlier one.
	    						if(property.getName().toLowerCase().contains("description")){
	    							mDescription = property.getProperty();
	    						}
	    						
	    						if(property.getName().toLowerCase().contains("gallery_display_bubbles")){
	    							// parseBoolean gives true only for "true", ignoring case. Any
	    							// other value, or null, turns the bubbles off.
	    							displayBubbles = Boolean.parseBoolean(property.getProperty());
	    						}
	    					}
    					}
    					
    					if(mStop.getAssetRefList() != null){
    						for(AssetRef ref : mStop.getAssetRefList()){
    							
    							// For each asset reference, every tour asset is scanned, so images
    							// are kept in reference order. A repeated image reference adds the
    							// same asset again.
    							for(Asset asset : mTour.getAssetList()){
    								
    								if(ref.getUsage().equals("image") && asset.getId().equals(ref.getId())){
    									Log.e("DEBUG", "assetImages ass " + ref.getId());
    									assetImages.add(asset);
    								}
    								
    								if(ref.getId().equals(asset.getId()) && ref.getUsage().equals("background_image")){
    									// Only the first source of the background asset is used.
    									if(asset.getSourceList() != null && asset.getSourceList().get(0) != null){
    										dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler(){
    								    			@Override
    								    			public void onSuccessLoadSource(SourceDB source){
    								    				if(source != null){
    								    					Log.e("DEBUG", "asset.getFilePath() " + source.getFilePath());
    								    					Bitmap bmp = com.aldenor.orpheodroidutils.Image.createBitmapFromAssetPaht(StopSlideShowActivity.this, source.getFilePath());
    									    				if(bmp != null){
    									    					mBackground.setImageBitmap(bmp);
    									    				}else{
    									    					Log.e("DEBUG", "bmp is null");
    									    				}
    								    					}
    								    				}
    								    		});
    									}
    								}
    							}
    						}
    					}
    						
    						
    					
	    				for(Asset asset : assetImages){
		    				Image image = new Image();
	    					if(asset.getSourceList() != null){
	    						// If several sources have part "image", the last one wins. If none
	    						// does, uri stays null.
	    						for(Source source : asset.getSourceList()){
	    							if(source.getPart().equals("image")){
	    								image.uri = source.getUri();
	    							}
	    						}
	    					}
	    					
	    					if(asset.getContentList() != null){
	    						for(Content content : asset.getContentList()){
	    							
	    						}
	    					}
	    					
	    					if((asset.getPropertySet() != null) && (asset.getPropertySet().getList() != null)){
		    					for(Property property : asset.getPropertySet().getList()){
		    						// Unlike the stop properties, these names are matched
		    						// case-sensitively, still by substring.
		    						if(property.getName().contains("image_title")){
		    							image.title = property.getProperty();
		    						}
		    						if(property.getName().contains("image_legend")){
		    							image.legend = property.getProperty();
		    						}
		    						if(property.getName().contains("image_copyright")){
		    							image.copyright = property.getProperty();
		    						}
		    					}
	    					}
	    					Log.e("DEBUG", "add image " + image.uri);
	    					mImages.add(image);
	    					// Runs once per added image, so the adapter is rebuilt and reset to
	    					// position 0 each time. The last call covers the full list. With no
	    					// images, it is never called and the flow keeps no adapter.
	    					playSlideShow();
	    				}
		    				
    				}
    				
    			}
    			
    		} 
    	});
	    
	}
	
	/**
	 * Example: with 3 images and bubbles on, the indicator is shown and attached to the flow. With
	 * 1 image, or with bubbles off, it is made INVISIBLE, so its layout space is kept.
	 */
	private void playSlideShow(){
		mViewFlow.setAdapter(new ImageAdapter(), 0); // adapter, position to start from
		Log.e("DEBUG", "mImages.size() " + mImages.size());
		if(mImages.size() > 1 && displayBubbles){
			if(displayBubbles){
				mIndic.setVisibility(View.VISIBLE);
				mViewFlow.setFlowIndicator(mIndic);
			}
		}else{
			mIndic.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	@Override
    protected void onStart() {
        super.onStart();
    }

	@Override
    protected void onStop() {
        super.onStop();
    }

	@Override
    protected void onPause() {
    	super.onPause();
    }
	
	@Override
    protected void onResume() {
        super.onResume();
    }
	
	/**
	 * Plain holder for one gallery entry. A null field means that part is absent and is left out
	 * of the caption.
	 */
	private class Image {
		public String uri, title, legend, copyright;
	}

	/**
	 * Serves pages straight from mImages. The position is used both as the item and as its id.
	 */
	public class ImageAdapter extends BaseAdapter {
        
		private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	LinearLayout layoutItem;
		    ImageView img;
		    
		    // A new page caches its ImageView under a keyed tag so a recycled page skips
		    // findViewById. The unkeyed tag is kept free for the attacher.
		    if (convertView == null) {
		    	layoutItem = (LinearLayout) mInflater.inflate(R.layout.stop_all_image_item, parent, false);
		        img = (ImageView) layoutItem.findViewById(R.id.stop_all_image_item_imageview);
		        layoutItem.setTag(R.id.stop_all_image_item_imageview, img);
		    } else {
		    	layoutItem = (LinearLayout) convertView;
		    	img = (ImageView) layoutItem.getTag(R.id.stop_all_image_item_imageview);
		    }
		    
		    final Image image = mImages.get(position);
			Log.e("DEBUG", "image.uri " + image.uri);
			final ImageView imageView = img;
			// Loads the bitmap asynchronously. The callback writes into the ImageView captured
			// when this page was bound and does nothing if the source is not found.
			dataPersistence.getSourceByUri(image.uri, new PersistenceHandler(){
    			@Override
    			public void onSuccessLoadSource(SourceDB source){
    				if(source == null){
    					Log.e("DEBUG", "nik sa maire");
    					return;
    				}
    				Bitmap bmp = com.aldenor.orpheodroidutils.Image.createBitmapFromAssetPaht(StopSlideShowActivity.this, source.getFilePath());
    				if(bmp != null){
    					Log.e("DEBUG", "set image bitmap");
    					imageView.setImageBitmap(bmp);
    				}else{
    					Log.e("DEBUG", "bmp is null");
    				}
    			}
    		});
			// A fresh attacher is created on every bind, including for recycled pages, and handles
			// pinch and double-tap zoom on the image.
			final PhotoViewAttacher attacher = new PhotoViewAttacher(img);
			attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			    @Override
			    public void onPhotoTap(View view, float x, float y) {
			    	Log.e("", "onPhotoTap");
			    }
			});
			// Forwards every touch to the attacher and always returns true, so the image view
			// consumes all touch events itself.
			attacher.getImageView().setOnTouchListener(new View.OnTouchListener() {
			     @Override
			     public boolean onTouch(View v, MotionEvent event) {
			          attacher.onTouch(v, event);
			          return true;
			     }
			});
			// onSwitched reads this tag to reset the zoom when the page comes into view.
			layoutItem.setTag(attacher);
			return layoutItem;
        }

    }

	
}
