/*
 * Declares the schema of seven tables and inserts rows into four of them. On construction, each
 * table's column names and column types go to the DbTableHelper through defineTable, one call per
 * table, with the table name taken from the static tableNames array. Each insert method builds a
 * column array and a value array in matching order. It passes both to Db.insert with the table
 * name looked up by a fixed index.
 */
package pl.velrera.customdata.model;

import pl.velrera.customdata.MainActivity;
import pl.velrera.customdata.database.DbAdapter;
import pl.velrera.customdata.database.DbTableHelper;

public class DbModelJobs extends MainActivity {
    private static final String JOBS_LOG_TAB = "AppDebug:DbModelJobs";

    DbAdapter db;
    DbTableHelper tables;

    /**
     * The helper must be non-null, because defTables uses it at once. The static tableNames array
     * is already filled by then, since class initialisation runs before any constructor.
     */
    public DbModelJobs(DbTableHelper tab){
        tables = tab;

        defTables();
    }

    /**
     * Each defineTable call pairs names and types by position, so both arrays must keep the same
     * length and order. For example, job_complete lists sixteen names and sixteen types, and its
     * jc_id gets INTEGER PRIMARY KEY AUTOINCREMENT.
     */
    private void defTables(){
        String[] tablesCityRows = {"c_id", "c_name", "a_ref_id"};
        String[] tablesCityStruct = {"INTEGER PRIMARY KEY", "VARCHAR NOT NULL", "INTEGER"};
        tables.defineTable(tableNames[0], tablesCityRows, tablesCityStruct);

        String[] tablesStreetRows = {"s_id", "c_id", "s_name", "a_ref_id"};
        String[] tablesStreetStruct = {"INTEGER PRIMARY KEY", "INTEGER", "VARCHAR NOT NULL", "INTEGER"};
        tables.defineTable(tableNames[1], tablesStreetRows, tablesStreetStruct);

        String[] tablesStreetAddressRows = {"sa_id", "s_id", "sa_number", "sa_number2", "a_ref_id", "sa_sort"};
        String[] tablesStreetAddressStruct = {"INTEGER PRIMARY KEY", "INTEGER", "VARCHAR NOT NULL", "VARCHAR NULL", "INTEGER", "FLOAT"};
        tables.defineTable(tableNames[2], tablesStreetAddressRows, tablesStreetAddressStruct);

        String[] tablesJobCompleteRows = {"jc_id", "sa_id", "s_id", "sa_number", "jc_session", "jc_timestamp", "a_ref_id", "jc_trash1", "jc_trash2", "jc_trash3", "jc_trash4", "jc_trash5", "jc_trash6", "jc_trash7", "jc_trash8", "jc_trash9"};
        String[] tablesJobCompleteStruct = {"INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER", "INTEGER", "VARCHAR NOT NULL", "INTEGER", "DATETIME DEFAULT CURRENT_TIMESTAMP", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER"};
        tables.defineTable(tableNames[3], tablesJobCompleteRows, tablesJobCompleteStruct);

        String[] tablesJobNewItems = {"jc_id", "jc_table", "jc_name", "sa_number", "jc_session", "jc_timestamp", "a_ref_id", "jc_trash1", "jc_trash2", "jc_trash3", "jc_trash4", "jc_trash5", "jc_trash6", "jc_trash7", "jc_trash8", "jc_trash9"};
        String[] tablesJobNewItemsStruct = {"INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER", "INTEGER", "VARCHAR NOT NULL", "INTEGER", "DATETIME DEFAULT CURRENT_TIMESTAMP", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER"};
        tables.defineTable(tableNames[4], tablesJobNewItems, tablesJobNewItemsStruct);

        String[] tablesAccountsRows = {"a_id", "a_name"};
        String[] tablesAccountsStruct = {"INTEGER PRIMARY KEY", "VARCHAR NOT NULL"};
        tables.defineTable(tableNames[5], tablesAccountsRows, tablesAccountsStruct);

        String[] tablesPhotos = {"p_id", "p_ref_jc_id", "p_path", "p_size", "p_width", "p_height", "p_loc_x", "p_loc_y", "p_timestamp", "p_field1", "p_field2", "p_field3"};
        String[] tablesPhotosStruct = {"INTEGER PRIMARY KEY", "INTEGER", "VARCHAR NOT NULL", "FLOAT NULL", "FLOAT NULL", "FLOAT NULL", "VARCHAR NULL", "VARCHAR NULL", "DATETIME DEFAULT CURRENT_TIMESTAMP", "VARCHAR NULL", "VARCHAR NULL", "VARCHAR NULL"};
        tables.defineTable(tableNames[6], tablesPhotos, tablesPhotosStruct);
    }

    /**
     * Every definition and insert depends on this index order: 0 city, 1 street, 2 street_address,
     * 3 job_complete, 4 new_items, 5 accounts, 6 photos. Because the array is public, static and
     * not final, changing it changes which table each index names.
     */
    public static String[] tableNames = {"city", "street", "street_address", "job_complete", "new_items", "accounts", "photos"};

    /**
     * Only 0 to 6 are valid; any other index throws ArrayIndexOutOfBoundsException.
     */
    public String getTable(int i){
        return tableNames[i];
    }

    /**
     * The ids arrive as strings and are passed on as given. Unlike the other inserts, this one
     * returns nothing.
     */
    public void insertCity(String cityName, String id, String a_ref_id){
        String[] keys = {"c_id", "c_name", "a_ref_id"};
        String[] values = {id, cityName, a_ref_id};
        Db.insert(tableNames[0], keys, values);
    }

    /**
     * Returns whatever Db.insert returns for the street table.
     */
    public long insertStreet(String s_id, String c_id, String streetName, String a_ref_id){
        String[] keys = {"s_id", "c_id", "s_name", "a_ref_id"};
        String[] values = {s_id, c_id, streetName, a_ref_id};
        return Db.insert(tableNames[1], keys, values);
    }

    /**
     * The key array lists s_id before sa_id, unlike the parameter order. The value array follows
     * the same order as the keys, so each value still lands in its own column.
     */
    public long insertStreetAddress(String sa_id, String s_id, String streetAddress, String streetAddress2, String a_ref_id, String sa_sort){
        String[] keys = {"s_id", "sa_id", "sa_number", "sa_number2", "a_ref_id", "sa_sort"};
        String[] values = {s_id, sa_id, streetAddress, streetAddress2, a_ref_id, sa_sort};
        return Db.insert(tableNames[2], keys, values);
    }

    public long insertAccount(String a_id, String s_name){
        String[] keys = {"a_id", "a_name"};
        String[] values = {a_id, s_name};
        return Db.insert(tableNames[5], keys, values);
    }
}
