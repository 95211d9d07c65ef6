/*
 * Robolectric tests of the importer and the unzip helper, run against a test server and throwaway
 * SQLite files. Each test records progress strings as percent/done/total and every import hook
 * event, so the expected lists pin both the reporting pace and the event order. database builds a
 * new source file from SQL statements. name reads a row's name with the app's current and default
 * languages.
 */
package com.dratarel.cityguide.models;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.dratarel.cityguide.models.DataImporter.DATA_IMPORT_EVENTS;
import com.dratarel.cityguide.utils.CommonHelper;
import com.dratarel.cityguide.utils.ZipHelper;
import com.zalvolin.szlakpiastowski.CityServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.dratarel.cityguide.models.DataImporter.DATA_IMPORT_EVENTS.*;

@RunWith(RobolectricTestRunner.class)
public class DataImporterTest {
	private final List<String> progress = new ArrayList<String>();
	private final List<DATA_IMPORT_EVENTS> hooks = new ArrayList<DATA_IMPORT_EVENTS>();
	private final DataImporterDelegate delegate = new DataImporterDelegate() {
		public void updateProgress(int percent, int done, int total) {
			progress.add(percent + "/" + done + "/" + total);
		}

		public void reciveMessage(String message) {
		}

		public void actualizationEnds() {
		}
	};
	private DataImporter importer;
	private File dir;

	@Before
	public void setUp() throws Exception {
		CityServer.start();
		importer = new DataImporter(RuntimeEnvironment.getApplication());
		DataImporter.importHooks = (event, sender) -> hooks.add(event);
		dir = Files.createTempDirectory("importer").toFile();
	}

	@After
	public void tearDown() {
		// importHooks is static; leaving it set would carry this test's list into other tests.
		DataImporter.importHooks = null;
	}

	private String database(String... sql) {
		// Files are named by how many the folder already holds, so each call gets a new one; the
		// count includes any other file in dir.
		File file = new File(dir, "db" + dir.list().length);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (String s : sql) {
			db.execSQL(s);
		}
		db.close();
		return file.getPath();
	}

	private static String name(BaseModel row) {
		Language current = CommonHelper.currentLanguage, def = CommonHelper.defaultLanguage;
		// Picks the matching getName overload; any row that is not a Poi or an Event is taken as a
		// Category.
		return row instanceof Poi ? ((Poi) row).getName(current, def) : row instanceof Event ? ((Event) row).getName(current, def) : ((Category) row).getName(current, def);
	}

