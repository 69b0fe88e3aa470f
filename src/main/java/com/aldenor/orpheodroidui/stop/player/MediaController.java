/*
 * A playback bar with a play/pause button, an optional description button and a seek bar with
 * current and total time, driving whatever MediaPlayerControl setMediaPlayer supplies. show()
 * attaches the bar to the bottom of the ViewGroup given to setAnchorView, starts a self-repeating
 * SHOW_PROGRESS message that refreshes the seek bar and labels about once a second while playing,
 * and schedules a FADE_OUT message that calls hide(). The seek listener turns the 0..1000 bar
 * position into milliseconds and seeks while the user drags, with mDragging pausing the refresh
 * loop. Theme colors from ThemeManager tint the timeline background, thumb and progress layer.
 * setAnchorView must come before show() can display anything, and doPauseResume, key handling and
 * the seek listener use mPlayer directly, so setMediaPlayer must come before them.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidui.R;

import java.util.Formatter;
import java.util.Locale;

/**
 * A view containing controls for a MediaPlayer. Contains a
 * "Play/Pause" button, a description button and a progress
 * slider. It takes care of synchronizing the controls with the state
 * of the MediaPlayer.
 */
@SuppressLint("HandlerLeak")
public class MediaController extends FrameLayout {
    
    private MediaPlayerControl  mPlayer;
	private boolean             mShowing;
	private boolean             mDragging;
	private boolean             mIsHidding;

	/**
	 * Default auto-hide delay in milliseconds: 500000 ms is 8 minutes 20 seconds of inactivity.
	 */
	private final int sDefaultTimeout = 500000;
	private Context	mContext;
	private View mAnchor;

	private ImageView mPlayButton;
	private ImageView mDescriptionButton;
	private TextView mCurrentTime;;
	private TextView mEndTime;
	private SeekBar mProgress;
	private StringBuilder mFormatBuilder;
	private Formatter mFormatter;

	/**
	 * Message codes for mHandler: FADE_OUT triggers hide(), SHOW_PROGRESS refreshes the bar and
	 * reschedules itself.
	 */
	private final int FADE_OUT = 1;
	private final int SHOW_PROGRESS = 2;

	private RelativeLayout mRoot;

	/**
	 * Builds and binds all child controls at once, so they exist before a player or anchor is set.
	 */
	public MediaController(Context context) {
		super(context);
		mContext = context;
		makeControllerView();
		mIsHidding = false;
	}



