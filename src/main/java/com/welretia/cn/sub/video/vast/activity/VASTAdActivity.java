/*
 * Plays the list of VAST video ads passed in the launching intent full screen, one after another,
 * and sends tracking URLs to TrackingPinger for impressions, pause, resume, complete, errors and
 * clicks. onCreate builds the layout and starts the first video. onPrepared fires impressions,
 * restarts the progress timer and loads the companion and icon web views. onCompletion calls
 * switchPlay, which moves to the next model or, after the last one, holds a late frame behind a
 * close control. All per-ad state is read through currentIndex, which indexes vastModels and the
 * parallel lists built in onCreate; touches reach handleClick through onTouch.
 */
package com.welretia.cn.sub.video.vast.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.VideoView;

import com.welretia.cn.sub.video.AdviewWebView;
import com.welretia.cn.sub.video.util.AdHtmlView;
import com.welretia.cn.sub.video.util.AdLogger;
import com.welretia.cn.sub.video.util.TrackingPinger;
import com.welretia.cn.sub.video.vast.AdPlaybackHolder;
import com.welretia.cn.sub.video.vast.model.TRACKING_EVENTS_TYPE;
import com.welretia.cn.sub.video.vast.model.VASTCompanionAd;
import com.welretia.cn.sub.video.vast.model.VASTIcon;
import com.welretia.cn.sub.video.vast.model.VASTModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

/**
 * One instance is the media listener for the VideoView and the touch listener for the video,
 * companion and icon views, so every callback shares the fields below.
 */
public class VASTAdActivity extends Activity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnTouchListener {

	/**
	 * Created in onCreate, or again in onRestart if it is null.
	 */
	VideoView videoView;
	/**
	 * Playback position in milliseconds, saved in onPause and handleClick. onPrepared seeks back
	 * to it, and showSkipButton counts played seconds from it.
	 */
	private int currentPosition;
	private ProgressBar progressBar;

	/**
	 * Companion size in pixels after it is scaled by the video's fit factor in showCompanion.
	 */
	private int companionWidth;
	private int companionHeight;

	private int iconWidth;
	private int iconHeight;

	AdHtmlView companionView;
	AdHtmlView iconView;
	RelativeLayout rootLayout;

	/**
	 * Display density, used to size the skip control in dp.
	 */
	private float density;
	private int screenWidth;
	private int screenHeight;

	/**
	 * Runs ProgressTimerTask every 250 ms. startQuartileTimer cancels the old timer before making
	 * a new one, so at most one is kept here.
	 */
	private Timer quartileTimer;

	/**
	 * One entry per model, at the same index as vastModels: a HashMap from tracking event type to
	 * its list of URLs, read by processEvent.
	 */
	private ArrayList trackingEvents = new ArrayList();
	private ArrayList companionAdsList = new ArrayList();
	private ArrayList videoClicks = new ArrayList();
	/**
	 * Stays null until onCreate reads the "vastModels" intent extra.
	 */
	private ArrayList vastModels = null;

	/**
	 * Shared by the root layout and the video view. onCreate adds CENTER_IN_PARENT to it.
	 */
	private RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

	/**
	 * Index of the ad now playing. Only switchPlay advances it.
	 */
	private int currentIndex = 0;

	/**
	 * switchPlay resets this to 0 for each new ad.
	 */
	int quartileIndex = 0;

	// whether the impressions of the current video have been fired
	private boolean impressionsSent = false;
	/**
	 * Set by onError, and then switchPlay does not send "complete" for the ad that failed.
	 */
	private boolean errorOccurred = false;
	/**
	 * Once true, startQuartileTimer will not start a timer again for the current ad.
	 */
	private boolean completeSent = false;
	/**
	 * Video touches are ignored while this is false. showLoading and switchPlay clear it;
	 * onPrepared and the end-of-list hold set it.
	 */
	private boolean playbackReady = false;
	/**
	 * Set by switchPlay(true) on the last ad. onPrepared then starts the video and pauses it at
	 * once.
	 */
	private boolean pausedAtEnd = false;

	boolean skipEnabled = false;
	boolean skipAllowed = true;

	/**
	 * Set once the last ad is held at its end. The next switchPlay then closes the activity, and
	 * showSkipButton and onPrepared keep the close state.
	 */
	private boolean videoFinished = false;

