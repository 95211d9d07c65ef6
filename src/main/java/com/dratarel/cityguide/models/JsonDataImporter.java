/*
 * Keeps a local database in step with a server over form-encoded POST requests whose replies are
 * JSON objects. Each reply array is applied record by record through the static DAOs on
 * CommonHelper: rows are inserted, updated or deleted by "id", and images are downloaded to temp
 * files named by random UUIDs. importCityData asks for the full data set, while updateCityData
 * asks for changes since the stored "datetime" and also sends pending poll answers, ratings and
 * advert counters. Both pass the reply to processData, which runs the per-kind imports in a fixed
 * order, reports progress to the delegate and finally stores the reply's datetime. The server URL
 * and city id live in static fields that are loaded lazily from shared preferences.
 */
package com.dratarel.cityguide.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dratarel.cityguide.utils.CommonHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the context, the temp-file helpers and APP_DOWNLOAD_BUFFER_SIZE reached through
 * DataImporter, because none of them is declared here. Every network call in this class blocks the
 * calling thread until it finishes.
 */
public class JsonDataImporter extends DataImporter {
	
	/**
	 * Preference key for the server "datetime" taken from the last processed reply. The diff and
	 * GCM requests send that value back as their "datetime" field.
	 */
	protected static final String LAST_UPDATE_DATE_KEY = "lastUpdateAt";
	
	/**
	 * Form field names under which updateCityData posts the JSON-array strings of pending poll
	 * answers, POI ratings and advert counters. A field is added only when there is something to
	 * send.
	 */
	protected static final String POLLING_ANSWERS_KEY = "polling_answers";
	protected static final String RATINGS_KEY = "points_ratings";
	protected static final String ADVERTISES_STATS_KEY = "advertises_statistics";

	/**
	 * Shared by all instances because it is static. It is read from preferences on a request only
	 * while it is null or empty, so a stored id is picked up as soon as it appears.
	 */
	protected static String cityUUID = null;
	/**
	 * Path suffixes that getApiUrl appends to SERVER_URL. They must start with "/" unless the
	 * stored base URL ends with one.
	 */
	protected static final String UPDATE_CITY_API_KEY = "/api/get_diff_city_data";
	protected static final String LOAD_CITY_API_KEY = "/api/get_all_city_data";
	protected static final String REGISTER_GCM_API_KEY = "/api/register_gcm";
	/**
	 * Static base URL, null until getApiUrl first runs. loadFileFromNet also puts it in front of
	 * every download path, so at least one API request should come before any image download.
	 */
	protected static String SERVER_URL = null; 
	/**
	 * Form field that carries the application UUID supplied by the helper on every request.
	 */
	protected static final String APP_UUID_KEY = "client_id";
	
	/**
	 * Form field that carries CommonHelper.getApiVersion(), formatted as a decimal integer.
	 */
	protected static final String API_VERSION_KEY = "api";
	/**
	 * Reply key whose string value updateCityData forwards to delegate.reciveMessage after the
	 * data has been imported.
	 */
	protected static final String SERVER_MESSAGE = "important_message";
	/**
	 * Supplies the device and app identifiers for requests, and stores the device-update flag, the
	 * default language and the splash image name.
	 */
	CommonHelper helper = null;
	
	/**
	 * The helper is kept for later requests. postRequest calls it on every request, so it must not
	 * be null.
	 */
	public JsonDataImporter(Context context, CommonHelper mainHelper) {
		super(context);
		helper = mainHelper;
	}
	
	/**
	 * Reads the reply's "datetime" string and writes it under LAST_UPDATE_DATE_KEY with a
	 * synchronous commit. When the key is missing, the JSONException is swallowed and the old
	 * value stays, so the next diff request asks again from the older date.
	 */
	public void storeLastUpdateDate(JSONObject reply) {
		try {
			String date = reply.getString("datetime");
			SharedPreferences settings = context.getSharedPreferences(CommonHelper.CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE); 
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(LAST_UPDATE_DATE_KEY, date);
			editor.commit();
		} catch (JSONException e) {
			//no updatedate in reply
		}
	}
	
	/**
	 * Returns an empty string when no update date has ever been stored. The server then gets an
	 * empty "datetime" field.
	 */
	private String getLastUpdateAtString() {
		SharedPreferences settings = context.getSharedPreferences(CommonHelper.CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
		return settings.getString(LAST_UPDATE_DATE_KEY, "");
	}
	
	/**
	 * Builds a full endpoint URL by plain concatenation. For example, a stored base "X" and the
	 * suffix LOAD_CITY_API_KEY give "X/api/get_all_city_data". While no base is stored the result
	 * is just the suffix, and preferences are read again on the next call.
	 */
	private String getApiUrl(String suffix) {
		if (SERVER_URL == null || SERVER_URL.equals("")) {
			SharedPreferences settings = context.getSharedPreferences(CommonHelper.CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE);
			SERVER_URL = settings.getString(CommonHelper.SERVER_URL_KEY, ""); 
		}
		
		String result = String.format("%s%s", SERVER_URL, suffix);
		Log.d("Request url:", result);
		return result;
	}
	
	/**
	 * Posts the caller's pairs plus the common fields and parses the reply body as one JSON
	 * object. It returns null on a protocol, I/O, entity-parse or JSON error, and also when the
	 * body is not a JSON object. The common fields are added to the caller's own list, so that
	 * list grows by four or five entries. A new client is created for each call.
	 */
	private JSONObject postRequest(String suffix, List<NameValuePair> nameValuePairs) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(getApiUrl(suffix));
		JSONObject json = null;
		// A null list is replaced so that the common identification fields can still be added.
		// Callers may pass null when they have no fields of their own.
		if (nameValuePairs == null) {
			nameValuePairs = new ArrayList<NameValuePair>(2);
		}
		
		// Loads the city id lazily from preferences. An empty stored value is still sent as an
		// empty "uuid" field.
		if (cityUUID == null || cityUUID.equals("")) {
			SharedPreferences settings = context.getSharedPreferences(CommonHelper.CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE); 
			cityUUID = settings.getString(CommonHelper.CITY_UUID_KEY, "");
		}
		
		nameValuePairs.add(new BasicNameValuePair("uuid", cityUUID));
		nameValuePairs.add(new BasicNameValuePair(APP_UUID_KEY, helper.getApplicationUUID()));
		nameValuePairs.add(new BasicNameValuePair("screen_density", helper.getDeviceDensity()));
		// Sends the API version as a decimal string, for example "3" for a version of 3.
		nameValuePairs.add(new BasicNameValuePair(API_VERSION_KEY, String.format("%d", CommonHelper.getApiVersion())));
		
		// Device details are sent only while the helper's flag is set. updateCityData sets the
		// flag when a reply has "request_device_info" and clears it when a reply has
		// "device_info_recived".
		if (helper.isRequireDeviceUpdate()) {
			nameValuePairs.add(new BasicNameValuePair("device_info", helper.getDeviceString()));
		}
		
		try {
		    // Encoding the form can throw UnsupportedEncodingException, which is an IOException,
		    // so the IOException branch below covers it.
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			
			HttpResponse response = httpclient.execute(httppost);
			if (response != null) {
				// Reads the whole body into a string and logs it before parsing. Large full-city
				// replies are therefore held in memory twice, once as text and once as the
				// JSONObject.
				String result = EntityUtils.toString(response.getEntity());
				Log.d("Server response:", result);
				json = new JSONObject(result);
			}
			
		} catch (ClientProtocolException e) {
			json = null;
			e.printStackTrace();
		} catch (IOException e) {
			json = null;
			e.printStackTrace();
		} catch (ParseException e) {
			json = null;
			e.printStackTrace();
		} catch (JSONException e) {
			json = null;
			e.printStackTrace();
		}
		// Releases the client's connections. It runs after the try block in the normal case and
		// after each of the four caught failures.
		httpclient.getConnectionManager().shutdown();
		
		return json;
	}
	
