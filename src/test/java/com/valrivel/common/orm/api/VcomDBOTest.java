/*
 * Runs VcomDBO against a real SQLite file under Robolectric: a helper subclass creates the note
 * table through the DBO, and each test writes rows and reads them back through DBO calls. The
 * helper and the DBO refer to each other, so open() wires both before any call touches the
 * database, and close() shuts the helper after each test.
 */
package com.valrivel.common.orm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.valrivel.common.BaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class VcomDBOTest {

	/**
	 * The id is the table's primary key, so a second write with the same id replaces the row
	 * instead of adding one. OrmLite builds the rows it reads back through the public no-argument
	 * constructor.
	 */
	@DatabaseTable(tableName = "note")
	public static class Note {
		@DatabaseField(id = true)
		public String id;
		@DatabaseField
		public String text;

		public Note() {
		}

		Note(String id, String text) {
			this.id = id;
			this.text = text;
		}
	}

	/** Creates its table through the DBO from inside onCreate, as the app's helpers do. */
	private static class Helper extends VcomDatabaseHelper {
		VcomDBO dbo;

		Helper(Context context) {
			super(context, "dbo-test.sqlite", 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
			// This reads the dbo field, so the field has to be set before the first database
			// access runs onCreate; if it were still null, table creation would fail.
			dbo.createTable(Note.class);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		}
	}

	private Helper helper;
	private VcomDBO dbo;

	@Before
	public void open() {
		helper = new Helper(RuntimeEnvironment.getApplication());
		dbo = new VcomDBO(helper);
		helper.dbo = dbo;
	}

	@After
	public void close() {
		helper.close();
	}

	@Test
	public void insertOrUpdateKeepsOneRowPerIdAndSqlRowsComeBackAsText() throws Exception {
		dbo.insertOrUpdate(Note.class, Arrays.asList(new Note("1", "a"), new Note("2", "b")));
		// Writing id 1 again changes one existing row, so the call reports 1 and the table still
		// holds two rows.
		assertEquals(1, dbo.insertOrUpdate(Note.class, new Note("1", "a2")));

		// Raw SQL rows come back as maps keyed by the column expression, with every value as text.
		// count(*) is "2" rather than a number, and max(text) is "b" because "b" sorts after "a2".
		@SuppressWarnings("rawtypes")
		List<ArrayMap> rows = dbo.sqlQueryObjectList("select count(*), max(text) from note");
		assertEquals("2", rows.get(0).get("count(*)"));
		assertEquals("b", rows.get(0).get("max(text)"));

		QueryBuilder<Note, String> query = dbo.getQueryBuilder(Note.class);
		query.where().eq("id", "1");
		assertEquals("a2", dbo.queryObject(Note.class, query).text);
	}

	@Test
	public void deleteBuilderRemovesSelectedRowsOnly() throws Exception {
		dbo.insert(Note.class, Arrays.asList(new Note("1", "a"), new Note("2", "b")));
		@SuppressWarnings("unchecked")
		DeleteBuilder<Note, String> delete = dbo.getDao(Note.class).deleteBuilder();
		delete.where().eq("text", "a");

		// Only the row with text "a" matches, so one row is deleted. After that, id 1 is gone and
		// a query with no conditions returns only id 2.
		assertEquals(1, dbo.delete(Note.class, delete));
		QueryBuilder<Note, String> query = dbo.queryBuilder(Note.class);
		query.where().eq("id", "1");
		assertNull(dbo.queryObject(Note.class, query));
		assertEquals(1, dbo.queryList(Note.class, dbo.queryBuilder(Note.class)).size());
	}
}