	int retries = 0;

	/** Milliseconds the progress timer has seen position 0 since playback last moved. */
	int startWaitMs = 0;

	/** Whether the skip control skips; it ignores clicks until the skip offset is reached. */
	static void setSkipEnabled(VASTAdActivity activity, boolean enabled) {
		activity.skipEnabled = enabled;
	}

	/** Shows or hides the skip control, view 10001. */
	static void setSkipVisible(VASTAdActivity activity, boolean visible) {
		// Expects showSkipButton to have added view 10001 already, since findViewById returns null
		// otherwise.
		activity.rootLayout.findViewById(10001).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Builds a JSON object whose down and up points are both (x, y), as strings. Each coordinate
	 * is -1 if it is beyond the screen size, else raw pixels, or per-mille of the screen when
	 * isRatio is set. For example, x=540 on a 1080-pixel width gives 1000*540/1080 = 500. Returns
	 * an empty string if a put fails.
	 */
	private String coordinatesJson(int x, int y, boolean isRatio) {
		JSONObject json = new JSONObject();
		int[] screenSize = AdLogger.getScreenSize(this, true);
		int screenW = screenSize[0];
		int screenH = screenSize[1];
		try {
			// Integer division truncates: x=333 on a width of 1080 gives 308, not 308.3.
			json.put("down_x",
					(x > screenW ? -1 : (isRatio ? 1000 * x / screenW : x))
							+ "");
			json.put("down_y",
					(y > screenH ? -1 : (isRatio ? 1000 * y / screenH : y))
							+ "");
			json.put("up_x",
					(x > screenW ? -1 : (isRatio ? 1000 * x / screenW : x))
							+ "");
			json.put("up_y",
					(y > screenH ? -1 : (isRatio ? 1000 * y / screenH : y))
							+ "");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return json.toString();
	}

	/**
	 * 替换宏
	 * @param list  0:"{CLICKAREA}", 1:"{RELATIVE_COORD}", 2:"{ABSOLUTE_COORD}",3:"{LATITUDE}", 4:"{LONGITUDE}", 5:"{UUID}"
	 */
	private static String replaceMacros(String track, String ...list) {
		// Substitutes only when exactly six values are given; otherwise the URL is returned
		// unchanged. A value of "-999" replaces the macro with itself, so the placeholder stays.
		// Location entries may be null and then also keep their placeholder. Entries 0, 1, 2 and 5
		// are dereferenced, so they must not be null.
		track=list.length==6? track.replace("{CLICKAREA}", list[0].equals("-999")?"{CLICKAREA}":list[0])
				.replace("{RELATIVE_COORD}",list[1].equals("-999")?"{RELATIVE_COORD}":list[1])
				.replace("{ABSOLUTE_COORD}", list[2].equals("-999")?"{ABSOLUTE_COORD}":list[2])
				.replace("{LATITUDE}", list[3]==null||list[3].equals("-999")?"{LATITUDE}":list[3])
				.replace("{LONGITUDE}", list[4]==null||list[4].equals("-999")?"{LONGITUDE}":list[4])
				.replace("{UUID}", list[5].equals("-999")?"{UUID}":list[5])
				:track;
		return track;
	}

	/**
	 * Looks up the event in the current ad's map. An event the ad has no trackers for gives null,
	 * which fireUrls ignores.
	 */
	void processEvent(TRACKING_EVENTS_TYPE eventName) {
		AdLogger.logInfo("entered Processing Event: " + eventName);
		fireTrackings((List) ((HashMap) trackingEvents.get(currentIndex)).get(eventName));
	}

	/**
	 * Pauses playback and saves the position so a later prepare can seek back, and asks the holder
	 * to pause. It fills the macros with click area "0", the absolute and per-mille touch
	 * coordinates, the device id and location, fires the click trackers, then opens AdviewWebView
	 * with the click URL under "adview_url".
	 */
	void handleClick(String clickAddress, List trackings, int rawX, int rawY) {
		AdLogger.logInfo("entered infoClicked:");

		if (videoView.isPlaying()) {
			videoView.pause();
			currentPosition = videoView.getCurrentPosition();
		}

		AdLogger.logInfo("entered processClickThroughEvent:");
		if (AdPlaybackHolder.current != null) {
			AdPlaybackHolder.current.pauseAd();
		}
		// When no location is returned, entries 3 and 4 stay null, and replaceMacros leaves their
		// placeholders in place.
		String[] locations = AdLogger.getLocation(this);
		String[] list=new String[6];
				  list[0]="0";
				  list[1]=coordinatesJson(rawX, rawY, false);
                  list[2]=coordinatesJson(rawX, rawY, true);
				  list[5]=AdLogger.getImei(this);
		if (locations != null) {
			list[3]=locations[0];
			list[4]=locations[1];
		}
		fireUrls(trackings, list);

		try {
			Intent clickIntent = new Intent();
			clickIntent.putExtra("adview_url", clickAddress);
			clickIntent.setClass(this, AdviewWebView.class);
			startActivity(clickIntent);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes no macro values, so fireUrls fills in the "-999" defaults and the click-related
	 * macros stay unreplaced.
	 */
	private void fireTrackings(List trackers) {
        fireUrls(trackers, null);
	}

	/**
	 * A null list sends nothing. Each URL has its macros replaced and is then passed to
	 * TrackingPinger.ping.
	 */
	private void fireUrls(List trackers, String[] list) {
		AdLogger.logInfo("entered fireUrls");
		if (trackers == null) {
			AdLogger.logInfo("\turl list is null");
			return;
		}

		for (String url : (List<String>) trackers) {

			Log.i("fireUrls", "url:"+url);
			// The default values are built on the first URL only; list is then non-null, so later
			// URLs reuse the same array.
			if(list==null) {
				String[] locations = AdLogger.getLocation(this);
				list=new String[6];
				list[0]="-999";
				list[1]="-999";
				list[2]="-999";
				list[5]=AdLogger.getImei(this);
				if (locations != null) {
					list[3]=locations[0];
					list[4]=locations[1];
				}
			}
			url=replaceMacros(url, list);
			TrackingPinger.ping(url);
		}
	}

	/**
	 * Advances to the next ad, or handles the end of the last one. Between ads, "complete" is sent
	 * for the ad that just ended, unless it errored or already sent it. Then impressionsSent,
	 * completeSent and quartileIndex are reset so the next ad sends its own impressions, start and
	 * quartiles.
	 */
	final void switchPlay(boolean replay) {
		playbackReady = false;
		// True while another model follows the current one.
		if (currentIndex + 1 < vastModels.size()) {
			if (!errorOccurred & !completeSent) {
				// 播下一段的时候，才报complete
				completeSent = true;
				processEvent(TRACKING_EVENTS_TYPE.complete);
			}
			// The pre-increment moves currentIndex before the URL is read, so the trackers and
			// views that follow use the new ad.
			videoView.setVideoPath(((VASTModel) vastModels.get(++currentIndex))
					.getPickedMediaFileURL());
			impressionsSent = false;
			completeSent = false;
			quartileIndex = 0;
			videoView.requestFocus();
			// The new source prepares again, and because impressionsSent was reset, onPrepared
			// fires this ad's impressions.
			videoView.start();

		} else {
			AdLogger.logInfo("switchPlay all is done");
			// Reached a second time, after the end-of-list hold has been shown: the activity
			// closes.
			if (videoFinished) {
				finishActivity();
			} else {
				if (replay) {
					pausedAtEnd = true;

				}

				// For the last ad, "complete" is sent here without checking completeSent or
				// errorOccurred.
				processEvent(TRACKING_EVENTS_TYPE.complete);
				// If the holder reports completion, the activity closes now instead of holding.
				if (AdPlaybackHolder.current != null && AdPlaybackHolder.current.isCompleted()) {
					finishActivity();
					AdPlaybackHolder.current.markClosed();
				} else {
					//不退出
					currentPosition = (int) (videoView.getDuration() * 0.9);
					videoView.seekTo(currentPosition);
					videoView.pause();
					((TextView) rootLayout.findViewById(10002)).setText("关闭页面");
					rootLayout.findViewById(10001).setVisibility(View.VISIBLE);
					videoFinished = true;
					playbackReady = true;
					if (AdPlaybackHolder.current != null)
						AdPlaybackHolder.current.markClosed();
				}


			}
		}
	}

	/**
	 * Replaces any existing icon view with a new web view, id 10004, for the first icon of the
	 * current creative. Returns true only when the view is added; any exception returns false.
	 */
	private boolean showIcon() {

		try {
			if (iconView != null) {
				rootLayout.removeView(iconView);
				iconView.destroy();
				iconView = null;
			}
			ArrayList  icons=((VASTModel) vastModels.get(currentIndex)).getAppropriateCreative().getVastIcons();
			// A null list returns false. An empty list throws on get(0), which is caught, and that
			// also returns false.
			if (icons==null)return false;

				VASTIcon icon=(VASTIcon) icons.get(0);

			if (icon!=null) {
				iconView = new AdHtmlView(this);
				iconView.setId(10004);

				iconView.getSettings().setJavaScriptEnabled(true);
				iconWidth = icon.getWidth().intValue();
				iconHeight = icon.getHeight().intValue();

				// The video fits the screen by the smaller of the two scale factors. For example,
				// a 1080x1920 screen with a 1280x720 video gives scaleX 0.84 and scaleY 2.67, so
				// scaleX is used and a 60-pixel icon becomes 50 pixels.
				float scaleX = (float) screenWidth
						/ (float) (((VASTModel) vastModels.get(currentIndex))
								.getVideoWidth());
				float scaleY = (float) screenHeight
						/ (float) (((VASTModel) vastModels.get(currentIndex))
								.getVideoHeight());

				if (scaleX <= scaleY) {
					// black bars on top/bottom
					iconWidth *= scaleX;
					iconHeight *= scaleX;
				} else {
					// black bars on left/right
					iconWidth *= scaleY;
					iconHeight *= scaleY;
				}

				LayoutParams relativeLayoutParams = new LayoutParams(iconWidth,
						iconHeight);
				String xPosition=icon.getXPosition();
				String yPosition=icon.getYPosition();
				// With neither position set, only vertical centring is added, so the icon stays at
				// the left edge. Position values other than left, right, top and bottom are
				// ignored.
				if((TextUtils.isEmpty(xPosition)&&TextUtils.isEmpty(yPosition))){//默认居中显示
					relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				}else{

					if(!TextUtils.isEmpty(xPosition)&&xPosition.equalsIgnoreCase("left")){
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					}else if(!TextUtils.isEmpty(xPosition)&&xPosition.equalsIgnoreCase("right")){
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					}
					 if(!TextUtils.isEmpty(yPosition)&&yPosition.equalsIgnoreCase("top")){
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					}else if(!TextUtils.isEmpty(yPosition)&&yPosition.equalsIgnoreCase("bottom")){
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					}
				}
				// Touches reach onTouch, which tells the icon apart by its id, 10004.
				iconView.setOnTouchListener(this);
				iconView.setWebViewClient(new IconClickWebViewClient(this,
						icon
				));
				AlphaAnimation appearance = new AlphaAnimation(0, 1); // fade-in
				appearance.setDuration(500);
				iconView.setAnimation(appearance);
				appearance.start();
				rootLayout.addView(iconView, relativeLayoutParams);
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Same pattern as showIcon for the current ad's chosen companion, with id 10003, centred
	 * horizontally at the top. Returns false when there is no companion or an exception is thrown.
	 */
	private boolean showCompanion() {
		try {
			if (companionView != null) {
				rootLayout.removeView(companionView);

				companionView.destroy();
				companionView = null;
			}
			VASTCompanionAd appropriate = ((VASTModel) vastModels
					.get(currentIndex)).getAppropriateCompanionAd();

			if (appropriate != null) {
				companionView = new AdHtmlView(this);
				companionView.setId(10003);

				companionView.getSettings().setJavaScriptEnabled(true);
				companionWidth = appropriate.getWidth().intValue();
				companionHeight = appropriate.getHeight().intValue();

				float scaleX = (float) screenWidth
						/ (float) (((VASTModel) vastModels.get(currentIndex))
								.getVideoWidth());
				float scaleY = (float) screenHeight
						/ (float) (((VASTModel) vastModels.get(currentIndex))
								.getVideoHeight());

				if (scaleX <= scaleY) {
					// black bars on top/bottom

					companionWidth *= scaleX;
					companionHeight *= scaleX;

				} else {
					// black bars on left/right
					companionWidth *= scaleY;
					companionHeight *= scaleY;
				}

				LayoutParams relativeLayoutParams = new LayoutParams(
						companionWidth, companionHeight);
				relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				
				companionView.setOnTouchListener(this);
				companionView.setWebViewClient(new CompanionClickWebViewClient(
						this, appropriate));
				
				AlphaAnimation appearance = new AlphaAnimation(0, 1); // fade-in
				appearance.setDuration(500);
				companionView.setAnimation(appearance);
				appearance.start();
				rootLayout.addView(companionView, relativeLayoutParams);
				return true;
			} else {
                return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	private void showSkipButton() {
		String buttonText;
		int secondsToSkip = ((VASTModel) vastModels
				.get(currentIndex)).getAppropriateCreative().getSkipoffset();
		// The default is true; only the branch that is still waiting for the skip offset clears
		// it.
		skipEnabled = true;

		// Whole seconds played; for example, 7400 ms gives 7.
		int secondsPlayed = currentPosition / 1000;

		int startValue=-1;
		// With a positive skip offset, the label depends on the state. After the end hold it reads
		// close. Once the offset is reached it reads skip. Before that the control is shown but
		// disabled. For example, an offset of 5 after 3 seconds shows a 5-second wait label.
		if (secondsToSkip > 0) {
			if (videoFinished) {
				buttonText = "关闭页面";
				startValue = 1;
			} else {

				if (secondsPlayed >= secondsToSkip) {
					skipEnabled = true;
					buttonText = "跳过视频";// "Skip Video";
					startValue = 1;
				} else {
					skipEnabled = false;
					// The label shows the full offset, not the seconds remaining.
					buttonText = "播放{rep}秒后\n跳过视频";
					buttonText = buttonText.replace("{rep}", secondsToSkip + "");
					startValue=0;
				}

			}
		} else {
			// With no positive offset, skipping is enabled and startValue is 0, so the check below
			// creates the control hidden.
			buttonText = "跳过视频";// "Skip Video";
			startValue = 0;
		}

		if (rootLayout != null) {
			// Removes the previous control so repeated calls leave only one view with id 10001.
			rootLayout.removeView(rootLayout.findViewById(10001));

			RelativeLayout skipContainer = new RelativeLayout(this);// button;
			skipContainer.setId(10001);
			TextView button = new TextView(this);
			button.setId(10002);
			skipContainer.setBackgroundColor(Color.parseColor("#88404040"));

			LayoutParams containerlp = new RelativeLayout.LayoutParams(
					(int) (100 * this.density), (int) (50 * this.density));
			LayoutParams relativeLayoutParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			
			containerlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			containerlp.addRule(RelativeLayout.CENTER_VERTICAL);
			skipContainer.addView(button, relativeLayoutParams);
			button.setTextColor(Color.WHITE);
			button.setTextScaleX(1.1f);
			button.setText(buttonText);

			// Clicks on the whole container go to SkipButtonListener with this activity.
			skipContainer.setOnClickListener(new SkipButtonListener(this));

			// Hidden only when skipping is allowed and startValue is 0, which is the no-offset
			// case.
			if (skipEnabled && startValue==0) {
				skipContainer.setVisibility(View.INVISIBLE);
			} else {
				skipContainer.setVisibility(View.VISIBLE);
			}

			rootLayout.addView(skipContainer, containerlp);
		}
	}

	/**
	 * Stops any running timer first, then schedules ProgressTimerTask with no delay every 250 ms,
	 * with the duration and skip offset. Nothing is scheduled once "complete" has been sent for
	 * the current ad.
	 */
	private void startQuartileTimer() {
		AdLogger.logInfo("entered startQuartileTimer");

		stopQuartileTimer();

		// being played again
		if (completeSent) {
			AdLogger
					.logInfo("ending quartileTimer becuase the video has been replayed");
			return;
		}

		int skipAfterSeconds = ((VASTModel) vastModels
				.get(currentIndex)).getAppropriateCreative().getSkipoffset();

		// getDuration returns milliseconds. It is known only once the video is prepared, so
		// onPrepared starts the timer again.
		int durationMs = videoView.getDuration();
		quartileTimer = new Timer();
		quartileTimer.scheduleAtFixedRate(new ProgressTimerTask(this,
				durationMs, skipAfterSeconds), 0, 250);
	}

	/**
	 * Nulls the field, so repeated calls do nothing further.
	 */
	final void stopQuartileTimer() {
		if (quartileTimer != null) {
			quartileTimer.cancel();
			quartileTimer = null;
		}
	}

	/**
	 * Releases the holder before finishing, which requires AdPlaybackHolder.current to be
	 * non-null.
	 */
	final void finishActivity() {
		AdPlaybackHolder.current.release();
		finish();
	}

	/**
	 * Clears playbackReady, so video touches are ignored until onPrepared runs.
	 */
	private void showLoading() {
		playbackReady = false;
		if (progressBar != null)
			progressBar.setVisibility(ProgressBar.VISIBLE);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		AdLogger.logInfo("onCompletion");
		// replay is false here, so a natural end never sets pausedAtEnd.
		switchPlay(false);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int lOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		if (AdPlaybackHolder.current != null)
			lOrientation = AdPlaybackHolder.current.getOrientation();
		// If the holder is missing or unspecified, the current configuration's orientation is
		// used.
		if (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED == lOrientation) {
			lOrientation = getResources().getConfiguration().orientation;
		}
		// 0 maps to landscape and 1 to portrait, 7 is passed through unchanged, and anything else
		// becomes sensor landscape.
		if (lOrientation == 0) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (lOrientation == 1) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (lOrientation == 7) {
			this.setRequestedOrientation(lOrientation);
		} else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		vastModels = (ArrayList) getIntent().getSerializableExtra("vastModels");

		// With a missing or empty list it returns with only the orientation set: no layout, player
		// or timer.
		if (vastModels == null || vastModels.isEmpty()) {
			return;
		}

		// Builds the per-ad lists, one entry per model at the same index.
		for (int i = 0; i < vastModels.size(); i++) {
			trackingEvents.add(((VASTModel) vastModels.get(i)).getAppropriateCreative().getTrackings());
			companionAdsList.add(((VASTModel) vastModels.get(i)).getAppropriateCreative().getVastCompanionAds());
			videoClicks.add(((VASTModel) vastModels.get(i)).getAppropriateCreative().getVideoClicks());
		}

		DisplayMetrics metrics = this.getResources().getDisplayMetrics();

		density = metrics.density;
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		// Window features must be requested before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		 getWindow().setFlags(
		 WindowManager.LayoutParams.FLAG_FULLSCREEN,
		 WindowManager.LayoutParams.FLAG_FULLSCREEN);

		fullScreenParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		rootLayout = new RelativeLayout(this);
        rootLayout.setLayoutParams(fullScreenParams);
        rootLayout.setPadding(0, 0, 0, 0);
        rootLayout.setBackgroundColor(Color.BLACK);
        setContentView(rootLayout, fullScreenParams);

		videoView = new VideoView(this);
		rootLayout.addView(videoView, fullScreenParams);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar = new ProgressBar(this);
		progressBar.setLayoutParams(lp);
		rootLayout.addView(progressBar);
		progressBar.setVisibility(View.GONE);
		// The progress bar is added gone and then shown by showLoading until onPrepared hides it.
		showLoading();

		AdLogger.logInfo("setFirstVideoView");
		videoView.setVideoPath(((VASTModel) vastModels.get(currentIndex))
				.getPickedMediaFileURL());
		videoView.requestFocus();
		videoView.setOnErrorListener(this);
		videoView.setOnTouchListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnPreparedListener(this);

		// 显示跳过按钮,-1也需要显示按钮
		showSkipButton();
		// The video is not prepared yet, so the duration is not known. onPrepared starts the timer
		// again.
		startQuartileTimer();

	}

	@Override
	protected void onDestroy() {
		// Stops the timer and detaches the media listeners, so no callback reaches this activity
		// after it is destroyed.
		super.onDestroy();

		stopQuartileTimer();

		AdLogger.logInfo("entered cleanUpMediaPlayer ");
		if (videoView != null) {
			if (videoView.isPlaying()) {
				videoView.stopPlayback();
			}
			videoView.setOnCompletionListener(null);
			videoView.setOnErrorListener(null);
			videoView.setOnPreparedListener(null);
		}

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AdLogger.logInfo("entered onError -- (MediaPlayer callback)");

		// Marks the error so switchPlay will not send "complete". It then fires the model's error
		// URLs, reports the error code to the holder and closes.
		errorOccurred = true;
		
		AdLogger.logInfo("Shutting down Activity due to Media Player errors: WHAT:" +what +": EXTRA:" +extra +":");

		AdLogger.logInfo("entered processErrorEvent");
        fireTrackings(((VASTModel) vastModels
                .get(currentIndex)).getErrorUrl());

		AdPlaybackHolder.current.reportError(what);
		finishActivity();
		// returning true marks the error as handled
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		   // The back key is consumed, so the ad can be left only through the skip or close path.
		   if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
		      return true;
		   }
		   return super.onKeyDown(keyCode, event);
		}

	@Override
	protected void onPause() {
		AdLogger.logInfo("entered on onPause --(life cycle event)");
		super.onPause();
		// Saves the position for the later seek, fires pause trackers and stops the timer.
		// Exceptions are caught; for example, when onCreate returned early, processEvent fails on
		// the empty list.
		try {
			if (videoView != null) {
				currentPosition = videoView.getCurrentPosition();
				AdLogger.logInfo("mCurrentVideoPosition=" + currentPosition);

			}

			processEvent(TRACKING_EVENTS_TYPE.pause);
			stopQuartileTimer();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	// called when the mediaplayer is ready to play the video
	@Override
	public void onPrepared(MediaPlayer mp) {
		AdLogger.logInfo("onPrepared");
		playbackReady = true;

		if (progressBar != null)
			progressBar.setVisibility(ProgressBar.GONE);
		// Restarted here because the duration is known now.
		startQuartileTimer();

		if (currentPosition > 0) {
			AdLogger.logInfo("seeking to location:" + currentPosition);

			videoView.seekTo(currentPosition);
			// After the end hold, the player stays paused at the held frame.
			if(videoFinished) {
				videoView.pause();
			}
		}

		// Impressions are sent once per ad; switchPlay clears the flag for the next ad.
		if (!impressionsSent) {

			AdLogger.logInfo("entered processImpressions");
			impressionsSent = true;
			fireTrackings(((VASTModel) vastModels.get(currentIndex)).getImpressions());
		}
		if (!pausedAtEnd)
			videoView.start();
		else {

			// With pausedAtEnd set, playback starts and pauses at once, so the player is left
			// paused.
			videoView.start();

			videoView.pause();
		}

		if (showCompanion()) {
			// The companion's click tracking event list is fired as soon as the companion is
			// shown.
			this.fireTrackings(((VASTModel) vastModels.get(currentIndex))
					.getAppropriateCompanionAd().getCompanionClicks()
					.getTrackingEvent());
			VASTCompanionAd companionAd = ((VASTModel) vastModels.get(currentIndex))
					.getAppropriateCompanionAd();
			if (companionAd != null)
				try {

					boolean isWeb = false;
					String html = companionAd.getHtmlValue();
					if (TextUtils.isEmpty(html)) {
						html = companionAd.getiFrameValue();
						if (TextUtils.isEmpty(html)) {
							html = companionAd.getStaticValue();
						}else{
							isWeb = true;
						}
					}else{
						isWeb = true;
					}
					if(isWeb){
						if(html.startsWith("http://") || html.startsWith("https://")){
							companionView.loadUrl(html);
						}else{
							companionView.loadData(html, "text/html; charset=UTF-8", null);
						}
					}else{
						String content="<meta charset='utf-8'><style type='text/css'>* { padding: 0px; margin: 0px;}a:link { text-decoration: none;}</style><div  style='width: 100%; height: 100%;'><img src=\""+TextUtils.htmlEncode(html)+"\" width=\"100%\" height=\"100%\" ></div>";
						companionView.loadData(content,"text/html; charset=UTF-8", null);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		if (showIcon()) {
			ArrayList icons = ((VASTModel) vastModels.get(currentIndex))
					.getAppropriateCreative().getVastIcons();
			// The icon list is re-read here; a null list ends onPrepared.
			if (icons == null)return;

				try {
					VASTIcon icon = (VASTIcon) icons.get(0);
					if (icon!=null) {

					boolean isWeb = false;
					String html = icon.getHtmlValue();
					if (TextUtils.isEmpty(html)) {
						html = icon.getiFrameValue();
						if (TextUtils.isEmpty(html)) {
							html = icon.getStaticValue();
						}else{
							isWeb = true;
						}
					}else{
						isWeb = true;
					}
					if(isWeb){
						if(html.startsWith("http://") || html.startsWith("https://")){
							iconView.loadUrl(html);
						}else{
							iconView.loadData(html, "text/html; charset=UTF-8", null);
						}
					}else{
						String content="<meta charset='utf-8'><style type='text/css'>* { padding: 0px; margin: 0px;}a:link { text-decoration: none;}</style><div  style='width: 100%; height: 100%;'><img src=\""+TextUtils.htmlEncode(html)+"\" width=\"100%\" height=\"100%\" ></div>";
						iconView.loadData(content,"text/html; charset=UTF-8", null);
					}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

		}
	}

	@Override
	protected void onRestart() {
		AdLogger.logInfo("entered on onRestart --(life cycle event)");
		super.onRestart();

		// Shows the progress bar and clears playbackReady. The saved position is applied when
		// onPrepared runs again.
		showLoading();

		if (currentPosition > 0) {
			AdLogger.logInfo("seeking to location:" + currentPosition);
			// Seeking happens in onPrepared

		}

		if (videoView == null) {
			videoView = new VideoView(this);
			videoView.setVideoPath(((VASTModel) vastModels.get(currentIndex))
					.getPickedMediaFileURL());
			videoView.requestFocus();
			videoView.setOnErrorListener(this);
			videoView.setOnTouchListener(this);
			videoView.setOnPreparedListener(this);
			videoView.setOnCompletionListener(this);
			rootLayout.addView(videoView, this.fullScreenParams);
		} else {
			// VideoView.resume reopens the current video, which leads to onPrepared again.
			videoView.resume();
		}

		// Rebuilds the skip control from the saved position, restarts the timer and fires resume
		// trackers.
		showSkipButton();
		startQuartileTimer();

		processEvent(TRACKING_EVENTS_TYPE.resume);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches count only on ACTION_DOWN; video touches only once playback is ready, and only
		// when the creative has a click-through URL. It always returns false, so the touched view
		// still receives the event.
		if (event.getAction() != MotionEvent.ACTION_DOWN)
			return false;
		// Dispatches on view id: 10003 is the companion, 10004 is the icon, and any other view is
		// treated as the video.
		switch (v.getId()) {
		case 10003:// companion
			String url = ((VASTModel) vastModels.get(currentIndex))
					.getAppropriateCompanionAd().getCompanionClicks()
					.getClickThrough();
			AdLogger.logInfo("clickThrough url: " + url);
			handleClick(url, ((VASTModel) vastModels.get(currentIndex))
					.getAppropriateCompanionAd().getCompanionClicks()
					.getClickTracking(),(int)event.getRawX(),(int)event.getRawY());
			break;
		case 10004:// icon
			
			String iconUrl = ((VASTIcon) ((VASTModel) vastModels
					.get(currentIndex)).getAppropriateCreative().getVastIcons().get(0)).getIconClicks()
					.getClickThrough();
			AdLogger.logInfo("clickThrough url: " + iconUrl);
			handleClick(iconUrl, ((VASTIcon) ((VASTModel) vastModels
					.get(currentIndex)).getAppropriateCreative().getVastIcons().get(0)).getIconClicks().getClickTracking(),
					(int)event.getRawX(),(int)event.getRawY());
			break;
		default:
			if (!playbackReady)
				return false;

			// Returns without action if the model, its creative or its video clicks are missing.
			if (vastModels.get(currentIndex) == null
					|| ((VASTModel) vastModels.get(currentIndex))
					.getAppropriateCreative() == null
					|| ((VASTModel) vastModels.get(currentIndex))
					.getAppropriateCreative().getVideoClicks() == null)
				return false;

			String clickAddress = ((VASTModel) vastModels.get(currentIndex))
					.getAppropriateCreative().getVideoClicks().getClickThrough();
			AdLogger.logInfo("clickThrough url: " + clickAddress);

			// With no click-through URL, no click trackers are fired either.
			if (clickAddress != null)
				handleClick(clickAddress, ((VASTModel) vastModels
						.get(currentIndex)).getAppropriateCreative()
						.getVideoClicks().getClickTracking(),(int)event.getRawX(),(int)event.getRawY());
		}
		return false;
	}

}