	/**
	 * Refreshes the play/pause icon and the description button's visibility for the new player.
	 */
	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
		updateStates();
	}

	/**
	 * Errors from either update, such as updateDescription running with no player yet, are printed
	 * and swallowed so callers like show() keep going.
	 */
	public void updateStates() {
		try {
			updatePausePlay();
			updateDescription();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the view that holds the widgets that control playback.
	 * Derived classes can override this to create their own.
	 * @return The controller view.
	 */
	protected View makeControllerView() {

		LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so its layout comes from the addView call below.
		mRoot = (RelativeLayout) inflate.inflate(R.layout.mediacontroller, null);


		LinearLayout timelineLayout = (LinearLayout)mRoot.findViewById(R.id.mediacontroller_timelineLayout);
		// The background color is applied only when the theme defines it; otherwise the layout's
		// own background stays.
		if (ThemeManager.getInstance().getProperty("theme_player_mediacontroller_bg_color")!=null){
			final int color = ThemeManager.getInstance().getProperty("theme_player_mediacontroller_bg_color");
			timelineLayout.setBackgroundColor(color);
		}
		
		initControllerView(mRoot);
		addView(mRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return mRoot;
	}

	/**
	 * Binds the controls again against mRoot, which re-registers the listeners and creates a fresh
	 * formatter.
	 */
	@Override
	public void onFinishInflate() {
		if (mRoot != null) {
			initControllerView(mRoot);
		}
		super.onFinishInflate();
	}

	
	
	private void initControllerView(View v) {
		mPlayButton = (ImageView) v.findViewById(R.id.mediacontroller_playButton);
		if (mPlayButton != null) {
			mPlayButton.requestFocus();
			mPlayButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					doPauseResume();
					// After toggling, restarts the auto-hide timer so the bar stays up after the
					// tap.
					show(sDefaultTimeout);
				}
			});
		}

		mDescriptionButton = (ImageView) v.findViewById(R.id.mediacontroller_descriptionButton);

		mProgress = (SeekBar) v.findViewById(R.id.mediacontroller_timelineSeekBar);
		
		if (mProgress != null) {
			mProgress.setOnSeekBarChangeListener(mSeekListener);
			// The bar works in thousandths of the track: with max 1000, progress 250 means a
			// quarter of the duration.
			mProgress.setMax(1000);
			mProgress.setProgress(0);
	    
			
			int playerColor = Color.GRAY;
			if (ThemeManager.getInstance().getProperty("theme_player_mediacontroller_color")!=null){
				playerColor = ThemeManager.getInstance().getProperty("theme_player_mediacontroller_color");
			}
			
			Drawable thumb = mProgress.getThumb();
			// mutate() gives this thumb its own drawable state so recoloring it does not change
			// other views sharing the resource; the cast needs the thumb's current drawable to be
			// a GradientDrawable.
			Drawable mutatedThumb = thumb.mutate();
			GradientDrawable gradientDrawable = (GradientDrawable) mutatedThumb.getCurrent();
			gradientDrawable.setColor(playerColor);
			
			// Custom Progressbar
			setProgressBarColor(mProgress, playerColor);

		}
		mEndTime = (TextView) v.findViewById(R.id.mediacontroller_lengthTextView);
		mCurrentTime = (TextView) v.findViewById(R.id.mediacontroller_currentTimeTextView);
		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
	}

	/**
	 * Needs a LayerDrawable progress drawable holding a ClipDrawable layer with id progressshape;
	 * SRC_IN tints only that layer's pixels, keeping their alpha.
	 */
	protected void setProgressBarColor(ProgressBar progressBar, int newColor) {
		LayerDrawable layerDrawable = (LayerDrawable) progressBar.getProgressDrawable();
		ClipDrawable clipDrawable = (ClipDrawable) layerDrawable.findDrawableByLayerId(R.id.progressshape);
		clipDrawable.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
	}


	public void setAnchorView(View view) {
		mAnchor = view;
	}

	/**
	 * Show the controller on screen. It will go away
	 * automatically after the default timeout of inactivity.
	 */
	@SuppressWarnings("deprecation")
	public void show() {
		show(sDefaultTimeout);
	}

	/**
	 * Show the controller on screen. It will go away
	 * automatically after 'timeout' milliseconds of inactivity.
	 * @param timeout The timeout in milliseconds. Use 0 to show
	 * the controller until hide() is called.
	 */
	public void show(int timeout) {
		// Attaches only once; when already showing, the call just refreshes states, the progress
		// loop and the timer. mAnchor must be a ViewGroup for the cast below.
		if (!mShowing && mAnchor != null) {
			
			 setProgress();
	            if (mPlayButton != null) {
	                mPlayButton.requestFocus();
	            }
	            
			RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
					);
			tlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			((ViewGroup) mAnchor).addView(this, tlp);
			mShowing = true;
		}

		updateStates();
		// Starts the progress loop right away rather than waiting a second.
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
		Message msg = mHandler.obtainMessage(FADE_OUT);
		// With timeout 0 the message is never sent and any FADE_OUT already pending is left in
		// place.
		if (timeout != 0) {
			mHandler.removeMessages(FADE_OUT);
			mHandler.sendMessageDelayed(msg, timeout);
		}
	}

	public boolean isShowing() {
		return mShowing && !mIsHidding;
	}

	/**
	 * Remove the controller from the screen.
	 */
	public void hide() {
		if (mAnchor==null){
			return;
		}
		// When the player_always_show_mediacontroller flag is true, hide does nothing, so
		// FADE_OUT, back and menu all leave the bar attached.
		if (!getResources().getBoolean(R.bool.player_always_show_mediacontroller)){
			mHandler.removeMessages(FADE_OUT);
			if (!mShowing || mIsHidding) {
				return;
			}
			// Stops the refresh loop before detaching so it does not keep updating a removed view.
			mHandler.removeMessages(SHOW_PROGRESS);
			ViewGroup v = (ViewGroup)getParent();
			v.removeView(this);
			mShowing = false;
			mIsHidding = false;
		}
	}

	/**
	 * Truncates to whole seconds: 3725000 ms gives 1:02:05 and 65000 ms gives 01:05. The builder
	 * is cleared first because the formatter appends to it, so without that each result would
	 * carry all earlier ones.
	 */
	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours   = totalSeconds / 3600;

		mFormatBuilder.setLength(0);

		if (hours > 0) {
			return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return mFormatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	/**
	 * Returns the playback position in ms: 0 with no player or while dragging, so the bar does not
	 * fight the user's finger, and -1 if getCurrentPosition throws.
	 */
	public int setProgress() {
		int position = -1;
		if (mPlayer == null || mDragging) {
			position = 0;
			return position;
		}
		try {
			position = mPlayer.getCurrentPosition();
			int duration = mPlayer.getDuration();

			if (mProgress != null) {
				if (duration > 0) {
					// use long to avoid overflow
					long pos = 1000L * position / duration;
					mProgress.setProgress( (int) pos);
				}
				int percent = mPlayer.getBufferPercentage();
				// Scales the 0..100 buffer percentage to the 0..1000 bar.
				mProgress.setSecondaryProgress(percent * 10);
			}
			if (mEndTime != null) {
				mEndTime.setText(stringForTime(duration));
			}
			if (mCurrentTime != null) {
				mCurrentTime.setText(stringForTime(position));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return position;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch on the bar and restarts the auto-hide timer.
		show(sDefaultTimeout);
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		show(sDefaultTimeout);
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		int keyCode = event.getKeyCode();
		// Play/pause keys toggle only on their first ACTION_DOWN; repeats and the up event of
		// those keys fall through to the final else branch.
		final boolean uniqueDown = event.getRepeatCount() == 0
				&& event.getAction() == KeyEvent.ACTION_DOWN;
		if (uniqueDown && (keyCode ==  KeyEvent.KEYCODE_HEADSETHOOK
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
				|| keyCode == KeyEvent.KEYCODE_SPACE)) {
			doPauseResume();
			show(sDefaultTimeout);
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
				updatePausePlay();
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN 
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Volume keys pass straight on without restarting the timer.
			handled = super.dispatchKeyEvent(event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK 
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			// Back and menu hide the bar and report the event as handled without passing it on.
			hide();
		} else {
			show(sDefaultTimeout);
			handled = super.dispatchKeyEvent(event);
		}

		return handled;
	}

	private void updatePausePlay() {
		if (mRoot != null) {
			ImageView button = (ImageView) mRoot.findViewById(R.id.mediacontroller_playButton);
			if (button != null) {
				button.setVisibility(android.view.View.VISIBLE);
				if (mPlayer != null && mPlayer.isPlaying()) {
					button.setImageResource(R.drawable.mediacontroller_pause_selector);
				} else {
					button.setImageResource(R.drawable.mediacontroller_play_selector);
				}
			}
		}
	}

	private void updateDescription() {
		if (mRoot != null) {
			ImageView button = (ImageView) mRoot.findViewById(R.id.mediacontroller_descriptionButton);
			if (button != null) {
				if (mPlayer.hasDescription()) {
					button.setVisibility(android.view.View.VISIBLE);
				} else {
					button.setVisibility(android.view.View.GONE);
				}
			}
		}
	}

	/**
	 * Toggles on isPlaying(), then swaps the button icon to match the new state.
	 */
	public void doPauseResume() {
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		} else {
			mPlayer.start();
		}
		updatePausePlay();
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (mPlayButton != null) {
			mPlayButton.setEnabled(enabled);
		}
		if (mProgress != null) {
			mProgress.setEnabled(enabled);
		}
		super.setEnabled(enabled);
	}

	public void setDescriptionListener(View.OnClickListener listener) {
		if (mDescriptionButton != null) {
			mDescriptionButton.setOnClickListener(listener);
		}
	}

	public void setDescriptionResource(int descriptionResource) {
		if (mDescriptionButton != null) {
			mDescriptionButton.setImageResource(descriptionResource);
		}
	}

	/**
	 * On SHOW_PROGRESS the next refresh lands on the next whole second of playback: at position
	 * 12345 the delay is 1000 - 345 = 655 ms. The loop stops while dragging, hidden, without a
	 * player or when paused.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int pos;
			switch (msg.what) {
			case FADE_OUT:
				hide();
				break;
			case SHOW_PROGRESS:
				pos = setProgress();
				if (!mDragging && mShowing && mPlayer != null && mPlayer.isPlaying()) {
					msg = obtainMessage(SHOW_PROGRESS);
					sendMessageDelayed(msg, 1000 - (pos % 1000));
				}
				break;
			}
		}
	};

	/**
	 * duration is shared between the callbacks and reread on each change, since it is read as a
	 * long to keep the multiplication below from overflowing.
	 */
	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		long duration;
		public void onStartTrackingTouch(SeekBar bar) {
			// A one-hour timeout keeps the bar from fading out mid-drag.
			show(3600000);

			duration = mPlayer.getDuration();
		}

		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			if (!fromuser) {
				// We're not interested in programmatically generated changes to 
				// the progress bar's position.
				return;
			}

			mDragging = true;
			duration = mPlayer.getDuration();
			// For example, duration 120000 and progress 250 give 120000*250/1000 = 30000 ms; the
			// player seeks on every change, not only on release.
			long newposition = (duration * progress) / 1000L;
			mPlayer.seekTo( (int) newposition);
			if (mCurrentTime != null) {
				mCurrentTime.setText(stringForTime( (int) newposition));
			}
		}

		// Clearing mDragging and calling show() restarts the SHOW_PROGRESS loop that stopped
		// during the drag, resyncs the bar to the real position and restores the default timeout.
		public void onStopTrackingTouch(SeekBar bar) {
			mDragging = false;
			setProgress();
			updatePausePlay();
			show(sDefaultTimeout);
		}
	};

	/**
	 * Positions and durations are in milliseconds and getBufferPercentage returns 0..100, as the
	 * formatting and scaling above use them.
	 */
	public interface MediaPlayerControl {
		void    start();
		void    pause();
		int     getDuration();
		int     getCurrentPosition();
		void    seekTo(int pos);
		boolean isPlaying();
		int     getBufferPercentage();
		boolean hasDescription();
	}
}