	/**
	 * Applies one array of POI records. A record that has a "delete" key, whatever its value,
	 * removes the local row and its image file. Any other record updates the existing row or
	 * inserts a new one. A record without a readable "id" is skipped, but it still counts toward
	 * the progress ticks.
	 */
	protected void importPoints(JSONArray points, DataImporterDelegate delegate, int stepSize) {
		if (points != null && points.length() > 0) {
			// stepSize must be positive, because zero throws ArithmeticException here. For
			// example, 200 records with stepSize 20 give minCounter 10, so a one-unit tick is sent
			// after every 10th record, 20 ticks in total and never more than stepSize. With fewer
			// records than stepSize, no per-record tick is sent and one stepSize call follows the
			// loop.
			int  minCounter = (points.length() + stepSize - 1) / stepSize;
			// Counts the records processed since the last progress tick. It is reset to zero at
			// each tick.
			int counter = 0;

			for (int i = 0; i< points.length(); i++) {
				try {
					JSONObject pointObj = points.getJSONObject(i);
					Long id = pointObj.getLong("id");
					
					Poi point;
					if (pointObj.has("delete")) {
						// Deleting an id that is not stored locally does nothing.
						point = CommonHelper.poiDao.loadByRowId(id);
						if (point != null) {
							String img = point.getBase64Image();
							if (img != null && !img.equals("")) { 
								// The row's image field holds a temp-file name, not image data.
								// The file is deleted before the row, so no file is left behind
								// for a row that is gone.
								deleteFileFormTemp(img);
							}
							CommonHelper.poiDao.delete(point);
						}
					} else {
						point = CommonHelper.poiDao.loadByRowId(id);
						// A new POI starts with a rating of 0 and with ReadyToSend and Sended both
						// false. formatedRatings therefore ignores it until the app marks it
						// ready.
						if (point == null) {
							Poi newPoint = new Poi(id);
							try {
								// If update throws, nothing is inserted and the record is dropped.
								// The outer loop then goes on to the next record.
								newPoint.update(pointObj);
								newPoint.setCurrentRating(0);
								newPoint.setReadyToSend(false);
								newPoint.setSended(false);
								if (pointObj.has("image_url")) {
									UUID uuid = UUID.randomUUID();
									Log.d("Loading file:", String.format("%s", uuid.toString()));
									// Passes a null delegate so that the image download does not
									// report its byte progress to the import's progress bar.
									loadFileFromNet(null, pointObj.getString("image_url"), uuid.toString());
									newPoint.setBase64Image(uuid.toString());
								}
								CommonHelper.poiDao.insert(newPoint);
							} catch (JSONException e) {
								//cant read poi information not create
							}
							
						} else {
							try {
								// Applies the server fields to the stored row. Only when
								// "image_url" is present is the image replaced: the old file is
								// removed, and the new one is downloaded under a fresh UUID.
								point.update(pointObj); 
								if (pointObj.has("image_url")) {
									UUID uuid = UUID.randomUUID();
									String img = point.getBase64Image();
									if (img == null || !img.equals("")) { 
										deleteFileFormTemp(img);
									}
									Log.d("Loading file:", String.format("%s => %s", img, uuid.toString()));
									loadFileFromNet(null, pointObj.getString("image_url"), uuid.toString());
									point.setBase64Image(uuid.toString());
								}
								CommonHelper.poiDao.update(point);
							} catch (JSONException e) {
								//cant read poi information not update
							}
						}
					} 
				} catch (JSONException e) {
					
				}
				
				// Tick counting runs only when the array has at least stepSize records. Smaller
				// arrays are handled after the loop.
				if (points.length() >= stepSize) {
					counter++;
					if (counter >= minCounter) {
						counter = 0;
						delegate.updateProgress(1, 1, 1);
					}
				}
			}
			
			// An array with fewer records than stepSize, for example 7 records with a stepSize of
			// 20, reports its whole stepSize in one call once all records are done.
			if (points.length() < stepSize) {
				delegate.updateProgress(stepSize, stepSize, stepSize);
			}

		} else {
			// A null or empty array reports its full stepSize at once, so the stage still
			// advances.
			delegate.updateProgress(stepSize, stepSize, stepSize);
		}
		
	}
	
	
	
	/**
	 * Same delete, update and insert scheme as importPoints, but for Event rows, with no rating or
	 * send flags. For example, 45 events with a stepSize of 10 give minCounter 5, so a one-unit
	 * tick follows records 5, 10 and so on up to 45, nine ticks in all.
	 */
	protected void importEvents(JSONArray events, DataImporterDelegate delegate, int stepSize) {
		if (events != null && events.length() > 0) {
			int minCounter = (events.length() + stepSize - 1) / stepSize;
			int counter = 0;
			for (int i = 0; i < events.length(); i++) {
				try {
					JSONObject eventObj = events.getJSONObject(i);
					Long id = eventObj.getLong("id");
					Event event; 
					// Presence of the "delete" key alone selects removal. The row's temp image
					// file is deleted first when a name is stored.
					if (eventObj.has("delete")) {
						event = CommonHelper.eventDao.loadByRowId(id);
						if (event != null) {
							String img = event.getBase64Image();
							if (img != null && !img.equals("")) { 
								deleteFileFormTemp(img);
							}
							CommonHelper.eventDao.delete(event);
						}
						
					} else {
						event = CommonHelper.eventDao.loadByRowId(id);
						// If update throws, the new event is not inserted. A download may already
						// have written its file by then only when the failure comes after the
						// image step.
						if (event == null) {
							Event newEvent = new Event(id);
							try {
								newEvent.update(eventObj);
								if (eventObj.has("image_url")) {
									UUID uuid = UUID.randomUUID();
									Log.d("Loading file:", String.format("%s", uuid.toString()));
									loadFileFromNet(null, eventObj.getString("image_url"), uuid.toString());
									newEvent.setBase64Image(uuid.toString());
								}
								CommonHelper.eventDao.insert(newEvent);
							} catch (JSONException e) {
								//cant reade event
							}
						} else {
							try {
								event.update(eventObj);
								// A new UUID is used for each replacement image. The file name
								// therefore changes on every update that carries "image_url".
								if (eventObj.has("image_url")) {
									UUID uuid = UUID.randomUUID();
									String img = event.getBase64Image();
									if (img == null || !img.equals("")) { 
										deleteFileFormTemp(img);
									}
									Log.d("Loading file:", String.format("%s => %s", img, uuid.toString()));
									loadFileFromNet(null, eventObj.getString("image_url"), uuid.toString());
									event.setBase64Image(uuid.toString());
								}
								CommonHelper.eventDao.update(event);
							} catch (JSONException e) {
								//cant reade event
							}
						}
					}
					
				} catch (JSONException e) {
					
				}
				// A tick resets the counter, so ticks come every minCounter records. Leftover
				// records at the end of the array produce no extra tick.
				if (events.length() >= stepSize) {
					counter++;
					if (counter >= minCounter) {
						counter = 0;
						delegate.updateProgress(1, 1, 1);
					}
				}
			}
			if (events.length() < stepSize) {
				delegate.updateProgress(stepSize, stepSize, stepSize);
			}
			
		} else {
			delegate.updateProgress(stepSize, stepSize, stepSize);
		}
		
		
	}
	
	
	/**
	 * Copies the category's filter string into each POI in the category's list and saves each one
	 * with its own DAO update. An empty list changes nothing.
	 */
	protected void updatePoisData(Category category) {
		List<Poi> points = category.getPoiList();
		
		Iterator<Poi> iterator = points.iterator();
		while (iterator.hasNext()) {
			Poi poi = iterator.next();
			poi.setCategoryStr(category.getFilter());
			CommonHelper.poiDao.update(poi);
		}
	}
	
