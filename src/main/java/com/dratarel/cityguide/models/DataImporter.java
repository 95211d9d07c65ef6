/*
 * Copies bundled or downloaded data into the app's own database. Each import method opens a
 * separate SQLite file and counts the rows of one source table. It then reads that table in pages
 * of MAX_COPY_BY_STEP rows and writes entities through the given DAO, plus per-language
 * translations through the DAOs in CommonHelper. Progress goes to an optional
 * DataImporterDelegate. The static importHooks gets an event before each import and another only
 * after a successful one. File helpers stage downloads, raw resources and unpacked zip archives in
 * a private temp folder, and copyDatabase writes raw resources straight over the main database
 * file.
 */
package com.dratarel.cityguide.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import com.dratarel.cityguide.utils.CommonHelper;
import com.dratarel.cityguide.utils.ZipHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class DataImporter {
	/**
	 * Page size for every import loop, so one cursor never holds more than 100 source rows.
	 */
	protected static final int MAX_COPY_BY_STEP = 100; 
	protected static final int COPY_BUFFER_SIZE = 1024;
	public static final int APP_DOWNLOAD_BUFFER_SIZE = 1024;
	public static final String APP_TEMP_FOLDER = "temp";
	public static final String APP_XML_FOLDER = "xml";
	public static final String APP_DATABASE_NAME = "MainDatabase";
	/**
	 * The order of these names fixes the cursor indexes used by importPoiDatabase and
	 * storePoiTranslations: 0 id, 1 to 4 names, 5 category, 6 address, 8 and 9 coordinates, 12 to
	 * 15 descriptions. Reordering them would silently shift the copied fields.
	 */
	public static final String POI_COLUMNS = "id, nazwa, nazwa1, nazwa2, nazwa3, kategoria, adres, tel, latitude, longitude, www, foto, opis, opis1, opis2, opis3, dod_info";
	/**
	 * Three extra columns sit between the names and the address, so address starts at 8,
	 * coordinates are at 10 and 11, and descriptions run from 14 to 17.
	 */
	public static final String EVENTS_COLUMNS = "id, nazwa, nazwa1, nazwa2, nazwa3, id_obiektu, data_od, data_do, adres, tel, latitude, longitude, www, foto, opis, opis1, opis2, opis3, dod_info";
	public static final String TOP100_COLUMNS = "id, nazwa, nazwa1, nazwa2, nazwa3, dzielnica, adres, tel, latitude, longitude, www, foto, opis, opis1, opis2, opis3, dod_info";
	public static final String CATEGORIES_COLUMNS = "id, kategoria, kategoria1, kategoria2, kategoria3, nadkategoria";
	/**
	 * Fallback for source files whose kategorie table lacks the parent column; without it only
	 * indexes 0 to 4 exist.
	 */
	public static final String CATEGORIES_COLUMNS_OLD = "id, kategoria, kategoria1, kategoria2, kategoria3";
	
	// events and hooks
	public enum DATA_IMPORT_EVENTS {
		/**
		 * Each importer fires its IMPORT_* event before it opens the source file, so it fires even
		 * when opening then fails.
		 */
		IMPORT_POI, IMPORT_EVENTS, IMPORT_TOP100, IMPORT_ROUTS, IMPORT_CATEGORIES, // events before import
		/**
		 * AFTER_* events reach the hook only through afterDBImport, and only when the import
		 * finished with rows copied.
		 */
		AFTER_IMPORT_POI, AFTER_IMPORT_EVENTS, AFTER_IMPORT_TOP100, AFTER_IMPORT_ROUTS, AFTER_IMPORT_CATEGORIES };
	public interface DataImporterHooks {
		public void importHook(DATA_IMPORT_EVENTS event, DataImporter sender);
	}
	/**
	 * Static, so a single hook set anywhere receives events from every DataImporter instance.
	 */
	public static DataImporterHooks importHooks = null;
	
	protected Context context;
	
	public DataImporter(Context _context) {
		context = _context;
	}

	/**
	 * A read-only mount reports a different state, so only writable mounted external storage
	 * counts as available.
	 */
	public boolean externalMemoryAvailable() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Builds the path inside the app-private temp directory, creating the directory first if
	 * needed. Passing an empty filename yields the folder path with its trailing slash, which the
	 * icon, zip and clear helpers rely on.
	 */
	public String getPathForTempFile(String filename) {
		String path = context.getDir(APP_TEMP_FOLDER, Context.MODE_PRIVATE)
				.getAbsolutePath()+"/";
		File fo = new File(path);
		if (!fo.exists()) {
			fo.mkdirs();
		}
		path += filename;
		return path;
	}

	public void deleteFileFormTemp(String filename) {
		File f = new File(getPathForTempFile(filename));
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Downloads url joined with filename into the temp folder under the same filename, so the file
	 * can be read back with getPathForTempFile.
	 */
	public boolean loadFileFromNet(DataImporterDelegate delegate, String url, String filename) {
		boolean result = false;

		try {
			URL fullurl;
			// Adds a slash only when one is missing: "base" and "base/" with "poi.db" both give
			// "base/poi.db".
			if (url.endsWith("/")) {
				fullurl = new URL(url+filename);
			} else {
				fullurl = new URL(url+"/"+filename);
			}
			HttpURLConnection urlConnection = (HttpURLConnection) fullurl.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
			int contentLen = urlConnection.getContentLength();
			int contentdownloaded = 0;
			int i = 0;
			// Only a reported length of exactly zero aborts. On an aborted download, or on a
			// malformed URL or IO error, false is returned and no exception escapes.
			if (contentLen != 0) {
				InputStream inputStream = urlConnection.getInputStream();
				String tempfile = this.getPathForTempFile(filename); 
				File tempf = new File(tempfile);
				OutputStream outputStream = new FileOutputStream(tempf);
						
				byte[] buffer = new byte[APP_DOWNLOAD_BUFFER_SIZE];
				while ((i = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, i);
					contentdownloaded += i;
					if (delegate != null) {
						// Percent is bytes so far over the reported length: with contentLen 2048,
						// the first 1024-byte chunk reports 50.
						delegate.updateProgress((int) (((float) contentdownloaded / (float) contentLen) * 100), contentdownloaded, contentLen);
					}
				}
				outputStream.close();
				inputStream.close();
				urlConnection.disconnect();
			} else {
				return false;
			}
			
			result = true;
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}		
		
		return result;
	}
	
	/**
	 * Returns true only when the POI table had rows and all pages were copied. An empty table, a
	 * missing table or an unopenable file returns false, and then no AFTER_IMPORT_POI event fires.
	 */
	public boolean importPoiDatabase(DataImporterDelegate delegate, PoiDao dao, String db, boolean replace) {
		boolean result = false;
		
		if (importHooks != null) importHooks.importHook(DATA_IMPORT_EVENTS.IMPORT_POI, this);
		
		try {
			SQLiteDatabase sdb = SQLiteDatabase.openDatabase(db, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			Cursor c = sdb.rawQuery("SELECT COUNT(id) FROM POI", null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				int total = c.getInt(0);
				c.close();
				if (total > 0) {
					int i=0;
					String query;
					// Loaded once per import, because row columns map to languages by position in
					// this list.
					List<Language> languages = storedLanguages();
					while (i < total) {
						query = String.format("SELECT %s FROM POI LIMIT %d OFFSET %d", 
								POI_COLUMNS, MAX_COPY_BY_STEP, i);
						Cursor dataCursor = sdb.rawQuery(query, null);						

						if (dataCursor.getCount() > 0) {
							while (dataCursor.moveToNext()) {
								// With replace false, a row whose id already exists locally is
								// skipped whole, so neither the point nor its translations are
								// rewritten.
								if (!replace && dao.load(dataCursor.getLong(0)) != null) continue;
								// Column 5 becomes the category link, and the fields come from
								// address 6, phone 7, latitude 8, longitude 9, www 10 and photo
								// 11. The remaining constructor values are fixed defaults.
								Poi point = new Poi(dataCursor.getLong(0), dataCursor.getLong(5), dataCursor.getDouble(8), dataCursor.getDouble(9), dataCursor.getString(6),
										dataCursor.getString(7), null, dataCursor.getString(10), null, dataCursor.getString(11), null, 0f, 0, null, null, null);
								dao.insertOrReplace(point);
								storePoiTranslations(dataCursor, point.getId(), languages);
							}
						}
						dataCursor.close();
						if (delegate != null) {
							delegate.updateProgress((int) (((float) i / (float) total) * 100), i, total);
						}
						i += MAX_COPY_BY_STEP;
					}
					sdb.close();
					result = true;
					if (delegate != null) {
						delegate.updateProgress(100, total, total);
					}
					// Success path: the after hook fires and the coordinate skip settings are
					// reset before returning.
					afterDBImport(result, DATA_IMPORT_EVENTS.AFTER_IMPORT_POI);
					return true;
				} else {
					// An empty table still drives a delegate to completion, using 100 of 100 as
					// placeholder counts.
					if (delegate != null) {
						delegate.updateProgress(100, 100, 100);
					}
				}
				c.close();
				sdb.close();
			}
			afterDBImport(result, DATA_IMPORT_EVENTS.AFTER_IMPORT_POI);
		} catch (SQLiteException e) {
			// A SQLite failure still resets the skip settings through afterDBImport, with result
			// false so no after hook fires.
			afterDBImport(result, DATA_IMPORT_EVENTS.AFTER_IMPORT_POI);
		}
		return false;
	}
	
	/**
	 * The stored languages in id order: the n-th name and description columns of a row are the
	 * n-th language's.
	 */
	protected List<Language> storedLanguages() {
		return CommonHelper.languageDao.queryBuilder().orderAsc(LanguageDao.Properties.Id).list();
	}

	/**
	 * Replaces the POI's translations with the row's names (nazwa..nazwa3) and descriptions
	 * (opis..opis3), one per stored language in id order; an empty name gives none.
	 */
	protected void storePoiTranslations(Cursor dataCursor, Long poiId, List<Language> languages) {
		CommonHelper.poiTranslationDao.deleteInTx(CommonHelper.poiTranslationDao.queryBuilder().where(PoiTranslationDao.Properties.PoiId.eq(poiId)).list());
		// At most four translations per row, and fewer when fewer languages are stored. For j
		// equal to 2 the name comes from column 3 (nazwa2) and the description from column 14
		// (opis2).
		for (int j = 0; j < 4 && j < languages.size(); j++) {
			if (dataCursor.getString(1 + j) != null && !dataCursor.getString(1 + j).equals("")) {
				CommonHelper.poiTranslationDao.insert(new PoiTranslation(null, poiId, languages.get(j).getId(), dataCursor.getString(1 + j), dataCursor.getString(12 + j), null));
			}
		}
	}

	/**
	 * Follows the same paging, progress and hook sequence as importPoiDatabase, but existing
	 * events are always overwritten by id.
	 */
	public boolean importEventsDatabase(DataImporterDelegate delegate, EventDao dao, String db) {
		boolean result = false;
		
		if (importHooks != null) importHooks.importHook(DATA_IMPORT_EVENTS.IMPORT_EVENTS, this);
		
		try {
			SQLiteDatabase sdb = SQLiteDatabase.openDatabase(db, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			Cursor c = sdb.rawQuery("SELECT COUNT(id) FROM Wydarzenia", null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				int total = c.getInt(0);
				c.close();
				if (total > 0) {
					int i=0;
					String query;
					List<Language> languages = storedLanguages();
					while (i < total) {
						query = String.format("SELECT %s FROM Wydarzenia LIMIT %d OFFSET %d", 
								EVENTS_COLUMNS, MAX_COPY_BY_STEP, i);
						Cursor dataCursor = sdb.rawQuery(query, null);						
						if (dataCursor.getCount() > 0) {
							while (dataCursor.moveToNext()) {
								// Start and end dates come from columns 6 and 7 through
								// stringToDate. Coordinates come from 10 and 11, address and phone
								// from 8 and 9, and www and photo from 12 and 13.
								Event event = new Event(dataCursor.getLong(0), stringToDate(dataCursor.getString(6)), stringToDate(dataCursor.getString(7)), null, dataCursor.getDouble(10),
										dataCursor.getDouble(11), dataCursor.getString(8), dataCursor.getString(9), null, dataCursor.getString(12), null, dataCursor.getString(13));
								dao.insertOrReplace(event);
								// Old translations for the event are deleted first, so
								// re-importing the same event does not leave duplicate translation
								// rows.
								CommonHelper.eventTranslationDao.deleteInTx(CommonHelper.eventTranslationDao.queryBuilder().where(EventTranslationDao.Properties.EventId.eq(event.getId())).list());
								for (int j = 0; j < 4 && j < languages.size(); j++) {
									if (dataCursor.getString(1 + j) != null && !dataCursor.getString(1 + j).equals("")) {
										// Descriptions start at column 14 here, so name column 1+j
										// pairs with description column 14+j.
										CommonHelper.eventTranslationDao.insert(new EventTranslation(null, event.getId(), languages.get(j).getId(), dataCursor.getString(1 + j), dataCursor.getString(14 + j)));
									}
								}
							}
						}
						dataCursor.close();
						if (delegate != null) {
							delegate.updateProgress((int) (((float) i / (float) total) * 100), i, total);
						}
						i += MAX_COPY_BY_STEP;
					}
					sdb.close();
					result = true;
					if (delegate != null) {
						delegate.updateProgress(100, total, total);
					}
					afterDBImport(result, DATA_IMPORT_EVENTS.AFTER_IMPORT_EVENTS);
					return result;
				} else {
					if (delegate != null) {
						delegate.updateProgress(100, 100, 100);
					}
				}
				c.close();
				sdb.close();
			}
			afterDBImport(result, DATA_IMPORT_EVENTS.AFTER_IMPORT_EVENTS);
		} catch (SQLiteException e) {
			afterDBImport(result, DATA_IMPORT_EVENTS.AFTER_IMPORT_EVENTS);
		}
		return false;
	}
	
	/**
	 * Parses with the shared BaseModel.dateFormat. A string that does not match falls back to the
	 * current time instead of failing the row.
	 */
	public Date stringToDate(String sdate) {		
		Date date;
		try {
			date = BaseModel.dateFormat.parse(sdate);
		} catch (ParseException e) {
			date = new Date();
		}
		return date;
		
	}

	/**
	 * Top100 rows are stored as ordinary POIs with no category, and the last constructor argument
	 * is set to true to tell them apart. They share POI column positions, so storePoiTranslations
	 * works unchanged.
	 */
	public boolean importTop100Database(DataImporterDelegate delegate, PoiDao dao, String db) {
		boolean result = false;
		
		if (importHooks != null) importHooks.importHook(DATA_IMPORT_EVENTS.IMPORT_TOP100, this);
		
		try {
			SQLiteDatabase sdb = SQLiteDatabase.openDatabase(db, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			Cursor c = sdb.rawQuery("SELECT COUNT(id) FROM Top100", null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				int total = c.getInt(0);
				c.close();
				if (total > 0) {
					int i=0;
					String query;
					List<Language> languages = storedLanguages();
					while (i < total) {
						query = String.format("SELECT %s FROM Top100 LIMIT %d OFFSET %d", 
								TOP100_COLUMNS, MAX_COPY_BY_STEP, i);
						Cursor dataCursor = sdb.rawQuery(query, null);						
						if (dataCursor.getCount() > 0) {
							while (dataCursor.moveToNext()) {
								Poi point = new Poi(dataCursor.getLong(0), null, dataCursor.getDouble(8), dataCursor.getDouble(9), dataCursor.getString(6),
										dataCursor.getString(7), null, dataCursor.getString(10), null, dataCursor.getString(11), null, 0f, 0, null, null, true);
								dao.insertOrReplace(point);
								storePoiTranslations(dataCursor, point.getId(), languages);
							}
						}
						dataCursor.close();
						if (delegate != null) {
							delegate.updateProgress((int) (((float) i / (float) total) * 100), i, total);
						}
						i += MAX_COPY_BY_STEP;
					}
					sdb.close();
					result = true;
					if (delegate != null) {
						delegate.updateProgress(100, total, total);
					}
					afterDBImport(result, DATA_IMPORT_EVENTS.AFTER_IMPORT_TOP100);
					return result;
				} else {
					if (delegate != null) {
						delegate.updateProgress(100, 100, 100);
					}
				}
				c.close();
				sdb.close();
			}
			afterDBImport(result, DATA_IMPORT_EVENTS.AFTER_IMPORT_TOP100);
		} catch (SQLiteException e) {
			afterDBImport(result, DATA_IMPORT_EVENTS.AFTER_IMPORT_TOP100);
		}
		return false;
	}
	
	/**
	 * Categories carry only names, so translations use columns 1 to 4 and no description.
	 */
	public boolean importCategoriesDatabase(DataImporterDelegate delegate, CategoryDao dao, String db) {
		boolean result = false;
		
		if (importHooks != null) importHooks.importHook(DATA_IMPORT_EVENTS.IMPORT_CATEGORIES, this);
		
		try {
			SQLiteDatabase sdb = SQLiteDatabase.openDatabase(db, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			Cursor c = sdb.rawQuery("SELECT COUNT(id) FROM kategorie", null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				int total = c.getInt(0);
				c.close();
				if (total > 0) {
					int i=0;
					String query;
					List<Language> languages = storedLanguages();
					boolean old = false;
					while (i < total) {
						// Reset on every page because the fallback is chosen again for each page's
						// query.
						old = false;
						Cursor dataCursor;
						// older databases have no parent category column
						try {
							query = String.format("SELECT %s FROM kategorie LIMIT %d OFFSET %d", CATEGORIES_COLUMNS, MAX_COPY_BY_STEP, i);
							dataCursor = sdb.rawQuery(query, null);
						} catch (Exception e) {
							// If the query naming the parent column throws, the same page is read
							// with the older column list, and old makes the loop skip column 5.
							query = String.format("SELECT %s FROM kategorie LIMIT %d OFFSET %d", CATEGORIES_COLUMNS_OLD, MAX_COPY_BY_STEP, i);
							dataCursor = sdb.rawQuery(query, null);
							old = true;
						}
						if (dataCursor.getCount() > 0) {
							while (dataCursor.moveToNext()) {
								Category category = new Category(dataCursor.getLong(0));
								if (!old) {
									String parentId = dataCursor.getString(5);
									// An empty, blank or non-numeric parent value leaves the
									// category without a parent instead of failing the import.
									if (parentId != null && !parentId.trim().equals("")) {
										try {
											category.setCategoryId(Long.parseLong(dataCursor.getString(5)));
										} catch (Exception e) {
										}
									}
								}
								dao.insertOrReplace(category);
								// Translations are cleared before inserting, as for POIs and
								// events, so each import leaves exactly one translation per
								// non-empty name.
								CommonHelper.categoryTranslationDao.deleteInTx(CommonHelper.categoryTranslationDao.queryBuilder().where(CategoryTranslationDao.Properties.CategoryId.eq(category.getId())).list());
								for (int j = 0; j < 4 && j < languages.size(); j++) {
									if (dataCursor.getString(1 + j) != null && !dataCursor.getString(1 + j).equals("")) {
										CommonHelper.categoryTranslationDao.insert(new CategoryTranslation(null, category.getId(), languages.get(j).getId(), dataCursor.getString(1 + j)));
									}
								}
							}
						}
						dataCursor.close();
						if (delegate != null) {
							delegate.updateProgress((int) (((float) i / (float) total) * 100), i, total);
						}
						i += MAX_COPY_BY_STEP;
					}
					sdb.close();
					result = true;
					if (delegate != null) {
						delegate.updateProgress(100, total, total);
					}
					afterDBImport(result, DATA_IMPORT_EVENTS.AFTER_IMPORT_CATEGORIES);
					return true;
				} else {
					if (delegate != null) {
						delegate.updateProgress(100, 100, 100);
					}
				}
				c.close();
				sdb.close();
			}
			afterDBImport(result, DATA_IMPORT_EVENTS.AFTER_IMPORT_CATEGORIES);
		} catch (SQLiteException e) {
			afterDBImport(result, DATA_IMPORT_EVENTS.AFTER_IMPORT_CATEGORIES);
		}
		return false;
	}
	
	/**
	 * Fires the given after event only on success. It always clears the coordinate skip settings,
	 * so a caller must set them again before each import.
	 */
	protected void afterDBImport(boolean sucess, DATA_IMPORT_EVENTS event) {
		if (sucess) {
			if (importHooks != null) {
				importHooks.importHook(event, this);
			}
		}
		setSkipCoordValidation(false);
		setSkipCoordGroups(null);
		
	}
	
	/**
	 * Copies each raw resource icons[i] into the temp folder under names[i], so names must be at
	 * least as long as icons. delegate is called without a null check, so callers must pass one.
	 */
	public boolean importCategoriesIconsLocal(int[] icons, String[] names, DataImporterDelegate delegate, CategoryDao dao, String path) {
		boolean result = false;
		for (int i = 0; i < icons.length; i++) { 
			copyFile(icons[i], names[i], "png", getPathForTempFile(""));
			delegate.updateProgress((int) (((float) i / (float) icons.length) * 100), i, icons.length);
		}
		delegate.updateProgress(100, icons.length, icons.length);
		result = true;
		return result;
	}
	
	/**
	 * For each category with a non-empty icon name, downloads "<icon>.png" from the base URL path
	 * into the temp folder. A failed download is ignored, and the method still returns true.
	 */
	public boolean importCategoriesIconsRemote(DataImporterDelegate delegate, CategoryDao dao, String path) {
		boolean result = false;
		List<Category> cats = dao.loadAll();
		for (int i = 0; i < cats.size(); i++) {
			Category cat = cats.get(i);
			if (cat.getIcon() != null && !cat.getIcon().equals("")) {
				loadFileFromNet(null, path, String.format("%s.png", cat.getIcon()));
			}
			// Reports progress by category index, including categories without an icon, so the bar
			// moves evenly.
			delegate.updateProgress((int) (((float) i / (float) cats.size()) * 100), i, cats.size());
		}
		delegate.updateProgress(100, cats.size(), cats.size());
		result = true;
		return result;
	}
	
	/**
	 * Copies one raw resource to path plus name. With an empty path, name is used as the full
	 * target path, which copyDatabase relies on. Any failure is logged and gives false.
	 */
	public boolean copyFile(int id, String name, String extension, String path) {
		boolean result = false;
		String fullname = null;
		InputStream in;
		OutputStream out;
		try {
			Log.i("tag", "copyFile() " + name);
			in = context.getResources().openRawResource(id);
			if (name.endsWith("."+extension)) {
				fullname = path + name.substring(0, name.length()); 
			} else {
				fullname = path + name;
			}
			out = new FileOutputStream(fullname);
			byte[] buffer = new byte[COPY_BUFFER_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.flush();
			out.close();
			
			result = true;
		} catch (Exception e) {
			Log.e("tag", "Exception in copyFile() of " + fullname);
			Log.e("tag", "Exception in copyFile() " + e.toString());
		}
		return result;
	}
	
	/**
	 * The array order must match the order in which the pieces belong. A failure part-way leaves a
	 * partially written file and returns false.
	 */
	public boolean copyFile(int[] id, String name, String extension, String path) {
		boolean result = false;
		String fullname = null;
		InputStream in;
		OutputStream out;
		try {
			Log.i("tag", "copyFile() " + name);
			if (name.endsWith("."+extension)) {
				fullname = path + name.substring(0, name.length()); 
			} else {
				fullname = path + name;
			}
			out = new FileOutputStream(fullname);
			
			// resources are appended one after another into a single file
			for (int i = 0; i < id.length; i++) {
				in = context.getResources().openRawResource(id[i]);
				byte[] buffer = new byte[COPY_BUFFER_SIZE];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
			}
			out.flush();
			out.close();
			result = true;
		} catch (Exception e) {
			Log.e("tag", "Exception in copyFile() of " + fullname);
			Log.e("tag", "Exception in copyFile() " + e.toString());
		}
		return result;
	}

	// POI import filter settings
	protected boolean skipCoordValidation = false;
	public void setSkipCoordValidation(boolean skipCoordValidation) {
		this.skipCoordValidation = skipCoordValidation;
	}
	public void setSkipCoordGroups(String[] skipCoordGroups) {
		this.skipCoordGroups = skipCoordGroups;
	}
	protected String[] skipCoordGroups = null;
	
	protected void applyImportHooks() {};
	
	/**
	 * Overwrites the app's main database file with a bundled raw resource by passing the full path
	 * as the name.
	 */
	public boolean copyDatabase(int id, Context ctx) {
		boolean result = false;
		File f = ctx.getDatabasePath(APP_DATABASE_NAME);
		String targetpath = f.getAbsolutePath();		
		result = copyFile(id, targetpath, "", "");
		
		return result;
	}
	
	/**
	 * Rebuilds the main database file from several raw resources joined in array order.
	 */
	public boolean copyDatabase(int[] id, Context ctx) {
		boolean result = false;
		File f = ctx.getDatabasePath(APP_DATABASE_NAME);
		String targetpath = f.getAbsolutePath();		
		result = copyFile(id, targetpath, "", "");
		return result;
	}
	
	/**
	 * Reads until read returns zero or end of stream. The input stream is left open for the caller
	 * to close, and errors are only logged.
	 */
	public void inputstreamToFile(InputStream inputStream, File outFile) {
	    try {
	      FileOutputStream fileOutStream = new FileOutputStream(outFile);
	      byte[] buffer = new byte[APP_DOWNLOAD_BUFFER_SIZE];
	      int bLen;
	      while ((bLen = inputStream.read(buffer)) > 0) {
	        fileOutStream.write(buffer, 0, bLen);
	      }
	      fileOutStream.close();
	    } catch (Exception ex) {
	      Log.d("Utils.downloadFile()", ex.getMessage());
	    }		
	}
	
	/**
	 * Stages the raw zip resource as temp.zip, unpacks it into the temp folder through ZipHelper,
	 * then deletes temp.zip. The delete sits outside the try, so it also runs after a failure.
	 */
	public void unzipToTempFolder(int id, DataImporterDelegate delegate, int size){
	try {
		File tempFolder = new File(getPathForTempFile(""));
		InputStream fis = context.getResources().openRawResource(id);
		File fileToUnzip = new File(getPathForTempFile("temp.zip"));
		inputstreamToFile(fis, fileToUnzip);
		fis.close();
		ZipHelper.unzip(fileToUnzip, tempFolder, delegate, size);
	} catch (Exception e) {
		Log.d("control", "unzip error: "+e);
	}
	deleteFileFormTemp("temp.zip");
	
}

/**
 * Same as the single-resource version, but temp.zip is first assembled by concatenating the
 * resources in array order.
 */
public void unzipToTempFolder(int[] id, DataImporterDelegate delegate, int size){
	try {
		File tempFolder = new File(getPathForTempFile(""));
		File fileToUnzip;
		this.copyFile(id, getPathForTempFile("temp.zip"), "", "");
		fileToUnzip = new File(getPathForTempFile("temp.zip"));
		ZipHelper.unzip(fileToUnzip, tempFolder, delegate, size);			

	} catch (Exception e) {
		Log.d("control", "unzip error: "+e);
	}
	deleteFileFormTemp("temp.zip");
	
}

/**
 * Deletes only the direct children of the folder; a subfolder that still has contents stays,
 * because File.delete cannot remove a non-empty directory.
 */
public void clearFolder(String path) {
	File folder = new File(path);
	if (folder != null) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File tmpf : files) {
				tmpf.delete();
			}
		}
	}	
}

/**
 * Empties the private temp folder that downloads, icon copies and unzipped files are written to.
 */
public void clearTempFolder() {
	clearFolder(getPathForTempFile(""));
}

public boolean fileExists(String path) {
	File f = new File(path);
	return f.exists();
}

}
