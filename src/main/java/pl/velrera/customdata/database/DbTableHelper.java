package pl.velrera.customdata.database;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * Ordered registry of table definitions; the order of defineTable calls is the order in which
 * onCreate creates the tables.
 */
public class DbTableHelper {
	private String[] definedTables;
	private int definedTablesCount = 0;
	private HashMap<String, String[]> definedTablesRows = new HashMap<String, String[]>();
	private HashMap<String, String[]> definedTablesStructure = new HashMap<String, String[]>();
	private final static String DEBUG_TAG = "SqLiteManager";
	private Context context = null;
	
	public DbTableHelper(Context ctx){
		context = ctx;
	}
	
	/**
	 * pass parameters for table structures and values of
	 * creating init structures
	 * @param key table name
	 * @param values column names
	 * @param types column definitions
	 */
	public void defineTable(String key, String[] values, String[] types){
		
		// Grows the name array by one and copies the earlier names. definedTables stays null until
		// the first call.
		String[] tables_tmp = definedTables;
		definedTables = new String[definedTablesCount+1];
		
		for(int i = 0; i < definedTablesCount; i++){ definedTables[i] = tables_tmp[i]; }
		
		definedTables[definedTablesCount] = key;
		
		//put definition
		definedTablesRows.put(key, values);
		definedTablesStructure.put(key, types);
		
		Log.d(DEBUG_TAG, "Put table definition "+key+" on index "+definedTablesCount);
		
		definedTablesCount++;
	}
	
	/**
	 * Returns an array of defined table names
	 * @return String[] it returns an array of defined table names
	 */
	public String[] getTables(){
		return definedTables;
	}
	
	/**
	 * Returns count of definitions of tables  
	 * @return count of definitions of tables
	 */
	public int getTablesCount(){
		return definedTablesCount;
	}
	
	public String[] getTableRows(String key){
		return definedTablesRows.get(key);
	}
	
	public String[] getTableStructure(String key){
		return definedTablesStructure.get(key);
	}
}