	/**
	 * Delete, update and insert of Category rows, with an image download when "image_url" is
	 * present. For example, 7 categories with a stepSize of 5 give minCounter 2 and ticks after
	 * records 2, 4 and 6, three units in all.
	 */
	protected void importCategories(JSONArray categories, DataImporterDelegate delegate, int stepSize) {
		if (categories != null && categories.length() > 0) {
			int minCounter = (categories.length() + stepSize - 1) / stepSize;
			int counter = 0;
			
			for (int i=0; i < categories.length(); i++) {
				try {
					JSONObject categoryObj = categories.getJSONObject(i);
					Long id = categoryObj.getLong("id");
					Category category;
					if (categoryObj.has("delete")) {
						category = CommonHelper.categoryDao.loadByRowId(id);
						if (category != null) {
							String img = category.getIcon();
							if (img == null || !img.equals("")) {
								deleteFileFormTemp(img);
							}
							CommonHelper.categoryDao.delete(category);
						}
					} else {
						category = CommonHelper.categoryDao.loadByRowId(id);
						if (category == null) {
							Category newCategory = new Category(id);
							try {
								newCategory.update(categoryObj);
								if (categoryObj.has("image_url")) {
									UUID uuid = UUID.randomUUID();
									Log.d("Loading file:", String.format("%s", uuid.toString()));
									loadFileFromNet(null, categoryObj.getString("image_url"), uuid.toString());
									newCategory.setBase64Image(uuid.toString());
								}
								// The insert happens only after the image name is set. A failure
								// in update or in reading "image_url" leaves no row behind.
								CommonHelper.categoryDao.insert(newCategory);
							} catch (JSONException e) {
								//not create category
							}
						} else {
							try {
								category.update(categoryObj);
								if (categoryObj.has("image_url")) {
									UUID uuid = UUID.randomUUID();
									String img = category.getIcon();
									if (img == null || !img.equals("")) {
										deleteFileFormTemp(img);
									}
									Log.d("Loading file:", String.format("%s => %s", img, uuid.toString()));
									loadFileFromNet(null, categoryObj.getString("image_url"), uuid.toString());
									category.setBase64Image(uuid.toString());
								}
								
								// Saves the updated category whether or not its image was
								// replaced.
								CommonHelper.categoryDao.update(category);
							} catch (JSONException e) {
								//not update category
							}
						}
					}
					
				} catch (JSONException e) {
					
				}
				if (categories.length() >= stepSize) {
					counter++;
					if (counter >= minCounter) {
						counter = 0;
						delegate.updateProgress(1, 1, 1);
					}
				}
			}
			
			if (categories.length() < stepSize) {
				delegate.updateProgress(stepSize, stepSize, stepSize);
			}
			
		} else {
			delegate.updateProgress(stepSize, stepSize, stepSize);
		}
	}
	
	
	/**
	 * Applies advert records without reporting any progress; processData adds one unit after the
	 * call. Up to two images are handled per advert: the main image and a pin image, each stored
	 * under its own UUID file name.
	 */
	protected void importAdvertise(JSONArray advertises) {
		if (advertises != null && advertises.length() > 0) {
			
			for (int i = 0; i < advertises.length(); i++) {
				try {
					JSONObject advertisesObj = advertises.getJSONObject(i);
					Long id = advertisesObj.getLong("id");
					Advertise advertise;
					if (advertisesObj.has("delete")) {
						advertise = CommonHelper.advertiseDao.loadByRowId(id);
						if (advertise != null) {
							String img = advertise.getBase64Image();
							if (img == null || !img.equals("")) {
								deleteFileFormTemp(img);
							}
							
							CommonHelper.advertiseDao.delete(advertise);
						}
					} else {
						advertise = CommonHelper.advertiseDao.loadByRowId(id);
						if (advertise == null) {
							Advertise newAdvertise = new Advertise(id);
							try {
								newAdvertise.update(advertisesObj);
								if (advertisesObj.has("image_url")) {
									UUID uuid = UUID.randomUUID();
									Log.d("Loading file:", String.format("%s", uuid.toString()));
									loadFileFromNet(null, advertisesObj.getString("image_url"), uuid.toString());
									newAdvertise.setBase64Image(uuid.toString());
								}
								// The pin image is stored separately through setPinImageUrl. That
								// field holds a local temp-file name, not a URL.
								if (advertisesObj.has("pin_image_url")) {
									UUID uuid = UUID.randomUUID();
									Log.d("Loading file:", String.format("%s", uuid.toString()));
									loadFileFromNet(null, advertisesObj.getString("pin_image_url"), uuid.toString());
									newAdvertise.setPinImageUrl(uuid.toString());
								}
								// New adverts start with zero clicks and zero hits.
								// formatedAdvertises selects only adverts where one of these is
								// above zero, so a new advert has nothing to report at first.
								newAdvertise.setCurrentClicksCount(0);
								newAdvertise.setCurrentHitsCount(0);
								CommonHelper.advertiseDao.insert(newAdvertise);
							} catch (JSONException e) {
								//cant read adv
							}
						} else {
							try {
								advertise.update(advertisesObj);
								if (advertisesObj.has("image_url")) {
									UUID uuid = UUID.randomUUID();
									String img = advertise.getBase64Image();
									if (img == null || !img.equals("")) {
										deleteFileFormTemp(img);
									}
									
									Log.d("Loading file:", String.format("%s => %s", img, uuid.toString()));
									loadFileFromNet(null, advertisesObj.getString("image_url"), uuid.toString());
									advertise.setBase64Image(uuid.toString());
								}
								
								// The pin image is replaced in the same way as the main image, by
								// deleting the old file and downloading a new one under a fresh
								// UUID.
								if (advertisesObj.has("pin_image_url")) {
									UUID uuid = UUID.randomUUID();
									String img = advertise.getPinImageUrl();
									if (img == null || !img.equals("")) {
										deleteFileFormTemp(img);
									}
									
									Log.d("Loading file:", String.format("%s => %s", img, uuid.toString()));
									loadFileFromNet(null, advertisesObj.getString("pin_image_url"), uuid.toString());
									advertise.setPinImageUrl(uuid.toString());
								}
								CommonHelper.advertiseDao.update(advertise);
							} catch (JSONException e) {
								//cant update
							}
						}
						
					}
					
				} catch (JSONException e) {
					
				}
			}
		}
	}
	
	/**
	 * Inserts or updates pages by "id". There is no "delete" handling here, so records marked for
	 * deletion are applied as updates. A record that fails to parse is skipped.
	 */
	protected void importPages(JSONArray pages) {
		if (pages != null && pages.length() > 0) {
			for (int i = 0; i < pages.length(); i++) {
				try {
					JSONObject pageObj = pages.getJSONObject(i);
					Long id = pageObj.getLong("id");
					
					Page page = CommonHelper.pageDao.loadByRowId(id);
					if (page == null) {
						Page newPage = new Page(id);
						newPage.update(pageObj);
						CommonHelper.pageDao.insert(newPage);
					} else {
						page.update(pageObj);
						CommonHelper.pageDao.update(page);
					}
				} catch (JSONException e) {
					
				}
			}
		}
	}
	
