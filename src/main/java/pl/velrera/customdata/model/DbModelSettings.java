/*
 * Loads, searches and writes a key-value settings table in which each row has an ident, a string
 * value and an integer value. getData checks sqlite_master for the table and reads every row into
 * four parallel in-memory arrays through putValues. It also copies known idents into the user
 * fields it inherits. getStringByIdent, getIntByIdent and isLoggedIn search only those arrays, so
 * getData must run first. setString, setInt and logout write through the DbAdapter given to setDb,
 * while getData goes through Db, so setDb must come before them, including the setString call that
 * getData itself may make.
 */
package pl.velrera.customdata.model;

import android.database.Cursor;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import pl.velrera.customdata.MainActivity;
import pl.velrera.customdata.database.DbAdapter;
import pl.velrera.customdata.database.DbTableHelper;
import pl.velrera.customdata.helper.SHA1;

public class DbModelSettings extends MainActivity {
    private static final String SETTINGS_LOG_TAB = "AppDebug:Settings";

    DbAdapter db;
    DbTableHelper tables;

    /**
     * Parallel arrays: index i across id, ident, valueString and valueInt describes one loaded
     * row, and rows counts those rows. is_defined records whether the arrays have been allocated
     * yet.
     */
    private int id[];
    private String ident[];
    private String valueString[];
    private int valueInt[];
    private int rows = 0;
    private boolean is_defined = false;
    private boolean logged_in = false;

    /**
     * Column names and types are paired by position. As instance fields, they are set before the
     * constructor body passes them to defineTable.
     */
    String[] tablesSetRows = {"id", "ident", "valueString", "valueInt"};
    String[] tablesSetStruct = {"INTEGER PRIMARY KEY AUTOINCREMENT", "VARCHAR NOT NULL", "VARCHAR NOT NULL", "INTEGER DEFAULT 0"};

    public DbModelSettings(DbTableHelper tab){
        this.tables = tab;
        tables.defineTable("settings", tablesSetRows, tablesSetStruct);
    }

    public void setDb(DbAdapter db){
        this.db = db;
    }

