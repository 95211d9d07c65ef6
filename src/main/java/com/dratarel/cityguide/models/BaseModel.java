/*
 * Shared base of the stored entities: fixed date parsing for imported records, coordinate checks
 * and conversion for map pins, translation lookup with a language fallback, and an SQL fragment
 * that ranks rows by distance. Subclasses that have a position override getLatitude and
 * getLongitude. The base returns null, so an entity without them never has valid coordinates.
 */
package com.dratarel.cityguide.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;

/**
 * Common base of the greenDAO entities: the date format of the server's records, coordinate
 * helpers and the raw distance query used by the map, search and advertise screens.
 */
public abstract class BaseModel {

	/**
	 * Locale.ENGLISH keeps parsing independent of the device locale.
	 */
	public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	/**
	 * Metres per degree of latitude; a degree of longitude is this times the cosine of the
	 * latitude.
	 */
	protected static final double METRES_PER_DEGREE = 111195.0;

	public abstract Long getId();

	public Double getLatitude() {
		return null;
	}

	public Double getLongitude() {
		return null;
	}

	public boolean hasValidCoordinates() {
		// A point at exactly 0,0 counts as unset.
		return getLatitude() != null && getLongitude() != null
				&& !(getLatitude() == 0 && getLongitude() == 0);
	}

	public static int doubleTo1e6(double value) {
		// Microdegrees for GeoPoint: 52.405 becomes 52405000.
		return (int) Math.round(value * 1e6);
	}

	/**
	 * The part of a raw greenDAO query that follows "SELECT ... FROM <table> T": joins the alias JT
	 * whose DIST column is each row's distance in metres from (lat, lon), then applies where,
	 * orders by orderBy (nearest first when null) and limits to limit rows (0 for all).
	 */
	public static String getRawDistanceSortQuery(String table, double lat, double lon, String where, int limit, String orderBy) {
		// Degrees of longitude shrink toward the poles. At 52.40 the cosine is about 0.61, so one
		// degree east is about 67,800 m.
		double lonScale = Math.cos(Math.toRadians(lat));
		// SQLite may lack SQRT: the root of DX^2 + DY^2 is taken by two Newton steps from
		// 0.96 max + 0.398 min (within 4%), which leaves an error below 1e-6.
		String dist = "(0.96 * MAX(DX, DY) + 0.398 * MIN(DX, DY))";
		for (int i = 0; i < 2; i++) {
			// Each pass wraps the previous text, so the SQL grows by nesting. MAX(.., 1e-9) avoids
			// dividing by zero when a row lies on the given point. Example: DX 300 and DY 400
			// start at 503.4, become 500.01, then 500.00.
			dist = String.format("((%1$s + (DX * DX + DY * DY) / MAX(%1$s, 1e-9)) / 2)", dist);
		}
		// Locale.ENGLISH writes decimal points, which the SQL needs. A row with NULL LATITUDE or
		// LONGITUDE gets NULL deltas and so a NULL DIST.
		String deltas = String.format(Locale.ENGLISH, "ABS((LATITUDE - %2$f) * %1$f) AS DY, ABS((LONGITUDE - %3$f) * %1$f * %4$f) AS DX",
				METRES_PER_DEGREE, lat, lon, lonScale);
		// The inner select covers the whole table; where only filters the joined rows, and the T
		// alias must come from the caller's SELECT.
		String query = String.format("JOIN (SELECT JID, %s AS DIST FROM (SELECT _id AS JID, %s FROM %s)) JT ON JT.JID = T._id", dist, deltas, table);
		if (where != null && !where.equals("")) {
			query += " WHERE " + where;
		}
		// SQLite sorts NULL first in ascending order, so by default rows without coordinates lead;
		// callers pass their own orderBy to change that.
		query += " ORDER BY " + ((orderBy != null) ? orderBy : "JT.DIST");
		if (limit > 0) {
			query += " LIMIT " + limit;
		}
		return query;
	}

	protected static Date parseDate(String value) throws JSONException {
		try {
			return dateFormat.parse(value);
		} catch (ParseException e) {
			// Callers see a bad date as a JSONException, the same type as other bad record data.
			throw new JSONException(e.getMessage());
		}
	}

	/**
	 * The image downloaded on import into the temp folder under the given name, or null.
	 */
	public static Bitmap loadTempImage(Context context, String name) {
		if (name == null || name.equals("")) {
			return null;
		}
		return BitmapFactory.decodeFile(new DataImporter(context).getPathForTempFile(name));
	}

	/**
	 * The translation row of an owner in the current language, else in the default one, else
	 * null.
	 */
	protected static <T> T translation(AbstractDao<T, Long> dao, Property owner, Long ownerId, Property languageId, Language current, Language def) {
		Language[] languages = { current, def };
		for (Language language : languages) {
			if (language != null) {
				// If several rows match, the first one in the list is taken.
				List<T> list = dao.queryBuilder().where(owner.eq(ownerId), languageId.eq(language.getId())).list();
				if (list.size() > 0) {
					return list.get(0);
				}
			}
		}
		return null;
	}
}