	/**
	 * Inserts or updates languages. processData runs this first so that importCity can find the
	 * city's "language_id" among the stored rows.
	 */
	protected void importLanguages(JSONArray languages) {
		if (languages != null && languages.length() > 0) {
			for (int i = 0; i < languages.length(); i++) {
				try {
					JSONObject languageObj = languages.getJSONObject(i);
					Long id = languageObj.getLong("id");
					Language language = CommonHelper.languageDao.loadByRowId(id);
					if (language == null) {
						Language newLanguage = new Language(id);
						newLanguage.update(languageObj);
						CommonHelper.languageDao.insert(newLanguage);
					} else {
						language.update(languageObj);
						CommonHelper.languageDao.update(language);
					}
					
				} catch (JSONException e) {
					
				}
				
			}
		}
	}

	
	/**
	 * Inserts or updates category translations. processData passes a stepSize of 2, so for example
	 * 3 translations give minCounter 2 and a single tick after the second record, one unit rather
	 * than two.
	 */
	protected void importCategoryTranslations(JSONArray categoryTranslations, DataImporterDelegate delegate, int stepSize) {
		if (categoryTranslations != null && categoryTranslations.length() > 0) {
			int minCounter = (categoryTranslations.length() + stepSize - 1) / stepSize;
			int counter = 0;
			
			for (int i = 0; i < categoryTranslations.length(); i++) {
				try {
					JSONObject translationObj = categoryTranslations.getJSONObject(i);
					Long id = translationObj.getLong("id");
					
					CategoryTranslation translation = CommonHelper.categoryTranslationDao.loadByRowId(id);
					if (translation == null) {
						CategoryTranslation newTranslation = new CategoryTranslation(id);
						newTranslation.update(translationObj);
						CommonHelper.categoryTranslationDao.insert(newTranslation);
					} else {
						translation.update(translationObj);
						CommonHelper.categoryTranslationDao.update(translation);
					}
				} catch (JSONException e) {
					
				}
				if (categoryTranslations.length() >= stepSize) {
					counter++;
					if (counter >= minCounter) {
						counter = 0;
						delegate.updateProgress(1, 1, 1);
					}
				}
			}
			// Arrays shorter than stepSize report the full stepSize here. With a stepSize of 2,
			// only a one-record array takes this path.
			if (categoryTranslations.length() < stepSize) {
				delegate.updateProgress(stepSize, stepSize, stepSize);
			}
			
		} else {
			delegate.updateProgress(stepSize, stepSize, stepSize);
		}
	}
	
	/**
	 * Inserts or updates event translations, reporting progress as importPoints does. processData
	 * passes a stepSize of 10.
	 */
	protected void importEventTranslations(JSONArray eventTranslations, DataImporterDelegate delegate, int stepSize) {
		if (eventTranslations != null && eventTranslations.length() > 0) {
			int minCounter = (eventTranslations.length() + stepSize - 1) / stepSize;
			int counter = 0;
			
			for (int i = 0; i < eventTranslations.length(); i++) {
				try {
					JSONObject translationObj = eventTranslations.getJSONObject(i);
					Long id = translationObj.getLong("id");
					
					EventTranslation translation = CommonHelper.eventTranslationDao.loadByRowId(id);
					if (translation == null) {
						EventTranslation newTranslation = new EventTranslation(id);
						newTranslation.update(translationObj);
						CommonHelper.eventTranslationDao.insert(newTranslation);
					} else {
						translation.update(translationObj);
						CommonHelper.eventTranslationDao.update(translation);
					}
				} catch (JSONException e) {
					
				}
				if (eventTranslations.length() >= stepSize) {
					counter++;
					if (counter >= minCounter) {
						counter = 0;
						delegate.updateProgress(1, 1, 1);
					}
				}
			}
			if (eventTranslations.length() < stepSize) {
				delegate.updateProgress(stepSize, stepSize, stepSize);
			}
		} else {
			delegate.updateProgress(stepSize, stepSize, stepSize);
		}
	}
	
	/**
	 * Inserts or updates POI translations, reporting progress as importPoints does. processData
	 * passes a stepSize of 20.
	 */
	protected void importPoiTranslations(JSONArray poiTranslations, DataImporterDelegate delegate, int stepSize) {
		if (poiTranslations != null && poiTranslations.length() > 0) {
			int minCounter = (poiTranslations.length() + stepSize - 1) / stepSize;
			int counter = 0;
			
			for (int i = 0; i < poiTranslations.length(); i++) {
				try {
					JSONObject translationObj = poiTranslations.getJSONObject(i);
					Long id = translationObj.getLong("id");
					PoiTranslation translation = CommonHelper.poiTranslationDao.loadByRowId(id);
					if (translation == null) {
						PoiTranslation newTranslation = new PoiTranslation(id);
						newTranslation.update(translationObj);
						CommonHelper.poiTranslationDao.insert(newTranslation);
					} else {
						translation.update(translationObj);
						CommonHelper.poiTranslationDao.update(translation);
					}
				} catch (JSONException e) {
					
				}
				if (poiTranslations.length() >= stepSize) {
					counter++;
					if (counter >= minCounter) {
						counter = 0;
						delegate.updateProgress(1, 1, 1);
					}
				}
				
			}
			if (poiTranslations.length() < stepSize) {
				delegate.updateProgress(stepSize, stepSize, stepSize);
			}
		} else {
			delegate.updateProgress(stepSize, stepSize, stepSize);
		}
	}
	
	/**
	 * Inserts or updates page translations without reporting any progress. processData sends one
	 * unit after this call.
	 */
	protected void importPageTranslations(JSONArray pageTranslations) {
		if (pageTranslations != null && pageTranslations.length() > 0) {
			for (int i = 0; i < pageTranslations.length(); i++) {
				try {
					JSONObject translationObj = pageTranslations.getJSONObject(i);
					Long id = translationObj.getLong("id");
					
					PageTranslation pageTranslation = CommonHelper.pageTranslationDao.loadByRowId(id);
					if (pageTranslation == null) {
						PageTranslation newTranslation = new PageTranslation(id);
						newTranslation.update(translationObj);
						CommonHelper.pageTranslationDao.insert(newTranslation);
					} else {
						pageTranslation.update(translationObj);
						CommonHelper.pageTranslationDao.update(pageTranslation);
					}
				} catch (JSONException e) {
					
				}
			}
		}
	}
	
