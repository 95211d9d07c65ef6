/*
 * Shows the details of one place or event, chosen by a row id passed in the intent, and can play
 * its audio. onCreate reads three id extras and loads whichever rows exist from the shared DAOs.
 * fillViewWithData then fills the screen from the first non-null of poi, top100 and event, hides
 * empty fields and wires clicks on the image and the audio button. Audio uses one MediaPlayer
 * field: a click shows the progress dialog, playAudio prepares the stream asynchronously, and
 * onPrepared starts playback and dismisses that dialog, so showDialog must run before playAudio.
 */
package com.dratarel.cityguide.controllers;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratarel.cityguide.R;
import com.dratarel.cityguide.models.BaseModel;
import com.dratarel.cityguide.models.Event;
import com.dratarel.cityguide.models.PhotoDao;
import com.dratarel.cityguide.models.Poi;
import com.dratarel.cityguide.utils.CommonHelper;
import com.dratarel.cityguide.utils.CommonHelper.AvalibleActivities;

import java.io.IOException;

public class LocationDetailsActivity extends BaseActivity implements
		OnPreparedListener {
	/**
	 * Keys for long row ids in the intent; an absent key reads as 0, which means not given. The
	 * same keys pass ids on to the gallery and route screens.
	 */
	public static final String POI_ID_KEY = "poiId";
	public static final String TOP100_ID_KEY = "top100Id";
	public static final String EVENT_ID_KEY = "eventId";
	/**
	 * poi and top100 both hold Poi rows from the same DAO; which one is set depends only on the
	 * key the intent used.
	 */
	protected Poi poi;
	protected Poi top100;
	protected Event event;
	/**
	 * The screen's single player; null until the first play, and reset to null only when opening
	 * the url fails.
	 */
	protected MediaPlayer mp = null;
	protected ProgressDialog dialog;

	/**
	 * Builds a new cancelable dialog on each call and stores it in the field that onPrepared and
	 * the failure path in playAudio dismiss.
	 */
	public void showDialog() {
		dialog = new ProgressDialog(this);
		dialog.setCancelable(true);
		dialog.setMessage(getString(R.string.loading));

		dialog.show();
	}

	public void playAudio(String url) {
		// Stop and release any earlier player before the field is replaced, so two streams do not
		// play at once.
		if (mp != null) {
			mp.stop();
			mp.release();
		}
		// The button shows stop before preparation ends, but isPlayingAudio is false while
		// preparing, so a further click runs showDialog and playAudio again and replaces this
		// player.
		Button playAudio = (Button) findViewById(R.id.playAudio);
		playAudio.setText(getString(R.string.stop_audio));
		mp = new MediaPlayer();
		try {
			mp.setDataSource(this, Uri.parse(url));
			mp.setOnPreparedListener(this);
			// Returns at once; playback begins in onPrepared through the listener set just above.
			mp.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// The url cannot be opened, so nothing plays: the player goes and the screen is back
			// to play.
			mp.release();
			mp = null;
			dialog.cancel();
			playAudio.setText(getString(R.string.play_audio));
		}
	}

	/**
	 * Stops without releasing, so isPlayingAudio turns false and the next click builds a new
	 * player, and playAudio releases this one.
	 */
	public void stopAudio() {
		mp.stop();
		Button playAudio = (Button) findViewById(R.id.playAudio);
		playAudio.setText(getString(R.string.play_audio));
	}

	/**
	 * The parameter hides the field; it is the player that has finished preparing.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {

		mp.start();
		dialog.cancel();

	}

	/**
	 * Returns false before any play and after a failed open, when the field is null.
	 */
	public boolean isPlayingAudio() {
		return mp == null ? false : mp.isPlaying();
	}

	/**
	 * While audio plays, back only stops it and restores the button text; a second back leaves the
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		if (isPlayingAudio()) {
			mp.stop();
			Button playAudio = (Button) findViewById(R.id.playAudio);
			playAudio.setText(getString(R.string.play_audio));
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		activityKey = AvalibleActivities.LocationDetailsActivity;

		setActivityName(getString(R.string.location_details_activity));
		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_details_activity);

		Intent intent = getIntent();
		// The screen closes when no id is given or no row loads; for example, poiId 5 with no such
		// row leaves all three models null and finish runs.
		long poiId = intent.getLongExtra(POI_ID_KEY, 0);
		long top100Id = intent.getLongExtra(TOP100_ID_KEY, 0);
		long eventId = intent.getLongExtra(EVENT_ID_KEY, 0);
		if (poiId == 0 && top100Id == 0 && eventId == 0) {
			finish();
		} else {
			if (poiId != 0) {
				poi = CommonHelper.poiDao.loadByRowId(poiId);
			}
			if (top100Id != 0) {
				top100 = CommonHelper.poiDao.loadByRowId(top100Id);
			}
			if (eventId != 0) {
				event = CommonHelper.eventDao.loadByRowId(eventId);
			}
			if (poi == null && top100 == null && event == null) {
				finish();
			} else {
				fillViewWithData();
			}
		}

	}

	/**
	 * Uses rating for the first number and currentRating in brackets, and returns an empty string
	 * when neither is above 0. Examples: rating 4 and current 0 gives "4.00"; rating 0 and current
	 * 3.5 gives "3.50(3.50)"; rating 4 and current 3.5 gives "4.00(3.50)". %1.2f follows the
	 * default locale, so the separator may be a comma.
	 */
	protected String getRatingString(float rating, float currentRating) {
		String ratingString = "";
		if (rating > 0 && currentRating == 0) {
			ratingString = String.format("%1.2f", rating);
		} else if (rating == 0 && currentRating > 0) {
			ratingString = String.format("%1.2f(%1.2f)", currentRating, currentRating);
		} else if (rating > 0 && currentRating > 0) {
			ratingString = String.format("%1.2f(%1.2f)", rating, currentRating);
		}
		return ratingString;
	}

	/**
	 * Reads from one model only, in the order poi, top100, event; an event supplies a date range
	 * but no audio or rating, so those keep their empty or zero defaults.
	 */
	protected void fillViewWithData() {
		ImageView image = (ImageView) findViewById(R.id.image);
		// Final so that the click listeners below can capture it.
		final BaseModel modelCopy;
		Bitmap bitmap = null;
		String nameString = "";
		String descriptionString = "";
		String dateString = "";
		String addressString = "";
		String phoneString = "";
		String emailString = "";
		String wwwString = "";
		String audioString = "";
		String externalImageUrl = "";
		float rating = 0, currentRating = 0;
		TextView name = (TextView) findViewById(R.id.title);
		TextView date = (TextView) findViewById(R.id.dateFromTo);
		TextView address = (TextView) findViewById(R.id.address);
		TextView addressLabel = (TextView) findViewById(R.id.addressLabel);
		TextView phone = (TextView) findViewById(R.id.phone);
		TextView phoneLabel = (TextView) findViewById(R.id.phoneLabel);
		TextView description = (TextView) findViewById(R.id.description);
		TextView emailLabel = (TextView) findViewById(R.id.emailLable);
		TextView email = (TextView) findViewById(R.id.email);
		TextView wwwLabel = (TextView) findViewById(R.id.wwwLabel);
		TextView www = (TextView) findViewById(R.id.www);
		Button playAudio = (Button) findViewById(R.id.playAudio);
		TextView ratingLabel = (TextView) findViewById(R.id.ratingLabel);
		TextView ratingTextView = (TextView) findViewById(R.id.rating);

		if (poi != null) {
			bitmap = poi.getImage(this);
			nameString = poi.getName(commonHelper.getCurrentLanguage(),
					commonHelper.getDefaultLanguage());
			descriptionString = poi.getDescription(
					commonHelper.getCurrentLanguage(),
					commonHelper.getDefaultLanguage());
			audioString = poi.getAudioUrl(commonHelper.getCurrentLanguage(),
					commonHelper.getDefaultLanguage());
			addressString = poi.getAddress();
			phoneString = poi.getPhone();
			emailString = poi.getEmail();
			wwwString = poi.getWebpage();
			currentRating = poi.getCurrentRating();
			rating = poi.getRating();
			externalImageUrl = poi.getExternalImageUrl();
			modelCopy = poi;

		} else if (top100 != null) {
			bitmap = top100.getImage(this);
			nameString = top100.getName(commonHelper.getCurrentLanguage(),
					commonHelper.getDefaultLanguage());
			descriptionString = top100.getDescription(
					commonHelper.getCurrentLanguage(),
					commonHelper.getDefaultLanguage());
			audioString = top100.getAudioUrl(commonHelper.getCurrentLanguage(),
					commonHelper.getDefaultLanguage());
			addressString = top100.getAddress();
			phoneString = top100.getPhone();
			emailString = top100.getEmail();
			wwwString = top100.getWebpage();
			currentRating = top100.getCurrentRating();
			rating = top100.getRating();
			externalImageUrl = top100.getExternalImageUrl();
			modelCopy = top100;

		} else if (event != null) {
			bitmap = event.getImage(this);
			nameString = event.getName(commonHelper.getCurrentLanguage(),
					commonHelper.getDefaultLanguage());
			descriptionString = event.getDescription(
					commonHelper.getCurrentLanguage(),
					commonHelper.getDefaultLanguage());
			dateString = event.dateRangeAsString();
			addressString = event.getAddress();
			phoneString = event.getPhone();
			emailString = event.getEmail();
			wwwString = event.getWebpage();
			externalImageUrl = event.getExternalImageUrl();
			modelCopy = event;
		} else {
			modelCopy = null;
		}

		if (bitmap != null) {
			image.setImageBitmap(bitmap);
			// The gallery link is added only for Poi rows with at least one photo whose PoiId
			// matches the row id.
			if ((poi != null || top100 != null)
					&& CommonHelper.photoDao
							.queryBuilder()
							.where(PhotoDao.Properties.PoiId
									.eq(modelCopy.getId())).count() > 0) {
				image.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(LocationDetailsActivity.this,
								commonHelper
										.getClassForKey(AvalibleActivities.GalleryActivity));
						intent.putExtra(POI_ID_KEY,
								modelCopy.getId());
						startActivity(intent);
					}
				});
			}
		}
		name.setText(nameString);
		description.setText(descriptionString);
		// A whitespace-only address hides the field; phone, email and web hide only when null or
		// empty.
		if (addressString == null || addressString.equals("")
				|| addressString.trim().equals("")) {
			addressLabel.setVisibility(View.GONE);
			address.setVisibility(View.GONE);
		} else {
			address.setText(addressString);
		}

		if (phoneString == null || phoneString.equals("")) {
			phoneLabel.setVisibility(View.GONE);
			phone.setVisibility(View.GONE);
		} else {
			phone.setText(phoneString);
		}
		if (emailString == null || emailString.equals("")) {
			emailLabel.setVisibility(View.GONE);
			email.setVisibility(View.GONE);
		} else {
			email.setText(emailString);
		}
		if (wwwString == null || wwwString.equals("")) {
			wwwLabel.setVisibility(View.GONE);
			www.setVisibility(View.GONE);
		} else {
			www.setText(wwwString);
		}
		getRatingString(rating, currentRating);
		 // The rating views start hidden; updateRating is what makes them visible.
		 ratingLabel.setVisibility(View.GONE);
		 ratingTextView.setVisibility(View.GONE);
		date.setText(dateString);
		// A view keeps only one click listener, so when an external image url exists it replaces
		// the gallery listener and the image opens the HTML screen instead.
		if (externalImageUrl != null && !externalImageUrl.equals("")
				&& image != null) {
			final String externalUrl = externalImageUrl;
			image.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(LocationDetailsActivity.this,
							commonHelper
									.getClassForKey(AvalibleActivities.HtmlDocActivity));
					intent.putExtra(HtmlDocActivity.HTML_CENTER_IMAGE_URL_KEY, externalUrl);
					startActivity(intent);
				}
			});
		}
		// Only http urls pass the pattern; an https url, for example, hides the button.
		if (audioString != null && !audioString.equals("")
				&& audioString.matches("^http://.+$")) {
			final String audioUrl = audioString;

			// A click toggles between stopping the current audio and loading the stream again.
			playAudio.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (isPlayingAudio()) {
						stopAudio();
					} else {
						showDialog();
						playAudio(audioUrl);
					}
				}
			});
			playAudio.setVisibility(View.VISIBLE);
		} else {
			playAudio.setVisibility(View.GONE);
		}

		if (!modelCopy.hasValidCoordinates()) {
			Button button = (Button) findViewById(R.id.showRoute);
			button.setVisibility(View.GONE);
		}

	}

	/**
	 * Forwards whichever id is set, in the same order fillViewWithData uses, under the key the
	 * screen was opened with.
	 */
	public void onShowRout(View view) {
		Intent intent = new Intent(this,
				commonHelper.getClassForKey(AvalibleActivities.RoutActivity));

		if (poi != null) {
			intent.putExtra(POI_ID_KEY, poi.getId());
		} else if (top100 != null) {
			intent.putExtra(TOP100_ID_KEY, top100.getId());
		} else if (event != null) {
			intent.putExtra(EVENT_ID_KEY, event.getId());
		}
		startActivity(intent);
	}

	/**
	 * Stops audio without releasing the player; the release happens in onDestroy.
	 */
	@Override
	public void onGoBack(View view) {
		if (mp != null) {
			mp.stop();
		}
		super.onGoBack(view);
	}

	@Override
	protected void onDestroy() {
		if (mp != null) {
			mp.release();
		}
		super.onDestroy();
	}

	/**
	 * Shows a rating only when the current rating is above 0, so a stored rating alone stays
	 * hidden here. For example, rating 4 with current 0 leaves ratingString empty and both views
	 * hidden; events are never rated.
	 */
	public void updateRating() {
		TextView ratingLabel = (TextView) findViewById(R.id.ratingLabel);
		TextView rating = (TextView) findViewById(R.id.rating);
		String ratingString = "";
		if (poi != null && poi.getCurrentRating() > 0) {
			ratingString = getRatingString(poi.getRating(),
					poi.getCurrentRating());
		} else if (top100 != null && top100.getCurrentRating() > 0) {
			ratingString = getRatingString(top100.getRating(),
					top100.getCurrentRating());
		}
		if (ratingString == null || ratingString.equals("")) {
			ratingLabel.setVisibility(View.GONE);
			rating.setVisibility(View.GONE);
		} else {
			ratingLabel.setVisibility(View.VISIBLE);
			rating.setVisibility(View.VISIBLE);
			rating.setText(ratingString);
		}
	}
}
