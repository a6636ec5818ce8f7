/*
 * Wraps one SQLite file around a table catalogue kept in a DbTableHelper. The catalogue sits in a
 * static field so the static nested DbHelper can read it when SQLite asks for the schema. open()
 * deletes the file at most once per adapter when asked, builds a DbHelper and keeps a writable
 * connection, falling back to a readable one. Most data methods call open() first when the flag
 * shows it closed. insert() and getString() check names against the catalogue before touching the
 * database.
 */
package pl.velrera.customdata.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbAdapter {
	private static final String DEBUG_TAG = "AppDebug:SqLiteManager";
	
	private static final String DROP_TABLE = "DROP TABLE IF EXISTS ";
	
	private static final String CREATE_TABLE_BEGIN = "CREATE TABLE IF NOT EXISTS ";
	private static final String CREATE_TABLE_END = " );";
	
	private static final String DB_NAME = "database.db";
	private static final int DB_VERSION = 1;
	
	private Context context = null;
	
	private SQLiteDatabase db;
	
	/**
	 * Static, so it is shared by every adapter in the process: the catalogue from the most
	 * recently constructed adapter is the one DbHelper.onCreate and all lookups use.
	 */
	private static DbTableHelper tables = null;
	/**
	 * While true, open() skips creating a connection, and close() resets it.
	 */
	public boolean db_is_open = false;
	
	/**
	 * Makes the requested deletion happen at most once per adapter: the first open() clears it, so
	 * a later open() after close() keeps the data.
	 */
	private boolean on_start_drop = true;
	private boolean drop_database = false;
	private boolean init_new_structure = false;
	private DbHelper dbHelper;

	
	
	/**
	 * Uses getDb() without calling open(), so open() must have run first or db is still null; the
	 * name is appended unquoted.
	 */
	public Cursor DbDropTable(String table){
		Log.d(DEBUG_TAG, "Drop table '"+table+"'");
		return (getDb().rawQuery(DROP_TABLE + table, null));
	}

	
	
	/**
	 * Only stores its arguments and makes no connection until open(); the helper replaces the
	 * shared static catalogue for all adapters.
	 */
	public DbAdapter(Context ctx, DbTableHelper table_helper, boolean dropping_db, boolean create_new_structures){
		context = ctx;
		drop_database = dropping_db;
		init_new_structure = create_new_structures;
		
		tables = table_helper;
		
	}
	
	
	public DbHelper open(){
		Log.d(DEBUG_TAG, "Opening connection");
		if(db_is_open == true){
			Log.d(DEBUG_TAG, "Already open");
		}else{
			// Deleting the file and resetting the counter go together: with onCreateExec back at
			// 0, the next onCreate rebuilds every catalogue table in the fresh file.
			if(drop_database == true && on_start_drop == true){
				on_start_drop = false;
				Log.d(DEBUG_TAG, "Drop database");
				context.deleteDatabase(DB_NAME);
				DbHelper.onCreateExec = 0;
			}
			dbHelper = new DbHelper(context, DB_NAME, null, DB_VERSION);	
			// getWritableDatabase runs onCreate when the file is new; if it throws SQLException,
			// the adapter keeps a read-only connection instead.
			try {
				db = dbHelper.getWritableDatabase();
				Log.d(DEBUG_TAG, "Is writable");
			} catch (SQLException e) {
				Log.d(DEBUG_TAG, "Only redable");
				db = dbHelper.getReadableDatabase();
			}
			
			db_is_open = true; 
		}
		// When already open, returns the helper this instance last created.
		return (dbHelper);
	}
	
	public SQLiteDatabase getDb(){
		return (db);
	}
	
	/**
	 * Closes db connection
	 */
	public void close(){
		// Only the helper is closed and db still references the closed connection; methods that
		// check db_is_open reopen, while getDb() callers do not.
		if(db_is_open == true){
			db_is_open = false;
			Log.d(DEBUG_TAG, "Closing connection");
			dbHelper.close();
		}
	}
	
	/**
	 * Shows all existing tables
	 * @return list of a tables
	 */
	public Cursor showAllTables(){
		// Reads sqlite_master, so the result reflects the file rather than the catalogue; the
		// caller must close the returned cursor.
		String mySql =  " SELECT name FROM sqlite_master "+
                " WHERE type='table'";
		
		Log.d(DEBUG_TAG, "execute "+mySql);
		return (getDb().rawQuery(mySql, null));

	}
	
	/**
	 * Insert query abstraction method
	 * @param table table name
	 * @param rows columns names
	 * @param value column values
	 * @return inserted row id, 0 when the table or a column is not defined
	 */
	public long insert(String table, String[] rows, String[] value){
		
		if(db_is_open == false){
			open();
		}
		
		int tmp_complete = 0;
		boolean job_complete = false;
		
		boolean tab_exists = false;
		
		tmp_complete = getTableKey(table);
		String[] tab_arr = tables.getTables(); 
		
		if(tmp_complete != -1){
			tab_exists = true;
		}
		
		if(tab_exists == true){
			String[] table_keys = tables.getTableRows(tab_arr[tmp_complete]);
			tmp_complete = 0;
			// Counts matching columns and stops at the first unknown one; e.g. rows {a, x} against
			// table keys {a, b} stops at count 1 and returns 0.
			for(int i = 0; i < rows.length; i++){
				boolean key_exists = false;
				for(int k = 0; k < table_keys.length; k++){
					if (table_keys[k].equals(rows[i])) {
						key_exists = true;
						break;
			        }
				}
				if(key_exists == false){
					Log.d(DEBUG_TAG, "insert error: Column "+rows[i]+" not exists in table "+table);
					break;
				} else {
					tmp_complete++;
				}
			}
			if(tmp_complete == rows.length){
				// The counter is reused as the index into value, so value[i] pairs with rows[i];
				// value must be at least as long as rows.
				tmp_complete = 0;
				job_complete = true;
			} else {
				Log.d(DEBUG_TAG, "insert error: Count length error - insert keys count "+tmp_complete+" != table keys count "+rows.length);
				return (0);
			}
		} else {
			Log.d(DEBUG_TAG, "insert error: Table "+table+" not exists");
			return (0);
		}
		
		if(job_complete == true){
			ContentValues newValues = new ContentValues();
			for(int i = 0; i < rows.length; i++){
				newValues.put(rows[i], value[tmp_complete]);
				tmp_complete++;
			}
			// SQLiteDatabase.insert gives the new row id or -1 when SQLite rejects the row, so 0
			// means a catalogue failure and -1 a database failure.
			return db.insert(table, null, newValues);
		}
		return (0);
	}
	
	/**
	 * Sets transaction status as success
	 */
	public void setTransactionSuccessful(){
		if(db_is_open == false){
			open();
		}
		db.setTransactionSuccessful();
	}
	
	/**
	 * Call begin, setTransactionSuccessful, then end on the same connection; a close() in between
	 * makes the next call open a new one.
	 */
	public void beginTransaction(){
		if(db_is_open == false){
			open();
		}
		db.beginTransaction();
	}
	
	public void endTransaction(){
		if(db_is_open == false){
			open();
		}
		db.endTransaction();
	}
	
	/**
	 * where goes to SQLite unchanged with args filling its ? placeholders; the deleted row count
	 * is discarded.
	 */
	public void delete(String table, String where, String[] args){
		if(db_is_open == false){
			open();
		}
		db.delete(table, where, args);
	}
	
	public void delete(String table, String where){
		delete(table,where, new String[0]);
	}
	
	public boolean update(String table, String[] rows, String[] value, String where){
		if(db_is_open == false){
			open();
		}
		int tmp_complete = 0;
		boolean job_complete = false;
		
		tmp_complete = getTableKey(table);
		String[] tab_arr = tables.getTables();
		
		if(tmp_complete > -1){
			ContentValues cv = new ContentValues();
			for(int i = 0; i < rows.length; i++){
				cv.put(rows[i], value[i]);
			}
		}
		return job_complete;
	}
	
	/**
	 * Returns index of a defined table, -1 when it is not defined
	 */
	public int getTableKey(String table){
		int table_id = -1;
		String[] tab_arr = tables.getTables();
		for(int i = 0; i < tables.getTablesCount() && table_id == -1; i++){
			// The reference check lets a null name match a null entry; otherwise equals decides,
			// and the loop condition keeps the first match among duplicates.
			if(tab_arr[i] == table || (tab_arr[i] != null && tab_arr[i].equals(table))){
				table_id = i;
			}
		}
		return table_id;
	}
	
	public boolean update(String table, String[] rows, String[] value, String[] where_keys, String[] where_values){
		// Joins pairs with AND and no quoting; e.g. keys {id, city} with values {5, 2} give "id=5
		// AND city=2". where_values must be at least as long as where_keys.
		String where = "";
		for(int i = 0; i < where_keys.length; i++){
			where += where_keys[i]+"="+where_values[i];
			if(i < where_keys.length - 1){
				where += " AND ";
			}
		}
		return update(table, rows, value, where);
	}
	
	/**
	 * Returns the first column value of the first matching row, or "" when the table is not in the
	 * catalogue or no row matches.
	 */
	public String getString(String table, String return_column, String where){
		
		int done = -1;
		String value = "";
		
		String tab_arr[] = tables.getTables();
		
		for(int i = 0; i < tables.getTablesCount() && done == -1; i++){
			if(tab_arr[i].equals(table)){
				done = i;
			}
		}
		
		if(done != -1){
			
			if(db_is_open == false){
				open();
			}
			
			Cursor results = db.query(table, new String[]{return_column}, where, null, null, null, null);
			if(results.moveToFirst()){
				value = results.getString(0);
			}
			results.close();
		}
		
		return value;
	}
	
	
	public static class DbHelper extends SQLiteOpenHelper{
		/**
		 * Static, so tables are built only on the first onCreate in the process, or the first
		 * after open() deleted the file. Other calls, including those from onUpgrade, create nothing.
		 */
		private static int onCreateExec = 0;
		public DbHelper(Context context, String name,
						SQLiteDatabase.CursorFactory factory, 
						int version){

			super(context, name, factory, version);
			
		}
		
		@Override
		public void onCreate(SQLiteDatabase _db){
			Log.d(DEBUG_TAG, "DbAdapter::onCreate()");
			int exec = 0;
			if(onCreateExec == 0){
				onCreateExec = 1;
				exec = 1;
			}
			
			
			if(exec == 1){
				int definedTablesCount = tables.getTablesCount();
				String[] definedTables = tables.getTables();
				Log.d(DEBUG_TAG, "Creating "+definedTablesCount+" tables");
				for(int i = 0; i < definedTablesCount; i++){
					// e.g. table t with keys {id, name} and types {INTEGER PRIMARY KEY, TEXT}
					// gives "CREATE TABLE IF NOT EXISTS t ( id INTEGER PRIMARY KEY, name TEXT );";
					// structure needs at least as many entries as keys.
					String createDef = CREATE_TABLE_BEGIN + definedTables[i] + " (";
					String[] keys = tables.getTableRows(definedTables[i]);
					String[] structure = tables.getTableStructure(definedTables[i]);
					for(int j = 0; j < keys.length; j++){
						createDef += " " + keys[j] + " " + structure[j];
						if(j < keys.length - 1) {
							createDef += ",";
						}
					}
					createDef += CREATE_TABLE_END;
					
					Log.d(DEBUG_TAG, "Execute "+createDef);
					_db.execSQL(createDef);
					Log.d(DEBUG_TAG, "Table "+definedTables[i]+" ver.1 created");
				}
			}
			
		}
		
		/**
		 * Delegates to onCreate, so tables are built here only if no onCreate has yet run in the
		 * process.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion){
			onCreate(_db);	
		}
	}
}
