/*
 * Exercises the library's database parts against Robolectric's application context. For script
 * tests, withScript zips a single asset into a throwaway APK and wraps the application so that
 * getAssets() answers from it alone; SqlScriptOpenHelper then runs that script when a database is
 * opened. Other tests go through the content resolver to the provider, build a selection with
 * RbQueryBuilder, and read models from ContentValues and from a cursor row through
 * UnpackableCursor. Databases are created under the application's own database path.
 */
package com.zenrirex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zenrirex.location.SiddurLibLocation;
import com.zenrirex.model.RBBaseModel;
import com.zenrirex.model.UnpackableCursor;
import com.zenrirex.siddurlib.db.DB_TABLES_SIDDUR_LIB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules of the library's database parts: scripts, the provider, queries and model reads. */
@RunWith(RobolectricTestRunner.class)
public class DbPartsTest {
	/**
	 * TemporaryFolder deletes the fake APK once each test ends.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();

	/** A context whose assets hold only sql/test_1.sql with this text. */
	private Context withScript(String script) throws Exception {
		// newFile fails if the name already exists, so withScript can be called only once per
		// test.
		File apk = folder.newFile("scripts.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			// The entry sits under assets/ because that is the folder of an APK whose files an
			// AssetManager serves.
			zip.putNextEntry(new ZipEntry("assets/sql/test_1.sql"));
			zip.write(script.getBytes(StandardCharsets.UTF_8));
		}
		// Builds an AssetManager over this zip alone, so sql/test_1.sql is the only asset it can
		// return.
		AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
		// Only getAssets is overridden; database paths and everything else still come from the
		// application, which is why the later checks find files through app.
		return new ContextWrapper(app) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
	}

	/** Statements may span lines, with a comment line and a trailing comment inside them. */
	@Test
	public void scriptStatementsSpanLines() throws Exception {
		// The script has a whole-line comment, a comment line inside the column list and a
		// trailing comment inside the VALUES list; reading back the row shows the statements were
		// split at their semicolons, not at line ends.
		SQLiteDatabase db = new SqlScriptOpenHelper(withScript("-- places\nCREATE TABLE place (name TEXT,\n"
				+ "  -- in Israel: 0 or 1\n  inIsrael INTEGER);\nINSERT INTO place\nVALUES ('Lakewood', -- New Jersey\n  0);\n"),
				"lines.db", "test", 1).getWritableDatabase();
		try (Cursor c = db.rawQuery("SELECT name, inIsrael FROM place", null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Lakewood", c.getString(0));
			assertEquals(0, c.getInt(1));
		}
	}

	/** A failing statement fails the open, and the database is not marked as at that version. */
	@Test
	public void failedScriptStatementFailsTheOpen() throws Exception {
		// The second statement inserts into places, a table the first statement never created, so
		// running the script has to fail.
		SqlScriptOpenHelper helper = new SqlScriptOpenHelper(withScript("CREATE TABLE place (name TEXT);\nINSERT INTO places VALUES ('Lakewood');\n"),
				"broken.db", "test", 1);
		assertThrows(SQLException.class, helper::getWritableDatabase);
		// SQLite reports a user_version of 0 for a database never stamped with one, so the failed
		// script left no version behind.
		assertEquals(0, SQLiteDatabase.openDatabase(app.getDatabasePath("broken.db").getPath(), null, 0).getVersion());
	}

	/** A prebuilt database that cannot be copied fails the open and leaves no file behind. */
	@Test
	public void failedPrebuiltCopyLeavesNoFile() {
		// sql/none.db is expected to be absent from the application's assets, so the copy has
		// nothing to read.
		PrebuiltDBContext context = new PrebuiltDBContext(app, "sql/none.db", 1);
		assertThrows(SQLiteException.class, () -> context.openOrCreateDatabase("prebuilt.db", 0, null, null));
		assertFalse(app.getDatabasePath("prebuilt.db").exists());
	}

	/** An insert the database refuses throws instead of answering with row 0. */
	@Test
	public void refusedInsertThrows() {
		ContentValues cv = new ContentValues();
		cv.put("_id", 2);
		cv.put("name", "Lakewood");
		// The provider is expected to refuse a row with these values, and the resolver call must
		// throw rather than return a uri.
		assertThrows(SQLException.class, () -> app.getContentResolver().insert(DB_TABLES_SIDDUR_LIB.rb_location.getUri(), cv));
	}

	/** A further condition applies to the whole of an OR selection. */
	@Test
	public void whereKeepsAnOrSelectionTogether() {
		// The parentheses keep AND from binding to the second OR branch alone; without them the
		// isDeleted condition would apply only to rows where city is Monsey.
		RbQueryBuilder query = new RbQueryBuilder("city = ? OR city = ?", "Lakewood", "Monsey").where("isDeleted = ?", "0");
		assertEquals("(city = ? OR city = ?) AND (isDeleted = ?)", query.getSelection());
	}

	/** Booleans read from content values as a row gives them: "Y" is true. */
	@Test
	public void contentValuesReadYAsTrue() {
		ContentValues cv = new ContentValues();
		// The flags are stored as the strings "Y" and "N", as a row holds them, not as Java
		// booleans.
		cv.put("inIsrael", "Y");
		cv.put("isAuto", "N");
		SiddurLibLocation location = RBBaseModel.fromCV(SiddurLibLocation.class, cv, app);
		assertTrue(location.inIsrael);
		assertFalse(location.isAuto);
	}

	/** An empty list column, NULL or missing, reads as an empty list of models. */
	@Test
	public void cursorReadsAnEmptyModelList() {
		MatrixCursor cursor = new MatrixCursor(new String[] {"places", "others"});
		// places holds an empty string and others holds NULL, while the third key looked up below
		// has no column at all.
		cursor.addRow(new Object[] {"", null});
		cursor.moveToFirst();
		UnpackableCursor row = new UnpackableCursor(cursor, app);
		// The key is the assert message, so a failure names which of the three cases gave a
		// non-empty list.
		for (String key : new String[] {"places", "others", "missing"})
			assertTrue(key, row.getModelList(SiddurLibLocation.class, key, DB_TABLES_SIDDUR_LIB.rb_location.getUri()).isEmpty());
	}
}