	/**
	 * Runs two independent steps, each in its own try block catching Exception, so a failure in
	 * one does not stop the other. The first sets the default language when "language_id" names a
	 * stored language. The second replaces the splash image when "splash_url" is present; without
	 * it, the old splash is kept.
	 */
	protected void importCity(JSONObject city) {
		try {
			Long languageId = city.getLong("language_id");
			Language language = CommonHelper.languageDao.loadByRowId(languageId);
			if (language != null) {
				helper.setDefaultLanguage(language);
			}
		} catch (Exception e) {
		}
		
		try {
			String img_url = city.getString("splash_url");
			String img = helper.getSplashImageName();
			
			UUID uuid = UUID.randomUUID();
			// "new" is used only as the old-name text in the log line below. It is never passed to
			// deleteFileFormTemp.
			if (img == null || img.equals("")) {
				img = "new";
				
			} else {
				deleteFileFormTemp(img);
			}
			Log.d("Loading file:", String.format("%s => %s", img, uuid.toString()));
			loadFileFromNet(null, img_url, uuid.toString());
			// Stores the fresh UUID as the splash file name after the download attempt has
			// finished.
			helper.setSplashImageName(uuid.toString());
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Inserts or updates pollings. A new polling starts neither ready to send nor sent, so
	 * getReadyPollingAnswers skips it until the app sets IsReadyToSend. An existing row only goes
	 * through update here.
	 */
	protected void importPolling(JSONArray poll) {
		if (poll != null && poll.length() > 0) {
			for (int i = 0; i < poll.length(); i++) {
				try {
					JSONObject pollObj = poll.getJSONObject(i);
					Long id = pollObj.getLong("id");
					Polling polling = CommonHelper.pollingDao.loadByRowId(id);
					if (polling == null) {
						Polling newPolling = new Polling(id);
						newPolling.update(pollObj);
						newPolling.setIsSended(false);
						newPolling.setIsReadyToSend(false);
						CommonHelper.pollingDao.insert(newPolling);
					} else {
						polling.update(pollObj);
						CommonHelper.pollingDao.update(polling);
					}
				} catch (JSONException e) {
					//cant read
				}
			}
		}
	}
	
	/**
	 * Inserts or updates polling translations by "id". Records that fail to parse are skipped.
	 */
	protected void importPollingTranslation(JSONArray pollTransl) {
		if (pollTransl != null && pollTransl.length() > 0) {
			for (int i = 0; i < pollTransl.length(); i++) {
				try {
					JSONObject translObj = pollTransl.getJSONObject(i);
					Long id = translObj.getLong("id");
					PollingTranslation pollingTranslation = CommonHelper.pollingTranslationDao.loadByRowId(id);
					if (pollingTranslation == null) {
						PollingTranslation newPollingTranslation = new PollingTranslation(id);
						newPollingTranslation.update(translObj);
						CommonHelper.pollingTranslationDao.insert(newPollingTranslation);
					} else {
						pollingTranslation.update(translObj);
						CommonHelper.pollingTranslationDao.update(pollingTranslation);
					}
				} catch (JSONException e) {
					//cant inport
				}
			}
		}
	}
	
	/**
	 * Inserts or updates poll answers. Records that fail to parse are skipped.
	 */
	protected void importPollAnswer(JSONArray pollAnswers) {
		if (pollAnswers != null && pollAnswers.length() > 0) {
			for (int i = 0; i < pollAnswers.length(); i++) {
				try {
					JSONObject pollObj = pollAnswers.getJSONObject(i);
					Long id = pollObj.getLong("id");
					PollAnswer pollAnswer = CommonHelper.pollAnswerDao.loadByRowId(id);
					if (pollAnswer == null) {
						PollAnswer newPollAnswer = new PollAnswer(id);
						newPollAnswer.update(pollObj);
						CommonHelper.pollAnswerDao.insert(newPollAnswer);
					} else {
						pollAnswer.update(pollObj);
						CommonHelper.pollAnswerDao.update(pollAnswer);
					}
				} catch (JSONException e) {
					//cant import
				}
			}
		}
	}
	
	/**
	 * Inserts or updates poll answer translations by "id". A record that fails to parse is
	 * skipped.
	 */
	protected void importPollAnswerTranslation(JSONArray pollAnsTransl) {
		if (pollAnsTransl != null && pollAnsTransl.length() > 0) {
			for (int i = 0; i < pollAnsTransl.length(); i++) {
				try {
					JSONObject translObj = pollAnsTransl.getJSONObject(i);
					Long id = translObj.getLong("id");
					PollAnswerTranslation pollAnswerTranslation = CommonHelper.pollAnswerTranslationDao.loadByRowId(id);
					if (pollAnswerTranslation == null) {
						PollAnswerTranslation newPollingTranslation = new PollAnswerTranslation(id);
						newPollingTranslation.update(translObj);
						CommonHelper.pollAnswerTranslationDao.insert(newPollingTranslation);
					} else {
						pollAnswerTranslation.update(translObj);
						CommonHelper.pollAnswerTranslationDao.update(pollAnswerTranslation);
					}
				} catch (JSONException e) {
					//cant import
				}
			}
		}
	}

	/**
	 * Applies track records with the same delete, update and insert and image scheme as
	 * importPoints. processData passes a stepSize of 2, so for example 5 tracks give minCounter 3
	 * and a single tick after the third record.
	 */
	protected void importTracks(JSONArray tracks, DataImporterDelegate delegate, int stepSize) {
		if (tracks != null && tracks.length() > 0) {
			int minCounter = (tracks.length() + stepSize - 1) / stepSize;
			int counter = 0;
			
			for (int i = 0; i < tracks.length(); i++) {
				try {
					JSONObject trackObj = tracks.getJSONObject(i);
					Long id = trackObj.getLong("id");
					Track track;
					if (trackObj.has("delete")) {
						track = CommonHelper.trackDao.loadByRowId(id);
						if (track != null) {
							String img = track.getBase64Image();
							if (img != null && !img.equals("")) {
								deleteFileFormTemp(img);
							}
							CommonHelper.trackDao.delete(track);
						}
						
					} else {
						track = CommonHelper.trackDao.loadByRowId(id);
						if (track == null) {
							Track newTrack = new Track(id);
							try {
								newTrack.update(trackObj);
								if (trackObj.has("image_url")) {
									UUID uuid = UUID.randomUUID();
									Log.d("Loading file:", String.format("%s", uuid.toString()));
									loadFileFromNet(null, trackObj.getString("image_url"), uuid.toString());
									newTrack.setBase64Image(uuid.toString());
								}
								CommonHelper.trackDao.insert(newTrack);
							} catch (JSONException e) {
								//cant read track
							}
						} else {
							try {
								track.update(trackObj);
								if (trackObj.has("image_url")) {
									UUID uuid = UUID.randomUUID();
									String img = track.getBase64Image();
									if (img == null || !img.equals("")) {
										deleteFileFormTemp(img);
									}
									Log.d("Loading file:", String.format("%s => %s", img, uuid.toString()));
									loadFileFromNet(null, trackObj.getString("image_url"), uuid.toString());
									track.setBase64Image(uuid.toString());
								}
								CommonHelper.trackDao.update(track);
							} catch (JSONException e) {
								//cant update track
							}
						}
					}
					
				} catch (JSONException e) {
					
				}
				if (tracks.length() >= stepSize) {
					counter++;
					if (counter >= minCounter) {
						counter = 0;
						delegate.updateProgress(1, 1, 1);
					}
				}
			}
			if (tracks.length() < stepSize) {
				delegate.updateProgress(stepSize, stepSize, stepSize);
			}
			
		} else {
			delegate.updateProgress(stepSize, stepSize, stepSize);
		}
	}
	
	/**
	 * Inserts or updates track translations. processData passes a stepSize of 3, so for example 9
	 * translations give minCounter 3 and ticks after records 3, 6 and 9.
	 */
	protected void importTrackTranslations(JSONArray trackTranslations, DataImporterDelegate delegate, int stepSize) {
		if (trackTranslations != null && trackTranslations.length() > 0) {
			int minCounter = (trackTranslations.length() + stepSize - 1) / stepSize;
			int counter = 0;
			
			for (int i = 0; i < trackTranslations.length(); i++) {
				try {
					JSONObject translationObj = trackTranslations.getJSONObject(i);
					Long id = translationObj.getLong("id");
					
					TrackTranslation translation = CommonHelper.trackTranslationDao.loadByRowId(id);
					if (translation == null) {
						TrackTranslation newTranslation = new TrackTranslation(id);
						newTranslation.update(translationObj);
						CommonHelper.trackTranslationDao.insert(newTranslation);
					} else {
						translation.update(translationObj);
						CommonHelper.trackTranslationDao.update(translation);
					}
				} catch (JSONException e) {
					
				}
				if (trackTranslations.length() >= stepSize) {
					counter++;
					if (counter >= minCounter) {
						counter = 0;
						delegate.updateProgress(1, 1, 1);
					}
				}
			}
			if (trackTranslations.length() < stepSize) {
				delegate.updateProgress(stepSize, stepSize, stepSize);
			}
			
		} else {
			delegate.updateProgress(stepSize, stepSize, stepSize);
		}
	}
	
	/**
	 * Inserts or updates trackpoints. processData passes a stepSize of 6, so for example exactly 6
	 * trackpoints give minCounter 1 and one tick per record, six in all.
	 */
	protected void importTrackpoints(JSONArray trackpoints, DataImporterDelegate delegate, int stepSize) {
		if (trackpoints != null && trackpoints.length() > 0) {
			int minCounter = (trackpoints.length() + stepSize - 1) / stepSize;
			int counter = 0;
			
			for (int i = 0; i < trackpoints.length(); i++) {
				try {
					JSONObject trackpointObj = trackpoints.getJSONObject(i);
					Long id = trackpointObj.getLong("id");
					
					Trackpoint trackpoint = CommonHelper.trackpointDao.loadByRowId(id);
					if (trackpoint == null) {
						Trackpoint newTrackpoint = new Trackpoint(id);
						newTrackpoint.update(trackpointObj);
						CommonHelper.trackpointDao.insert(newTrackpoint);
					} else {
						trackpoint.update(trackpointObj);
						CommonHelper.trackpointDao.update(trackpoint);
					}
				} catch (JSONException e) {
					
				}
				if (trackpoints.length() >= stepSize) {
					counter++;
					if (counter >= minCounter) {
						counter = 0;
						delegate.updateProgress(1, 1, 1);
					}
				}	
				
			}
			if (trackpoints.length() < stepSize) {
				delegate.updateProgress(stepSize, stepSize, stepSize);
			}
			
		} else {
			delegate.updateProgress(stepSize, stepSize, stepSize);
		}
	}
	
	/**
	 * Deletes, updates or inserts advert categories by "id". No image files are involved, so a
	 * delete only removes the row. No progress is reported.
	 */
	protected void importAdvertiseCategories(JSONArray advertiseCategories) {
		if (advertiseCategories != null && advertiseCategories.length() > 0) {
			
			for (int i = 0; i < advertiseCategories.length(); i++) {
				try {
					JSONObject categoryObj = advertiseCategories.getJSONObject(i);
					Long id = categoryObj.getLong("id");
					AdvertiseCategories category;
					if (categoryObj.has("delete")) {
						category = CommonHelper.advertiseCategoriesDao.loadByRowId(id);
						if (category != null) {
							CommonHelper.advertiseCategoriesDao.delete(category);
						}
					} else {
						category = CommonHelper.advertiseCategoriesDao.loadByRowId(id);
						if (category == null) {
							AdvertiseCategories newCategory = new AdvertiseCategories(id);
							try {
								newCategory.update(categoryObj);
								CommonHelper.advertiseCategoriesDao.insert(newCategory);
							} catch (JSONException e) {
								//cant read category
							}
						} else {
							try {
								category.update(categoryObj);
								CommonHelper.advertiseCategoriesDao.update(category);
							} catch (JSONException e) {
								//cant update
							}
						}
						
					}
					
				} catch (JSONException e) {
					
				}
			}
		}
	}

	/**
	 * Deletes, updates or inserts notification messages by "id" without image handling. A record
	 * whose update fails is neither inserted nor saved.
	 */
	protected void importNotifications(JSONArray notifications) {
		if (notifications != null && notifications.length() > 0) {
			
			for (int i = 0; i < notifications.length(); i++) {
				try {
					JSONObject notificationObj = notifications.getJSONObject(i);
					Long id = notificationObj.getLong("id");
					Notification notification;
					if (notificationObj.has("delete")) {
						notification = CommonHelper.notificationDao.loadByRowId(id);
						if (notification != null) {
							CommonHelper.notificationDao.delete(notification);
						}
					} else {
						notification = CommonHelper.notificationDao.loadByRowId(id);
						if (notification == null) {
							Notification newNotification = new Notification(id);
							try {
								newNotification.update(notificationObj);
								CommonHelper.notificationDao.insert(newNotification);
							} catch (JSONException e) {
								//cant read notification
							}
						} else {
							try {
								notification.update(notificationObj);
								CommonHelper.notificationDao.update(notification);
							} catch (JSONException e) {
								//cant update
							}
						}
						
					}
					
				} catch (JSONException e) {
					
				}
			}
		}
	}
	
	/**
	 * Runs the imports in a fixed order, one try block per reply key, so a missing or malformed
	 * array skips only its own stage. The step sizes 20, 20, 10, 10, 5, 2, 2, 3 and 6 plus eleven
	 * single-unit calls add up to 89 for a full pass. Callers then send 100.
	 */
	protected void processData(JSONObject dataJSONObject, DataImporterDelegate delegate) {
		try {
			// Languages come first so that importCity can resolve the city's language_id.
			JSONArray languages = dataJSONObject.getJSONArray("languages");
			importLanguages(languages);
		} catch (JSONException e) {
		}
		delegate.updateProgress(1,1,1);
		
		try {
			JSONObject city = dataJSONObject.getJSONObject("city");
			importCity(city);
		} catch (JSONException e) {
		}
		
		delegate.updateProgress(1,1,1);
		

		try {
			JSONArray points = dataJSONObject.getJSONArray("points");
			// When the "points" key is missing, the catch block reports the stage's 20 directly,
			// so progress stays the same as for an empty array.
			importPoints(points, delegate, 20);
		} catch (JSONException e) {
			delegate.updateProgress(20, 20, 20);
		}
		
		try {
			JSONArray poiTranslations = dataJSONObject.getJSONArray("point_translations");
			importPoiTranslations(poiTranslations, delegate, 20);
		} catch (JSONException e) {
			delegate.updateProgress(20, 20, 20);
		}
		

		try {
			JSONArray events = dataJSONObject.getJSONArray("events");
			importEvents(events, delegate, 10);
		} catch (JSONException e) {
			delegate.updateProgress(10, 10, 10);
		}
		
		try {
			JSONArray eventTranslations = dataJSONObject.getJSONArray("event_translations");
			importEventTranslations(eventTranslations, delegate, 10);
		} catch (JSONException e) {
			delegate.updateProgress(10, 10, 10);
		}
	
		try {
			JSONArray categories = dataJSONObject.getJSONArray("categories");
			importCategories(categories, delegate, 5);
		} catch (JSONException e) {
			delegate.updateProgress(5, 5, 5);
		}
		
		try {
			JSONArray categoryTranslations = dataJSONObject.getJSONArray("category_translations");
			importCategoryTranslations(categoryTranslations, delegate, 2);
		} catch (JSONException e) {
			delegate.updateProgress(2, 2, 2);
		}
		
		try {
			JSONArray advertises = dataJSONObject.getJSONArray("advertises");
			importAdvertise(advertises);
		} catch (JSONException e) {
		}
		delegate.updateProgress(1,1,1);

		try {
			JSONArray pages = dataJSONObject.getJSONArray("pages");
			importPages(pages);
		} catch (JSONException e) {
		}
		delegate.updateProgress(1,1,1);
		

		try {
			JSONArray pageTranslations = dataJSONObject.getJSONArray("page_translations");
			importPageTranslations(pageTranslations);
		} catch (JSONException e) {
		}
		delegate.updateProgress(1,1,1);
		
		try {
			JSONArray pollings = dataJSONObject.getJSONArray("pollings");
			importPolling(pollings);
		} catch (JSONException e) {
		}
		delegate.updateProgress(1,1,1);
		
		try {
			JSONArray pollingTranslations = dataJSONObject.getJSONArray("polling_translations");
			importPollingTranslation(pollingTranslations);
		} catch (JSONException e) {
		}
		delegate.updateProgress(1,1,1);
		
		try {
			JSONArray pollAnswers = dataJSONObject.getJSONArray("poll_answers");
			importPollAnswer(pollAnswers);
		} catch (JSONException e) {
		}
		delegate.updateProgress(1,1,1);
		
		try {
			JSONArray pollAnswerTranslations = dataJSONObject.getJSONArray("poll_answer_translations");
			importPollAnswerTranslation(pollAnswerTranslations);
		} catch (JSONException e) {
		}
		delegate.updateProgress(1,1,1);
		
		try {
			// The tracks, track translations and trackpoints stages have no fallback progress call
			// in their catch blocks. When their arrays are absent, those 11 units are never
			// reported.
			JSONArray tracks = dataJSONObject.getJSONArray("tracks");
			importTracks(tracks, delegate, 2);
		} catch (JSONException e) {
		}
		
		try {
			JSONArray trackTranslations = dataJSONObject.getJSONArray("track_translations");
			importTrackTranslations(trackTranslations, delegate, 3);
		} catch (JSONException e) {
		}
		
		try {
			JSONArray trackpoints = dataJSONObject.getJSONArray("trackpoints");
			importTrackpoints(trackpoints, delegate, 6);
		} catch (JSONException e) {
		}
		
		try {
			JSONArray advertisesCategories = dataJSONObject.getJSONArray("advertise_categories");
			importAdvertiseCategories(advertisesCategories);
		} catch (JSONException e) {
		}
		delegate.updateProgress(1,1,1);
		
		try {
			JSONArray notifications = dataJSONObject.getJSONArray("notification_messages");
			importNotifications(notifications);
		} catch (JSONException e) {
		}
		delegate.updateProgress(1,1,1);
		
		try {
			// Photos come after notifications and report no progress.
			JSONArray photos = dataJSONObject.getJSONArray("photos");
			importPhotos(photos);
		} catch (JSONException e) {
		}
		
		
		// The reply's datetime is stored only after every stage has run. Records that failed to
		// parse were skipped, so the next diff starts from this datetime anyway.
		storeLastUpdateDate(dataJSONObject);
	}
	
	/**
	 * Requests the full city data with only the common fields. It returns true only when a JSON
	 * reply was parsed and processed. The final 100 progress call is sent in both cases.
	 */
	public boolean importCityData(DataImporterDelegate delegate) {
		boolean result = false;
		JSONObject jsonResult = postRequest(LOAD_CITY_API_KEY, null);
		if (jsonResult != null) {
			// A full load that included device details and got this acknowledgement clears the
			// helper's flag, so later requests stop sending "device_info".
			if (jsonResult.has("device_info_recived")) {
				helper.storeRequireDeviceUpdate(false);
			}
			
			processData(jsonResult, delegate);
			delegate.updateProgress(100, 100, 100);
			result = true;
		} else {
			delegate.updateProgress(100, 100, 100);
		}
		
		return result;
	}
	
	/**
	 * For each polling that is ready to send and not yet sent, takes the first selected answer. A
	 * polling with no selected answer adds nothing to the list.
	 */
	private List<PollAnswer> getReadyPollingAnswers() {
		List<PollAnswer> result = new ArrayList<PollAnswer>();
		List<Polling> pollings = CommonHelper.pollingDao.queryBuilder().where(PollingDao.Properties.IsReadyToSend.eq(true), PollingDao.Properties.IsSended.eq(false)).list();
		
		for (int i=0; i < pollings.size(); i++) {
			Polling poll = pollings.get(i);
			List<PollAnswer> answers = CommonHelper.pollAnswerDao.queryBuilder().where(PollAnswerDao.Properties.IsSelected.eq(true), PollAnswerDao.Properties.PollingId.eq(poll.getId())).list();
			if (answers.size() > 0) {
				result.add(answers.get(0));
			}
			
		}
		
		return result;
	}
	
	/**
	 * Serialises the ready answers as a JSON array of objects holding "polling_id" and
	 * "answer_id". For example, two ready pollings give a two-element array string. It returns
	 * null when nothing is ready, so updateCityData leaves the field out.
	 */
	private String formatedPollingAnswers() {
		List<PollAnswer> answers = getReadyPollingAnswers();
		
		if (answers.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < answers.size(); i++) {
				JSONObject object = new JSONObject();
				PollAnswer answer = answers.get(i);
				
				try {
					object.put("polling_id", answer.getPollingId());
				} catch (JSONException e) { //can't add poling id
				}
				try {
					object.put("answer_id", answer.getId());
				} catch (JSONException e) { //can't inser answer
				}
				jsonArray.put(object);
				
			}
			
			return jsonArray.toString();
		}
		
		
		return null;
	}

	/**
	 * Uses the same query as getReadyPollingAnswers and marks each match as sent, so the next diff
	 * request does not send it again. updateCityData calls it only when the reply has
	 * "polling_recived".
	 */
	private void resetAllPendingPollings() {
		List<Polling> pollings = CommonHelper.pollingDao.queryBuilder().where(PollingDao.Properties.IsReadyToSend.eq(true), PollingDao.Properties.IsSended.eq(false)).list();
		
		for (int i = 0; i < pollings.size(); i++) {
			Polling polling = pollings.get(i);
			polling.setIsSended(true);
			CommonHelper.pollingDao.update(polling);
		}
	}
	
	/**
	 * Collects POIs with ReadyToSend true and Sended false into a JSON array of objects holding
	 * "id" and "rating". It returns null when there are none.
	 */
	private String formatedRatings() {
		List<Poi> points = CommonHelper.poiDao.queryBuilder().where(PoiDao.Properties.ReadyToSend.eq(true), PoiDao.Properties.Sended.eq(false)).list();
		
		if (points.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < points.size(); i++) {
				JSONObject object = new JSONObject();
				Poi poi = points.get(i);
				
				try {
					object.put("id", poi.getId());
				} catch (JSONException e) { //can't add poi id
				}
				try {
					object.put("rating", poi.getCurrentRating());
				} catch (JSONException e) { //can't add rating
				}
				jsonArray.put(object);
				
			}
			
			return jsonArray.toString();
		}
		
		
		return null;
	}
	
