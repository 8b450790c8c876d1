package com.welvabex.tebak.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One table, CacheData: one row per cache_id, with the data stored as text and the write time in
 * milliseconds.
 */
public class DataBaseHelper extends SQLiteOpenHelper{
    
    //I-Yaa Tebak K-Pop application Database
    private static final String DATABASE_NAME = "TebakDataBase";
    
    // Database Version
    private static final int DATABASE_VERSION = 1;
    
    //Cache Table Name
    private static final String TABLE_CACHE = "CacheData";
   
    //ID of the Cache
    private static final String CACHE_ID = "cache_id";  
   
    //Data of the Cache
    private static final String CACHE_DATA = "cache_data";
   
    //Cache Date
    private static final String CACHE_DATE = "cache_date";
   
    //Create the Table
    private static final String CREATE_CACHE_TABLE = 
        "CREATE TABLE " + TABLE_CACHE + "("
        + CACHE_ID + " TEXT PRIMARY KEY,"
        + CACHE_DATA + " TEXT,"
        + CACHE_DATE + " REAL"
        + ")";
    
    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CACHE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE);
        onCreate(db);
    }
    
    
    /**
     * True only when a row with this key exists.
     */
    public boolean isCacheExist(String key){
        
        //Check if the cache is exist
        SQLiteDatabase db = this.getReadableDatabase();
        //Cursor that will return data
        Cursor cursor = db.query(TABLE_CACHE, new String [] { CACHE_ID }, CACHE_ID + "=?", new String [] { key }, null, null, null, null);
        
        //If cursor isn't null, then we proceed to check if there is anything inside it
        boolean exist = (cursor != null && cursor.moveToFirst());
        if (cursor != null)
            cursor.close();
        return exist;
    }
    
    /**
     * cache_id is the primary key, so inserting an existing key fails and leaves the old row.
     * Callers check isCacheExist first and use updateCache instead.
     */
    public void putCache(String key, String data){
        Long date = System.currentTimeMillis();
        
        //Insert the new data into the database
        SQLiteDatabase db = this.getReadableDatabase();
        
        ContentValues vals = new ContentValues();
        
        vals.put(CACHE_ID, key);
        vals.put(CACHE_DATA, data);
        vals.put(CACHE_DATE, date);
        
        db.insert(TABLE_CACHE, null, vals);
        
        db.close();
    }

    /**
     * Rewrites data and timestamp for an existing key. Nothing is created when the key is missing.
     */
    public void updateCache(String key, String data) {
        Long date = System.currentTimeMillis();
        
        //Update the existing data in the database
        SQLiteDatabase db = this.getReadableDatabase();
        
        ContentValues vals = new ContentValues();
        
        vals.put(CACHE_ID, key);
        vals.put(CACHE_DATA, data);
        vals.put(CACHE_DATE, date);
        
        db.update(TABLE_CACHE, vals, CACHE_ID + "=?", new String [] { key });
        
        db.close();
    }

    /**
     * Returns null when no row exists or the stored text is not valid JSON.
     */
    public JSONObject openCache(String key) {
        
        //Read the cached data
        JSONObject obj = null;
        SQLiteDatabase db = this.getReadableDatabase();
        //Cursor that will return data
        Cursor cursor = db.query(TABLE_CACHE, new String [] { CACHE_ID, CACHE_DATA }, CACHE_ID + "=?", new String [] { key }, null, null, null);
        //Check if there is anything inside the cursor
        if(cursor.moveToFirst()){
            // Index 1 is cache_data, following the projection order above.
            String data = cursor.getString(1);
            try {
                    obj = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return obj;
    }
    
    /**
     * Removes every cached row, for all users.
     */
    public void deleteAllData(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CACHE, null, null);
        db.close();
    }
    


}