	@Test
	public void importsStoreTheRowsWithProgressAndHooks() throws Exception {
		CityServer.startApp();
		// The recursive CTE inserts 250 POIs, ids 1 to 250, all in category 6.
		String db = database("CREATE TABLE POI (" + DataImporter.POI_COLUMNS + ")",
				"WITH RECURSIVE n(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM n WHERE x < 250) INSERT INTO POI (id, nazwa, nazwa1, kategoria, adres) SELECT x, 'Miejsce ' || x, 'Place ' || x, 6, 'Rynek ' || x FROM n",
				"CREATE TABLE Wydarzenia (" + DataImporter.EVENTS_COLUMNS + ")",
				"INSERT INTO Wydarzenia (id, nazwa, nazwa1, data_od, data_do) VALUES (101, 'Koncert', 'Concert', '2013-05-01 18:00:00', '2013-05-01 20:00:00'), (102, 'Festyn', '', '', '')",
				"CREATE TABLE Top100 (" + DataImporter.TOP100_COLUMNS + ")",
				"CREATE TABLE kategorie (" + DataImporter.CATEGORIES_COLUMNS + ")", "INSERT INTO kategorie VALUES (21, 'Zabytki', 'Monuments', '', '', ''), (22, 'Kościoły', 'Churches', '', '', '21')");
		// replace false keeps the stored POI 1, true replaces it
		assertTrue(importer.importPoiDatabase(delegate, CommonHelper.poiDao, db, false));
		// Progress is reported at the start, every 100 rows and at the end; 100 of 250 is 40%.
		assertEquals(Arrays.asList("0/0/250", "40/100/250", "80/200/250", "100/250/250"), progress);
		// POI 1 keeps the name stored before this import, while the new POI 9 takes the imported
		// English name, address and category.
		assertEquals("Town Hall|Place 9|Rynek 9|6", name(CommonHelper.poiDao.load(1L)) + "|" + name(CommonHelper.poiDao.load(9L)) + "|" + CommonHelper.poiDao.load(9L).getAddress() + "|" + CommonHelper.poiDao.load(9L).getCategoryId());
		assertTrue(importer.importPoiDatabase(delegate, CommonHelper.poiDao, db, true));
		assertEquals("Place 1", name(CommonHelper.poiDao.load(1L)));
		// an imported POI opens in the details screen
		assertFalse(Robolectric.buildActivity(com.zalvolin.szlakpiastowski.LocationDetailsActivity.class, new Intent().putExtra("poiId", 9L)).setup().get().isFinishing());
		// After the replace, POI 1 holds two translation rows.
		assertEquals(2, CommonHelper.poiTranslationDao.queryBuilder().where(PoiTranslationDao.Properties.PoiId.eq(1L)).list().size());
		assertTrue(importer.importEventsDatabase(delegate, CommonHelper.eventDao, db));
		Event event = CommonHelper.eventDao.load(101L);
		// Event 102's second name column is empty, and name() returns its first one.
		assertEquals("Concert|Festyn|2013-05-01 20:00:00", name(event) + "|" + name(CommonHelper.eventDao.load(102L)) + "|" + BaseModel.dateFormat.format(event.getDateTo()));
		assertTrue(importer.importCategoriesDatabase(delegate, CommonHelper.categoryDao, db));
		// Category 22 takes its parent 21 from the last column, while 21's empty value gives a
		// null parent.
		assertEquals("Monuments|Churches|null|21", name(CommonHelper.categoryDao.load(21L)) + "|" + name(CommonHelper.categoryDao.load(22L)) + "|" + CommonHelper.categoryDao.load(21L).getCategoryId() + "|" + CommonHelper.categoryDao.load(22L).getCategoryId());
		// an empty table: completion reported, no after-hook
		progress.clear();
		// An empty Top100 table returns false and reports a single 100/100/100.
		assertFalse(importer.importTop100Database(delegate, CommonHelper.poiDao, db));
		assertEquals(Arrays.asList("100/100/100"), progress);
		// a categories table without nadkategoria still reads
		db = database("CREATE TABLE kategorie (" + DataImporter.CATEGORIES_COLUMNS_OLD + ")", "INSERT INTO kategorie VALUES (23, 'Parki', 'Parks', '', '')",
				"CREATE TABLE Top100 (" + DataImporter.TOP100_COLUMNS + ")", "INSERT INTO Top100 (id, nazwa, nazwa1) VALUES (300, 'Zamek', 'Castle')");
		assertTrue(importer.importCategoriesDatabase(delegate, CommonHelper.categoryDao, db));
		assertEquals("Parks", name(CommonHelper.categoryDao.load(23L)));
		// Top-100 rows go into the POI table, flagged by getIsTop100.
		assertTrue(importer.importTop100Database(delegate, CommonHelper.poiDao, db));
		assertEquals("Castle|true", name(CommonHelper.poiDao.load(300L)) + "|" + CommonHelper.poiDao.load(300L).getIsTop100());
		// unreadable and missing files
		File junk = new File(dir, "junk");
		Files.write(junk.toPath(), "to nie jest baza".getBytes());
		// A file that is not a database, and a path with no file, both return false.
		assertFalse(importer.importPoiDatabase(delegate, CommonHelper.poiDao, junk.getPath(), true));
		assertFalse(importer.importEventsDatabase(delegate, CommonHelper.eventDao, new File(dir, "brak").getPath()));
		// Each import fires its before event. The after event follows only a successful import, so
		// the empty Top100 table and the two failed reads have none.
		assertEquals(Arrays.asList(IMPORT_POI, AFTER_IMPORT_POI, IMPORT_POI, AFTER_IMPORT_POI, IMPORT_EVENTS, AFTER_IMPORT_EVENTS, IMPORT_CATEGORIES, AFTER_IMPORT_CATEGORIES,
				IMPORT_TOP100, IMPORT_CATEGORIES, AFTER_IMPORT_CATEGORIES, IMPORT_TOP100, AFTER_IMPORT_TOP100, IMPORT_POI, IMPORT_EVENTS), hooks);
	}

	@Test
	public void categoryIconsLandInTheTempFolderUntilItIsCleared() throws Exception {
		CityServer.startApp();
		// The categories come from the data that startApp loaded.
		List<Category> categories = CommonHelper.categoryDao.loadAll();
		// the server holds every icon but the first one's
		File served = new File(CityServer.DIR, "files/category.png");
		new File(CityServer.DIR, "icons").mkdirs();
		for (Category category : categories.subList(1, categories.size())) {
			Files.copy(served.toPath(), new File(CityServer.DIR, "icons/" + category.getIcon() + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// A missing icon does not fail the import.
		assertTrue(importer.importCategoriesIconsRemote(delegate, CommonHelper.categoryDao, "https://cityguide-server.example/icons/"));
		// The last progress entry counts all nine categories, the missing icon included.
		assertEquals("100/9/9", progress.get(progress.size() - 1));
		// No file is written for the icon the server lacks.
		assertFalse(new File(importer.getPathForTempFile(categories.get(0).getIcon() + ".png")).exists());
		for (Category category : categories.subList(1, categories.size())) {
			File icon = new File(importer.getPathForTempFile(category.getIcon() + ".png"));
			// Each downloaded icon matches the served file byte for byte.
			assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(icon.toPath()));
		}
		importer.clearTempFolder();
		// clearTempFolder leaves the temp folder empty.
		assertEquals(0, new File(importer.getPathForTempFile("")).list().length);
	}

	@Test
	public void unzipUnpacksEachEntryWithProgress() throws Exception {
		File zip = new File(dir, "a.zip");
		// Two entries and no folder entry, so unzip must create icons itself.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (String name : new String[] { "a.txt", "icons/b.txt" }) {
			out.putNextEntry(new ZipEntry(name));
			out.write(name.getBytes());
			out.closeEntry();
		}
		out.close();
		File target = new File(dir, "out");
		// Size 0 makes unzip count the archive's own two entries.
		ZipHelper.unzip(zip, target, delegate, 0);
		assertEquals("icons/b.txt", new String(Files.readAllBytes(new File(target, "icons/b.txt").toPath())));
		assertEquals("a.txt", new String(Files.readAllBytes(new File(target, "a.txt").toPath())));
		// One update per entry: 50/1/2, then 100/2/2.
		assertEquals(Arrays.asList("50/1/2", "100/2/2"), progress);
	}
}