	/**
	 * Selects adverts whose click count or hit count is above zero and serialises each one's id,
	 * clicks_count and hits_count. For example, an advert with 0 clicks and 4 hits is included. It
	 * returns null when none match.
	 */
	private String formatedAdvertises() {
		List<Advertise> advertises = CommonHelper.advertiseDao.queryBuilder().whereOr(AdvertiseDao.Properties.CurrentClicksCount.gt(0), AdvertiseDao.Properties.CurrentHitsCount.gt(0)).list();
		
		if (advertises.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < advertises.size(); i++) {
				JSONObject object = new JSONObject();
				Advertise adv = advertises.get(i);
				
				try {
					object.put("id", adv.getId());
				} catch (JSONException e) { //can't add advertise id
				}
				try {
					object.put("clicks_count", adv.getCurrentClicksCount());
				} catch (JSONException e) { //can't add clicks count
				}
				
				try {
					object.put("hits_count", adv.getCurrentHitsCount());
				} catch (JSONException e) { //can't add hits count
				}
				jsonArray.put(object);
				
			}
			
			return jsonArray.toString();
		}
		
		
		return null;
	}
	
	/**
	 * Marks every pending rating as sent, using the same ReadyToSend and not-Sended query as
	 * formatedRatings.
	 */
	private void resetAllPendingRatings() {
		List<Poi> points = CommonHelper.poiDao.queryBuilder().where(PoiDao.Properties.ReadyToSend.eq(true), PoiDao.Properties.Sended.eq(false)).list();
		
		for (int i = 0; i < points.size(); i++) {
			Poi point = points.get(i);
			point.setSended(true);
			CommonHelper.poiDao.update(point);
		}
	}
	
	/**
	 * Sets both counters to zero on every advert that formatedAdvertises would select. After this,
	 * those adverts drop out of the next report until new clicks or hits are recorded.
	 */
	private void resetAllPendingAdvertisesStatistics() {
		List<Advertise> advertises = CommonHelper.advertiseDao.queryBuilder().whereOr(AdvertiseDao.Properties.CurrentClicksCount.gt(0), AdvertiseDao.Properties.CurrentHitsCount.gt(0)).list();
		
		for (int i = 0; i < advertises.size(); i++) {
			Advertise advertise = advertises.get(i);
			advertise.setCurrentClicksCount(0);
			advertise.setCurrentHitsCount(0);
			CommonHelper.advertiseDao.update(advertise);
		}
	}
	
	/**
	 * Sends the stored datetime and any pending data, then applies the server's acknowledgements
	 * before importing the diff. It returns false only when no JSON reply was parsed.
	 * actualizationEnds is called in both the success and the failure branch.
	 */
	public boolean updateCityData(DataImporterDelegate delegate) {
		boolean result = true;
		// The capacity of 2 is only an initial size hint; the list grows as the optional fields
		// and the common fields from postRequest are added.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("datetime", getLastUpdateAtString()));
		String pollings = formatedPollingAnswers();
		if (pollings != null) {
			nameValuePairs.add(new BasicNameValuePair(POLLING_ANSWERS_KEY, pollings));
		}
		
		String ratings = formatedRatings();
		if (ratings != null) {
			nameValuePairs.add(new BasicNameValuePair(RATINGS_KEY, ratings));
		}
		
		String statistics = formatedAdvertises();
		if (statistics != null) {
			nameValuePairs.add(new BasicNameValuePair(ADVERTISES_STATS_KEY, statistics));
		}
		
		JSONObject jsonResult = postRequest(UPDATE_CITY_API_KEY, nameValuePairs);
		if (jsonResult != null) {
			if (jsonResult.has("polling_recived")) {
				resetAllPendingPollings();
			}
			
			if (jsonResult.has("ratings_recived")) {
				resetAllPendingRatings();
			}
			
			if (jsonResult.has("advertises_statistics_recived")) {
				resetAllPendingAdvertisesStatistics();
			}
			
			// The two device flags are checked in this order. A reply carrying both
			// "device_info_recived" and "request_device_info" leaves the flag set to true.
			if (jsonResult.has("device_info_recived")) {
				helper.storeRequireDeviceUpdate(false);
			}
			
			if (jsonResult.has("request_device_info")) {
				helper.storeRequireDeviceUpdate(true);
			}
			
			processData(jsonResult, delegate);
			delegate.updateProgress(100, 100, 100);
			// The server message goes to the delegate after the data has been imported and
			// progress has reached 100, and before actualizationEnds.
			if (jsonResult.has(SERVER_MESSAGE)) {
				try {
					delegate.reciveMessage(jsonResult.getString(SERVER_MESSAGE));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			delegate.actualizationEnds();
		} else {
			delegate.updateProgress(100, 100, 100);
			delegate.actualizationEnds();
			result = false;
		}
		return result;
	}
	
	/**
	 * Deletes, updates or inserts photo records. A delete removes both the thumbnail and the
	 * full-image temp files. When "image_url" is present, only the thumbnail is downloaded, from
	 * the thumb URL that update() has just read, and the full-image path is set to empty.
	 */
	protected void importPhotos(JSONArray photos) {
		if (photos != null && photos.length() > 0) {
			
			for (int i = 0; i < photos.length(); i++) {
				try {
					JSONObject photoObj = photos.getJSONObject(i);
					Long id = photoObj.getLong("id");
					if (id != null) { 
						Photo photo;
						if (photoObj.has("delete")) {
							photo = CommonHelper.photoDao.loadByRowId(id);
							if (photo != null) {
								String img = photo.getThumbLocalPath();
								if (img != null && !img.equals("")) {
									deleteFileFormTemp(img);
								}
								
								img = photo.getImageLocalPath();
								if (img != null && !img.equals("")) {
									deleteFileFormTemp(img);
								}
								
								
								CommonHelper.photoDao.delete(photo);
							}
						} else {
							photo = CommonHelper.photoDao.loadByRowId(id);
							if (photo == null) {
								Photo newPhoto = new Photo(id);
								try {
									newPhoto.update(photoObj);
									if (photoObj.has("image_url")) {
										UUID uuid = UUID.randomUUID();

										String thumb_url = newPhoto.getThumbUrl();
										
										Log.d("Loading file:", String.format("%s => %s", thumb_url, uuid.toString()));
										loadFileFromNet(null, thumb_url, uuid.toString());
										newPhoto.setThumbLocalPath(uuid.toString());
										// An empty full-image path marks the full image as not yet
										// downloaded for this photo.
										newPhoto.setImageLocalPath("");
									}
									CommonHelper.photoDao.insert(newPhoto);
								} catch (JSONException e) {
									//cant read photo
								}
							} else {
								try {
									photo.update(photoObj);
									if (photoObj.has("image_url")) {
										String thumbImg = photo.getThumbLocalPath();
										if (thumbImg != null && !thumbImg.equals("")) {
											deleteFileFormTemp(thumbImg);
										}
										
										
										// Any old full-size file is deleted and its path cleared,
										// so a later full-image download starts fresh for the
										// updated photo.
										String fullImg = photo.getImageLocalPath();
										if (fullImg != null && !fullImg.equals("")) {
											deleteFileFormTemp(fullImg);
											photo.setImageLocalPath("");
										}
										
										String thumb_url = photo.getThumbUrl();
										UUID uuid = UUID.randomUUID();
										Log.d("Loading file:", String.format("%s => %s", thumb_url, uuid.toString()));
										loadFileFromNet(null, thumb_url, uuid.toString());
										photo.setThumbLocalPath(uuid.toString());
									}
									CommonHelper.photoDao.update(photo);
								} catch (JSONException e) {
									//cant update
								}
							}
							
						}
					}
					
				} catch (JSONException e) {
					
				}
			}
		}
	}
	
	/**
	 * Downloads SERVER_URL plus the given path with a GET request into the temp file named
	 * fileName. It returns true only when the copy loop finishes. A zero Content-Length creates no
	 * file and returns false. Malformed URLs and I/O errors are swallowed and also return false.
	 */
	@Override
	public boolean loadFileFromNet(DataImporterDelegate delegate, String path, String fileName) {
		boolean result = false;
		try {
			URL url = new URL(SERVER_URL + path);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
			byte[] buffer;
			int contentSize = urlConnection.getContentLength();
			int contentSizeCounter = 0;
			if (contentSize != 0) {
				InputStream inputStream = urlConnection.getInputStream();
				String filePath = getPathForTempFile(fileName);
				File file = new File(filePath);
				FileOutputStream fileOutput = new FileOutputStream(file);
				buffer = new byte[APP_DOWNLOAD_BUFFER_SIZE];
				int bufferLength = 0;
				// Copies the stream in chunks of APP_DOWNLOAD_BUFFER_SIZE until read returns -1.
				// It reports the percentage, bytes so far and total; for example, 5000 bytes of
				// 20000 give 25. Every call in this class passes a null delegate, so no progress
				// is reported from here.
				while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
				    	fileOutput.write(buffer, 0, bufferLength);
				    	contentSizeCounter += bufferLength;
				    	if (delegate != null) {
				    		delegate.updateProgress((int)((float)contentSizeCounter / (float) contentSize * 100), contentSizeCounter, contentSize);
				    	}
				}
					
				fileOutput.close();
				inputStream.close();
				urlConnection.disconnect();
				buffer = null;
				result = true;
			}

		} catch (MalformedURLException e) {
			
		} catch (IOException e) {
			
		}
		
		return result;
	}
	
	/**
	 * Downloads the map pin image for an index only when its temp file is not already there. The
	 * request uses a chart URL with the index written into its query, and the file is saved as
	 * "pin_" followed by the index.
	 */
	public void cachePinWithIndex(int index) {
		String path = getPathForTempFile(getPinNameForIndex(index));
		if (fileExists(path) == false) {
			loadFileFromNet(null, String.format("http://chart.apis.google.com/chart?chst=d_map_pin_letter&chld=%d|FE6256|000000", index), getPinNameForIndex(index));
		}
		
	}
	
	/**
	 * Gives the temp-file name for a pin, for example "pin_7" for index 7. cachePinWithIndex uses
	 * the same name both to check for the file and to save it.
	 */
	public String getPinNameForIndex(int index) {
		return String.format("pin_%d", index);
	}
	
	/**
	 * Registers a GCM id with the server, sending the stored datetime and the common fields. It
	 * returns true only when a reply was parsed and contains "device_registered_sucessfull". A
	 * failed request gives false.
	 */
	public boolean registerGCMServiceId(String gcmAppId) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("datetime", getLastUpdateAtString()));
		nameValuePairs.add(new BasicNameValuePair("gcm_id", gcmAppId));
		JSONObject jsonResult = postRequest(REGISTER_GCM_API_KEY, nameValuePairs);
		
		if (jsonResult != null && jsonResult.has("device_registered_sucessfull")) {
			return true;
		} else {
			return false;
		}
	}
	

}
