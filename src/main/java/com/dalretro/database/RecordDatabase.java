/*
 * Stores Record objects in a SQLite database with three tables of identical columns: record_local,
 * record_remote and record_active. onCreate only keeps the handle, so the tables exist only once
 * createTables has run, and each drop method calls it again to put back what it removed. Writers
 * turn a Record into the same fourteen ContentValues columns, and the query methods turn rows back
 * into Records through table-prefixed column aliases. Two static handles are shared by all
 * instances and reopened on demand. copyLocalToActive replaces record_active with a full copy of
 * record_local, so the copied rows keep their local _id values.
 */
package com.dalretro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalretro.model.Record;
import com.dalretro.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class RecordDatabase extends SQLiteOpenHelper {

	/**
	 * Static, so one handle is shared by every RecordDatabase instance; whichever method finds it
	 * null or closed replaces it with its own getWritableDatabase() result.
	 */
	private static SQLiteDatabase writeDb;
	/**
	 * Also filled by getWritableDatabase(), never a read-only handle, so reads and writes can end
	 * up on the same connection.
	 */
	private static SQLiteDatabase readDb;

	public RecordDatabase(Context context) {
		// onUpgrade does nothing, so a changed column list in the create methods never reaches an
		// existing table: CREATE TABLE IF NOT EXISTS skips a table that is already there.
		super(context, "MV_DB", null, 1);
	}

	/**
	 * SQLiteOpenHelper calls this when the database file is first created; it builds no tables,
	 * and no write or query method here creates them either.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		writeDb = db;
		readDb = db;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Each statement uses IF NOT EXISTS, so repeated calls are harmless and only missing tables
	 * are built. It opens its own handle through getWritableDatabase() rather than writeDb.
	 */
	public void createTables() {
		createLocalTable();
		createRemoteTable();
		createActiveTable();
	}

	/**
	 * The local and remote defaults apply only to omitted columns; every writer here sets all
	 * fourteen non-_id columns, so from these writers only _id is generated by the table.
	 */
	private void createLocalTable() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS record_local")
			.append("(")
			.append("_id INTEGER PRIMARY KEY AUTOINCREMENT")
			.append(", record_id INTEGER NOT NULL")
			.append(", user_id INTEGER NOT NULL")
			.append(", name TEXT DEFAULT ('')")
			.append(", date INTEGER DEFAULT (0)")
			.append(", duration TEXT DEFAULT ('')")
			.append(", tags TEXT DEFAULT ('')")
			.append(", location TEXT DEFAULT ('')")
			.append(", latitude REAL DEFAULT (0)")
			.append(", longitude REAL DEFAULT (0)")
			.append(", local INTEGER NOT NULL DEFAULT (1)")
			.append(", remote INTEGER NOT NULL DEFAULT (0)")
			.append(", millis_duration INTEGER DEFAULT (0)")
			.append(", file_path TEXT DEFAULT ('')")
			.append(", file_name TEXT DEFAULT ('')")
			.append(");");
		getWritableDatabase().execSQL(sb.toString());
	}

	/**
	 * Same columns as record_local except that file_path and file_name are NOT NULL, so a row with
	 * a null file path or name is rejected here but accepted in the other two tables.
	 */
	private void createRemoteTable() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS record_remote")
			.append("(")
			.append("_id INTEGER PRIMARY KEY AUTOINCREMENT")
			.append(", record_id INTEGER NOT NULL")
			.append(", user_id INTEGER NOT NULL")
			.append(", name TEXT DEFAULT ('')")
			.append(", date INTEGER DEFAULT (0)")
			.append(", duration TEXT DEFAULT ('')")
			.append(", tags TEXT DEFAULT ('')")
			.append(", location TEXT DEFAULT ('')")
			.append(", latitude REAL DEFAULT (0)")
			.append(", longitude REAL DEFAULT (0)")
			.append(", local INTEGER NOT NULL DEFAULT (1)")
			.append(", remote INTEGER NOT NULL DEFAULT (0)")
			.append(", millis_duration INTEGER DEFAULT (0)")
			.append(", file_path TEXT NOT NULL DEFAULT ('')")
			.append(", file_name TEXT NOT NULL DEFAULT ('')")
			.append(");");
		getWritableDatabase().execSQL(sb.toString());
	}

	/**
	 * Declared in the same column order as record_local, which the SELECT * copy in
	 * copyLocalToActive depends on.
	 */
	private void createActiveTable() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS record_active")
			.append("(")
			.append("_id INTEGER PRIMARY KEY AUTOINCREMENT")
			.append(", record_id INTEGER NOT NULL")
			.append(", user_id INTEGER NOT NULL")
			.append(", name TEXT DEFAULT ('')")
			.append(", date INTEGER DEFAULT (0)")
			.append(", duration TEXT DEFAULT ('')")
			.append(", tags TEXT DEFAULT ('')")
			.append(", location TEXT DEFAULT ('')")
			.append(", latitude REAL DEFAULT (0)")
			.append(", longitude REAL DEFAULT (0)")
			.append(", local INTEGER NOT NULL DEFAULT (1)")
			.append(", remote INTEGER NOT NULL DEFAULT (0)")
			.append(", millis_duration INTEGER DEFAULT (0)")
			.append(", file_path TEXT DEFAULT ('')")
			.append(", file_name TEXT DEFAULT ('')")
			.append(");");
		getWritableDatabase().execSQL(sb.toString());
	}

	/**
	 * The net effect is an empty record_local with the same schema, because createTables runs
	 * right after the drop.
	 */
	public void dropLocalTable() {
		if (writeDb == null || !writeDb.isOpen()) {
			writeDb = getWritableDatabase();
		}

		StringBuilder sb = new StringBuilder();
		sb.append("DROP TABLE IF EXISTS record_local;");
		writeDb.execSQL(sb.toString());
		// recreate whichever tables are missing
		createTables();
	}

	/**
	 * Same pattern as dropLocalTable: record_remote ends up empty, and any other missing table is
	 * built as well.
	 */
	public void dropRemoteTable() {
		if (writeDb == null || !writeDb.isOpen()) {
			writeDb = getWritableDatabase();
		}

		StringBuilder sb = new StringBuilder();
		sb.append("DROP TABLE IF EXISTS record_remote;");
		writeDb.execSQL(sb.toString());
		createTables();
	}

	public void dropActiveTable() {
		if (writeDb == null || !writeDb.isOpen()) {
			writeDb = getWritableDatabase();
		}

		StringBuilder sb = new StringBuilder();
		sb.append("DROP TABLE IF EXISTS record_active;");
		writeDb.execSQL(sb.toString());
		createTables();
	}

	/**
	 * Each step recreates every missing table before the next drop, so after the local drop the
	 * other two tables still exist, and at the end all three exist and are empty.
	 */
	public void dropAllTables() {
		dropLocalTable();
		dropRemoteTable();
		dropActiveTable();
	}

	/**
	 * Column-to-field mapping used by every writer and reader here: local holds isLocal, remote
	 * holds isRemote, millis_duration holds getMillisDuration, file_path holds getFilePath and
	 * file_name holds getFileName. Returns the new row id, or -1 if the insert fails.
	 */
	public long insertLocal(Record record) {
		if (writeDb == null || !writeDb.isOpen()) {
			writeDb = getWritableDatabase();
		}

		ContentValues values = new ContentValues();
		values.put("record_id", record.getRecordId());
		values.put("user_id", record.getUserId());
		values.put("name", record.getName());
		// queryLocal and queryActive read this column back with DateUtils.parseIsoDateTime, so the
		// value written here must be in a form that parser accepts.
		values.put("date", record.getFormattedTime());
		values.put("duration", record.getDuration());
		values.put("tags", record.getTags());
		values.put("location", record.getLocation());
		values.put("latitude", record.getLatitude());
		values.put("longitude", record.getLongitude());
		// ContentValues stores a Boolean, which SQLite keeps as 1 or 0; the readers map 1 back to
		// true.
		values.put("local", record.isLocal());
		values.put("remote", record.isRemote());
		values.put("millis_duration", record.getMillisDuration());
		values.put("file_path", record.getFilePath());
		values.put("file_name", record.getFileName());

		return writeDb.insert("record_local", null, values);
	}
	
	/**
	 * record_id has no unique constraint, so every local row with that record_id is rewritten,
	 * including their record_id and user_id, and none if there is no match.
	 */
	public void updateLocalByRecordId(Record record) {
		if (writeDb == null || !writeDb.isOpen()) {
			writeDb = getWritableDatabase();
		}

		ContentValues values = new ContentValues();
		values.put("record_id", record.getRecordId());
		values.put("user_id", record.getUserId());
		values.put("name", record.getName());
		values.put("date", record.getFormattedTime());
		values.put("duration", record.getDuration());
		values.put("tags", record.getTags());
		values.put("location", record.getLocation());
		values.put("latitude", record.getLatitude());
		values.put("longitude", record.getLongitude());
		values.put("local", record.isLocal());
		values.put("remote", record.isRemote());
		values.put("millis_duration", record.getMillisDuration());
		values.put("file_path", record.getFilePath());
		values.put("file_name", record.getFileName());

		// The id is quoted as text, but SQLite converts '5' to a number when comparing it against
		// the INTEGER-affinity record_id column, so it still matches row value 5.
		String where = "record_id = '" + record.getRecordId() + "'";
		writeDb.update("record_local", values, where, null);
	}
	
	/**
	 * The row to update is chosen by _id, taken from getRowId(). The record_id written in
	 * values may therefore differ from the row's previous one.
	 */
	public void updateLocalById(Record record) {
		if (writeDb == null || !writeDb.isOpen()) {
			writeDb = getWritableDatabase();
		}

		ContentValues values = new ContentValues();
		values.put("record_id", record.getRecordId());
		values.put("user_id", record.getUserId());
		values.put("name", record.getName());
		values.put("date", record.getFormattedTime());
		values.put("duration", record.getDuration());
		values.put("tags", record.getTags());
		values.put("location", record.getLocation());
		values.put("latitude", record.getLatitude());
		values.put("longitude", record.getLongitude());
		values.put("local", record.isLocal());
		values.put("remote", record.isRemote());
		values.put("millis_duration", record.getMillisDuration());
		values.put("file_path", record.getFilePath());
		values.put("file_name", record.getFileName());

		String where = "_id = '" + record.getRowId() + "'";
		writeDb.update("record_local", values, where, null);
	}

	/**
	 * Deletes by _id (getRowId()). Only the local table is touched, so a copy in record_active
	 * stays.
	 */
	public void deleteLocal(Record record) {
		if (writeDb == null || !writeDb.isOpen()) {
			writeDb = getWritableDatabase();
		}

		String where = "_id= '" + record.getRowId() + "'";
		writeDb.delete("record_local", where, null);
	}

	/**
	 * Unlike insertLocal, the new row id is discarded; record_active assigns a fresh _id from its
	 * AUTOINCREMENT key.
	 */
	public void insertActive(Record record) {
		if (writeDb == null || !writeDb.isOpen()) {
			writeDb = getWritableDatabase();
		}

		ContentValues values = new ContentValues();
		values.put("record_id", record.getRecordId());
		values.put("user_id", record.getUserId());
		values.put("name", record.getName());
		values.put("date", record.getFormattedTime());
		values.put("duration", record.getDuration());
		values.put("tags", record.getTags());
		values.put("location", record.getLocation());
		values.put("latitude", record.getLatitude());
		values.put("longitude", record.getLongitude());
		values.put("local", record.isLocal());
		values.put("remote", record.isRemote());
		values.put("millis_duration", record.getMillisDuration());
		values.put("file_path", record.getFilePath());
		values.put("file_name", record.getFileName());

		writeDb.insert("record_active", null, values);
	}

	/**
	 * Afterwards record_active holds exactly the rows of record_local; any active row added or
	 * changed earlier is lost.
	 */
	public void copyLocalToActive() {
		if (writeDb == null || !writeDb.isOpen()) {
			writeDb = getWritableDatabase();
		}

		// Emptying record_active first keeps the copied _id values from colliding with existing
		// primary keys, which would make the INSERT fail.
		dropActiveTable();

		StringBuilder sb = new StringBuilder();
		// SELECT * maps columns by position, not by name, so both tables must keep the same column
		// order. _id is copied as well, so each active row has the same _id as its local source.
		sb.append("INSERT INTO ")
			.append("record_active")
			.append(" SELECT * FROM ")
			.append("record_local");
		writeDb.execSQL(sb.toString());
	}

	/**
	 * Like updateLocalByRecordId, it rewrites every record_active row whose record_id matches, and
	 * does nothing if none does.
	 */
	public void updateActiveByRecordId(Record record) {
		if (writeDb == null || !writeDb.isOpen()) {
			writeDb = getWritableDatabase();
		}

		ContentValues values = new ContentValues();
		values.put("record_id", record.getRecordId());
		values.put("user_id", record.getUserId());
		values.put("name", record.getName());
		values.put("date", record.getFormattedTime());
		values.put("duration", record.getDuration());
		values.put("tags", record.getTags());
		values.put("location", record.getLocation());
		values.put("latitude", record.getLatitude());
		values.put("longitude", record.getLongitude());
		values.put("local", record.isLocal());
		values.put("remote", record.isRemote());
		values.put("millis_duration", record.getMillisDuration());
		values.put("file_path", record.getFilePath());
		values.put("file_name", record.getFileName());

		String where = "record_id = '" + record.getRecordId() + "'";
		writeDb.update("record_active", values, where, null);
	}

	/**
	 * queryLocal orders by date, newest first, so if several local rows share this record_id the
	 * one with the latest date is returned; null when none match.
	 */
	public Record findLocalByRecordId(int id) {
		List<Record> list = queryLocal(null, id, null, null);
		if (!list.isEmpty()) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * Each non-null argument adds one filter and the filters are joined with AND; with all four
	 * null every row is returned.
	 */
	public List<Record> queryLocal(Integer id, Integer recordId, String name, String tags) {
		List<Record> records = new ArrayList<Record>();
		List<String> args = new ArrayList<String>();
		
		if(readDb == null || !readDb.isOpen()) {
			readDb = getWritableDatabase();
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT ")
			.append("_id AS record_local__id")
			.append(", record_id AS record_local_record_id")
			.append(", user_id AS record_local_user_id")
			.append(", name AS record_local_name")
			.append(", date AS record_local_date")
			.append(", duration AS record_local_duration")
			.append(", tags AS record_local_tags")
			.append(", location AS record_local_location")
			.append(", latitude AS record_local_latitude")
			.append(", longitude AS record_local_longitude")
			.append(", local AS record_local_local")
			.append(", remote AS record_local_remote")
			.append(", millis_duration AS record_local_millis_duration")
			.append(", file_path AS record_local_file_path")
			.append(", file_name AS record_local_file_name")
			.append(" FROM ")
			.append("record_local");
		
		// WHERE is added only when at least one filter is given, so an unfiltered query has no
		// empty WHERE clause.
		if (id != null || recordId != null || name != null || tags != null) {
			sb.append(" WHERE ");
			
			if (id != null) {
				sb.append("_id = " + id);
			}
			
			if(recordId != null) {
				// The builder still ends with " WHERE " only when no filter has been written yet,
				// so the first filter gets no leading AND and each later one does.
				if (!sb.toString().endsWith(" WHERE ")) {
					sb.append(" AND ");
				}
				sb.append("record_id = " + recordId);
			}
			
			if(name != null) {
				if (!sb.toString().endsWith(" WHERE ")) {
					sb.append(" AND ");
				}
				// The name argument matches against either name or tags. For recordId 7 and name
				// "run" the clause reads WHERE record_id = 7 AND ( name LIKE ? OR tags LIKE ? )
				// with arguments "%run%" and "%run%".
				sb.append(" ( ");
				sb.append("name LIKE ? ");
				sb.append(" OR ");
				sb.append("tags LIKE ? ");
				sb.append(" ) ");
				// One argument per placeholder, added in the same order as the ? marks appear in
				// the SQL.
				args.add("%" + name + "%");
				args.add("%" + name + "%");
			}
			
			// Combined with name, a row must contain tags in its tags column and also contain name
			// in its name or tags.
			if(tags != null) {
				if (!sb.toString().endsWith(" WHERE ")) {
					sb.append(" AND ");
				}
				sb.append("tags LIKE ? ");
				args.add("%" + tags + "%");
			}
		}
		
		// SQLite accepts the SELECT alias here, so this sorts by the date column.
		sb.append(" ORDER BY record_local_date DESC");
		
		// With no text filters the argument array is empty, matching a statement that has no ?
		// placeholders.
		Cursor cursor = readDb.rawQuery(sb.toString(), args.toArray(new String[0]));
		
		// Each index is looked up by the alias from the SELECT list; renaming an alias without
		// updating it here throws IllegalArgumentException.
		final int id_index 				= cursor.getColumnIndexOrThrow("record_local__id");
		final int recordId_index 		= cursor.getColumnIndexOrThrow("record_local_record_id");
		final int userId_index 			= cursor.getColumnIndexOrThrow("record_local_user_id");
		final int name_index 			= cursor.getColumnIndexOrThrow("record_local_name");
		final int date_index 			= cursor.getColumnIndexOrThrow("record_local_date");
		final int duration_index 		= cursor.getColumnIndexOrThrow("record_local_duration");
		final int tags_index 			= cursor.getColumnIndexOrThrow("record_local_tags");
		final int location_index 		= cursor.getColumnIndexOrThrow("record_local_location");
		final int latitude_index 		= cursor.getColumnIndexOrThrow("record_local_latitude");
		final int longitude_index 		= cursor.getColumnIndexOrThrow("record_local_longitude");
		final int local_index 			= cursor.getColumnIndexOrThrow("record_local_local");
		final int remote_index 			= cursor.getColumnIndexOrThrow("record_local_remote");
		final int millis_duration_index	= cursor.getColumnIndexOrThrow("record_local_millis_duration");
		final int file_path_index 		= cursor.getColumnIndexOrThrow("record_local_file_path");
		final int file_name_index 		= cursor.getColumnIndexOrThrow("record_local_file_name");
		
		while (cursor.moveToNext()) {
			Record item = new Record();
			// The row's _id goes into the rowId field. updateLocalById and deleteLocal rely on
			// this when they match _id against getRowId().
			item.setRowId(cursor.getInt(id_index)); 
			item.setRecordId(cursor.getInt(recordId_index)); 
			item.setUserId(cursor.getInt(userId_index)); 
			item.setName(cursor.getString(name_index)); 
			item.setDate(DateUtils.parseIsoDateTime(cursor.getString(date_index))); 
			item.setDuration(cursor.getString(duration_index)); 
			item.setTags(cursor.getString(tags_index)); 
			item.setLocation(cursor.getString(location_index)); 
			item.setLatitude(cursor.getDouble(latitude_index)); 
			item.setLongitude(cursor.getDouble(longitude_index)); 
			// Only the stored value 1 gives true; 0 or any other value reads as false.
			item.setLocal(cursor.getInt(local_index) == 1); 
			item.setRemote(cursor.getInt(remote_index) == 1); 
			item.setMillisDuration(cursor.getInt(millis_duration_index));
			item.setFilePath(cursor.getString(file_path_index));
			item.setFileName(cursor.getString(file_name_index));
			records.add(item);
		}
		// The cursor is closed once all rows are read; the returned list holds its own Record
		// objects and no longer depends on it.
		cursor.close();
		
		return records;
	}

	/**
	 * Returns every active row, newest date first.
	 */
	public List<Record> queryAllActive() {
		return queryActive(null, null, null, null);
	}
	
	/**
	 * search is matched as a substring against both name and tags, as in the name filter of
	 * queryActive.
	 */
	public List<Record> searchActive(String search) {
		return queryActive(null, null, search, null);
	}
	
	/**
	 * Builds its WHERE clause exactly like queryLocal, but reads record_active and adds a second
	 * sort key.
	 */
	public List<Record> queryActive(Integer id, Integer recordId, String name, String tags) {
		List<Record> records = new ArrayList<Record>();
		List<String> args = new ArrayList<String>();
		
		if(readDb == null || !readDb.isOpen()) {
			readDb = getWritableDatabase();
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT ")
			.append("_id AS record_active__id")
			.append(", record_id AS record_active_record_id")
			.append(", user_id AS record_active_user_id")
			.append(", name AS record_active_name")
			.append(", date AS record_active_date")
			.append(", duration AS record_active_duration")
			.append(", tags AS record_active_tags")
			.append(", location AS record_active_location")
			.append(", latitude AS record_active_latitude")
			.append(", longitude AS record_active_longitude")
			.append(", local AS record_active_local")
			.append(", remote AS record_active_remote")
			.append(", millis_duration AS record_active_millis_duration")
			.append(", file_path AS record_active_file_path")
			.append(", file_name AS record_active_file_name")
			.append(" FROM ")
			.append("record_active");
		
		if(id != null || recordId != null || name != null || tags != null) {
			sb.append(" WHERE ");
			
			if(id != null) {
				sb.append("_id = " + id);
			}
			
			if(recordId != null) {
				if (!sb.toString().endsWith(" WHERE ")) {
					sb.append(" AND ");
				}
				sb.append("record_id = " + recordId);
			}
			
			if(name != null) {
				if (!sb.toString().endsWith(" WHERE ")) {
					sb.append(" AND ");
				}
				sb.append(" ( ");
				sb.append("name LIKE ? ");
				sb.append(" OR ");
				sb.append("tags LIKE ? ");
				sb.append(" ) ");
				args.add("%" + name + "%");
				args.add("%" + name + "%");
			}
			
			if(tags != null) {
				if (!sb.toString().endsWith(" WHERE ")) {
					sb.append(" AND ");
				}
				sb.append("tags LIKE ? ");
				args.add("%" + tags + "%");
			}
		}
		
		// Rows with the same date are ordered by record_id, highest first: two rows with equal
		// dates and record_id 3 and 8 come back as 8, then 3.
		sb.append(" ORDER BY record_active_date DESC")
		  .append(", record_active_record_id DESC");
		
		Cursor cursor = readDb.rawQuery(sb.toString(), args.toArray(new String[0]));
		
		final int id_index 				= cursor.getColumnIndexOrThrow("record_active__id");
		final int recordId_index 		= cursor.getColumnIndexOrThrow("record_active_record_id");
		final int userId_index 			= cursor.getColumnIndexOrThrow("record_active_user_id");
		final int name_index 			= cursor.getColumnIndexOrThrow("record_active_name");
		final int date_index 			= cursor.getColumnIndexOrThrow("record_active_date");
		final int duration_index 		= cursor.getColumnIndexOrThrow("record_active_duration");
		final int tags_index 			= cursor.getColumnIndexOrThrow("record_active_tags");
		final int location_index 		= cursor.getColumnIndexOrThrow("record_active_location");
		final int latitude_index 		= cursor.getColumnIndexOrThrow("record_active_latitude");
		final int longitude_index 		= cursor.getColumnIndexOrThrow("record_active_longitude");
		final int local_index 			= cursor.getColumnIndexOrThrow("record_active_local");
		final int remote_index 			= cursor.getColumnIndexOrThrow("record_active_remote");
		final int millis_duration_index	= cursor.getColumnIndexOrThrow("record_active_millis_duration");
		final int file_path_index 		= cursor.getColumnIndexOrThrow("record_active_file_path");
		final int file_name_index 		= cursor.getColumnIndexOrThrow("record_active_file_name");
		
		while (cursor.moveToNext()) {
			Record item = new Record();
			// After copyLocalToActive this _id equals the local row's _id; rows added by
			// insertActive carry their own newly assigned _id instead.
			item.setRowId(cursor.getInt(id_index)); 
			item.setRecordId(cursor.getInt(recordId_index)); 
			item.setUserId(cursor.getInt(userId_index)); 
			item.setName(cursor.getString(name_index)); 
			item.setDate(DateUtils.parseIsoDateTime(cursor.getString(date_index))); 
			item.setDuration(cursor.getString(duration_index)); 
			item.setTags(cursor.getString(tags_index)); 
			item.setLocation(cursor.getString(location_index)); 
			item.setLatitude(cursor.getDouble(latitude_index)); 
			item.setLongitude(cursor.getDouble(longitude_index)); 
			item.setLocal(cursor.getInt(local_index) == 1); 
			item.setRemote(cursor.getInt(remote_index) == 1); 
			item.setMillisDuration(cursor.getInt(millis_duration_index));
			item.setFilePath(cursor.getString(file_path_index));
			item.setFileName(cursor.getString(file_name_index));
			records.add(item);
		}
		// Closed after the loop, as in queryLocal, so callers only receive the filled list.
		cursor.close();
		
		return records;
	}
}