    /**
     * Returns false only when the settings table is missing. Once the table exists the result
     * stays true whatever rows are read, because t starts true and the cases only set it to true
     * again.
     */
    public boolean getData(){
        boolean exists = false, t = true;
        Db.open();
        // DISTINCT over sqlite_master gives at most one row here, so any count above zero means
        // the table exists.
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = 'settings'";
        Cursor cursor = Db.getDb().rawQuery(query, null);

        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.close();
                exists = true;
            }
            cursor.close();
        }

        if(exists) {
            query = "SELECT * FROM settings";
            cursor = Db.getDb().rawQuery(query, null);

            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    int rows_found = 0;
                    while (cursor.isAfterLast() == false) {
                        putValues(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3));
                        // ident[rows_found] is the row that putValues just appended only when the
                        // arrays were empty before this loop, since both counters start at zero.
                        // Unknown idents fall through the switch but stay in the cache.
                        switch(ident[rows_found]){
                            case "name":
                                userName = valueString[rows_found];
                                t = true;
                                break;
                            case "login":
                                userLogin = valueString[rows_found];
                                t = true;
                                break;
                            case "session":
                                userSession = valueString[rows_found];
                                t = true;
                                break;
                            case "password":
                                userPassword = valueString[rows_found];
                                t = true;
                                break;
                            case "hash":
                                userHash = valueString[rows_found];
                                t = true;
                                break;
                            case "token":
                                userToken = valueString[rows_found];
                                break;
                            case "api_updated":
                                api_updated = valueString[rows_found];
                                break;
                            case "selected_account":
                                selected_account =  valueString[rows_found];
                                break;
                            case "last_day_of_week":
                                lastWeekDay = valueInt[rows_found];
                                break;
                        }
                        cursor.moveToNext();
                        rows_found++;
                    }
                }
                // A stored selected_account of "0" is replaced by "1". setString is asked to
                // insert a row, which needs setDb to have been called, and the in-memory field is
                // updated to match.
                if("0".equals(selected_account)){
                    Log.d(SETTINGS_LOG_TAB, "selected_account is null!!");
                    setString("selected_account", "1");
                    selected_account = "1";
                }
                cursor.close();
            }
            Db.close();
        } else {
            Db.close();
            t = false;
        }
        return t;
    }

    /**
     * Grows each array by one and writes the new row at index rows. For example, with three rows
     * loaded, each array is copied into a new array of length four, index 3 gets the new values,
     * and rows becomes 4. Loading n rows therefore copies about n squared over two entries per
     * array.
     */
    private void putValues(int id, String ident, String valueString, int valueInt){
        Log.d(SETTINGS_LOG_TAB, "set id "+id);
        if(is_defined) {
            int id_tmp[] = this.id;
            this.id = new int[rows+1];
            for(int i=0; i<id_tmp.length; i++){this.id[i] = id_tmp[i];}
        } else {
            this.id = new int[rows+1];
        }
        this.id[rows] = id;

        Log.d(SETTINGS_LOG_TAB, "set ident "+ident);
        if(is_defined) {
            String ident_tmp[] = this.ident;
            this.ident = new String[rows+1];
            for(int i=0; i<ident_tmp.length; i++){this.ident[i] = ident_tmp[i];}
        } else {
            this.ident = new String[rows+1];
        }
        this.ident[rows] = ident;

        Log.d(SETTINGS_LOG_TAB, "set valueString");

        if(is_defined) {
            String valueString_tmp[] = this.valueString;
            this.valueString = new String[rows+1];
            for(int i=0; i<valueString_tmp.length; i++){this.valueString[i] = valueString_tmp[i];}
        } else {
            this.valueString = new String[rows+1];
        }
        this.valueString[rows] = valueString;

        Log.d(SETTINGS_LOG_TAB, "set valueInt "+valueInt);

        if(is_defined) {
            int valueInt_tmp[] = this.valueInt;
            this.valueInt = new int[rows+1];
            for(int i=0; i<valueInt_tmp.length; i++){this.valueInt[i] = valueInt_tmp[i];}
        } else {
            this.valueInt = new int[rows+1];
        }
        this.valueInt[rows] = valueInt;

        is_defined = true;
        rows++;
    }

    public int getRowsCount(){
        return rows;
    }

    /**
     * Deletes each cached row by its id through db, so only rows read by getData are removed. The
     * in-memory arrays and rows are left unchanged afterwards.
     */
    public void logout(){
        for(int i=0; i<rows; i++){
            Log.d(SETTINGS_LOG_TAB, "Delete row where id = "+id[i]);
            db.getDb().delete("settings", "id="+id[i], null);
        }
    }

    /**
     * The session value must equal SHA1 of the login's part before '@', then the hash, then the
     * part after '@'. For example, login "a@b" with hash "h" gives SHA1("ahb"). A login without
     * '@' is not logged in.
     */
    public boolean isLoggedIn() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        String[] test = new String[2];
        String[] test_sha1 = new String[2];
        String[] testHash = new String[2];
        String[] pieces = new String[2];
        boolean is = false;

        // The loop stops at the first session row whose stored value matches. With no cached rows
        // it returns false.
        for(int i=0; i<rows && is == false; i++){
            if(ident[i].matches("session")){
                test = getStringByIdent("login");
                testHash = getStringByIdent("hash");
                // Comparing with == works because getStringByIdent stores the same interned "yes"
                // literal. A login without '@' skips the check.
                if(test[0] == "yes" && testHash[0] == "yes" && test[1].contains("@")){
                    Log.d(SETTINGS_LOG_TAB, "account found");
                    // With more than one '@', only the first two pieces are joined, so "a@b@c"
                    // uses a and b.
                    pieces = test[1].split("@");
                    test_sha1[1] = SHA1.SHA1(pieces[0] + testHash[1] + pieces[1]);

                    // matches treats the computed digest as a regular expression that must cover
                    // the whole stored session string.
                    if(valueString[i].matches(test_sha1[1])){
                        is = true;
                    } else {
                        Log.d(SETTINGS_LOG_TAB, "session not match");
                    }
                }
            }
        }

        // zwrócić prawdę, jeśli test = true => test_sha1[1] == valueString[i]

        return is;
    }

    /**
     * Calls db.insert with only ident and valueString and names no id, so nothing here updates an
     * existing row with the same ident. valueInt is left to its column default of 0.
     */
    public void setString(String ident, String value){
        String[] id = {"ident", "valueString"};
        String[] va = {ident, value};

        Log.d(SETTINGS_LOG_TAB, "Insert "+ident);
        db.insert("settings", id, va);
    }

    /**
     * The integer is sent as its decimal string; for example, 5 becomes "5".
     */
    public void setInt(String ident, int value){
        String[] id = {"ident", "valueInt"};
        String[] va = {ident, ""+value};

        Log.d(SETTINGS_LOG_TAB, "Insert "+ident);
        db.insert("settings", id, va);
    }

    /**
     * Returns {"yes", value} for the first cached row whose ident matches, otherwise {"no", ""}.
     * idnt is used as a regular expression that must match the whole ident, so plain names act as
     * exact matches.
     */
    public String[] getStringByIdent(String idnt){
        String[] res = {"no", ""};
        for(int i=0; i<rows && res[0] == "no"; i++){
            if(ident[i].matches(idnt)){
                res[0] = "yes";
                res[1] = valueString[i];
            }
        }

        return res;
    }

    /**
     * Same search for integers: {1, value} on the first match and {0, 0} when none is found, so a
     * stored 0 can be told apart only by the first element.
     */
    public int[] getIntByIdent(String idnt){
        int[] res = {0, 0};
        for(int i=0; i<rows && res[0] == 0; i++){
            if(ident[i].matches(idnt)){
                res[0] = 1;
                res[1] = valueInt[i];
            }
        }

        return res;
    }
}
