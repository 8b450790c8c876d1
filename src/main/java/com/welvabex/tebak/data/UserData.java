/*
 * Keeps a process-wide cache of Graph data in one static JSONObject keyed by name, where each
 * entry has the shape {"data": {..., "data": {"json": "<encoded JSON string>"}}, "paging": ...}.
 * The static must first be set by initilize, reset, restoreInstance or loadInstance, because has,
 * putData, getInt and the other accessors dereference it directly and throw NullPointerException
 * while it is null. loadInstance and safeData read and write the whole object as one database
 * cache row keyed "GraphData_" plus the stored FBId. savedInstance and restoreInstance carry it
 * through an Android Bundle instead.
 */
package com.welvabex.tebak.data;

import android.os.Bundle;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphObject;
import com.welvabex.tebak.utils.DBUtils;
import com.welvabex.tebak.utils.SessionUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserData {

    private static final String TAG = "com.welvabex.tebak.UserData";
    
    private static Request.Callback callback =  new Request.Callback() {

        @Override
        public void onCompleted(Response response) {
            
        }
    }; 
    
    /**
     * Returns null when the key is absent or its value is not a JSON object. Otherwise it wraps
     * that entry so getJson can decode its nested json string.
     */
    public static UserData getInstance(String key){
        UserData data = null;
        if(!has(key)){
            data =  null;
        }
        else{
            try {
                data = new UserData(mInstance.getJSONObject(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
        }
        return data;
    }
    
    private static JSONObject mInstance;
    private JSONObject mJsonObject;
    
    public UserData(JSONObject jsonObject){
        mJsonObject = jsonObject;
    }
    
    
    public JSONObject getJson(){
        JSONObject obj = null;
        try {
            // Follows data.data.json and parses that string. A missing level or bad JSON is
            // logged, and null is returned.
            String dataString = mJsonObject.getJSONObject("data").getJSONObject("data").getString("json");
            obj = new JSONObject(dataString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return obj;
    }


    public static void reset(){
        mInstance = new JSONObject();
    }
    
    public static void safeData(){
        String key = "GraphData_" + SessionUtils.getString("FBId");
         
        // Updates when a row already exists and inserts otherwise, so each key keeps a single
        // cache row.
        if(DBUtils.getHelperInstance().isCacheExist(key)){
            DBUtils.getHelperInstance().updateCache(key, mInstance.toString());
        }
        else{
            DBUtils.getHelperInstance().putCache(key, mInstance.toString());
        }
    }
    
    public static void savedInstance(Bundle outstate){
        // Skipped while nothing is set up, so restoreInstance later finds no TAG key and leaves
        // the static as it is.
        if(mInstance != null){            
            outstate.putString(TAG, mInstance.toString());
        }
    }
    
    public static void restoreInstance(Bundle savedInstance){
        if(savedInstance.containsKey(TAG)){
            String data = savedInstance.getString(TAG);
            // Unparseable saved text is only logged, and the previous value is kept.
            try {
                mInstance = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static void initilize(){
        if(mInstance == null){
            mInstance = new JSONObject();
        }
    }
    
    public static boolean has(String key){
        return mInstance.has(key);
    }
    
    public static void putData(String key, Object vo) throws JSONException{
        mInstance.put(key, vo);
    }
    
    public static int getInt(String key){
        // Returns -1 when the key is missing or its value is not an int.
        int score = -1;
        try {
            score = mInstance.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return score;
    }
    
    public static void addToJSON(String key, String id, JSONObject json){
        Log.i(TAG, "UserData addToJSON " + key + " :: ID : " + id + " - JSON : " + json.toString());
        try {
            // The nested json value is a string, so it is parsed, given the new id entry
            // (replacing any entry with the same id) and written back as a string. If any level is
            // missing, the shared object is left unchanged.
            String dataString = mInstance.getJSONObject(key).getJSONObject("data").getJSONObject("data").getString("json");
            JSONObject jsonObject = new JSONObject(dataString);
            jsonObject.put(id, json);
            mInstance.getJSONObject(key).getJSONObject("data").getJSONObject("data").put("json", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }

    public static void replaceGraphData(String key, JSONObject obj){
        try {
            // Replaces the whole data member of an existing entry. A missing key is only logged.
            mInstance.getJSONObject(key).put("data", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public static boolean mapDataToInstance(String key, JSONObject jsonObject){
        boolean success = false;
        try{
            // Only the first element of the response's data array is used, with the response's
            // paging kept beside it. An empty array or missing paging throws, which is logged, and
            // false is returned.
            JSONArray array = jsonObject.getJSONArray("data");
            JSONObject object = array.getJSONObject(0);
            JSONObject paging = jsonObject.getJSONObject("paging");
            
            if(UserData.has(key)){
                String instanceJSONString = mInstance.getJSONObject(key).getJSONObject("data").getJSONObject("data").getString("json");
                String objectJSONString = object.getJSONObject("data").getString("json");
                
                JSONObject instanceJSONObject = new JSONObject(instanceJSONString);
                JSONObject objectJSONObject = new JSONObject(objectJSONString);
                
                // Compares the key counts of the two decoded json objects. With 3 keys stored
                // locally and 2 in the response, the local entry is kept and false is returned.
                // With 2 and 2, or 2 and 3, the response wins.
                if(instanceJSONObject != null && instanceJSONObject.length() > objectJSONObject.length()){
                    // Local is greater, we don't replace it.
                    success = false;
                }
                else {
                    success = true;
                }
            }
            else{
                success = true;
            }
            
            if(success){
                // Rebuilds the entry as {"data": first element, "paging": paging}, which puts the
                // element's data.json at the data.data.json path that getJson and addToJSON read.
                JSONObject temp = new JSONObject();
                temp.put("data", object);
                temp.put("paging", paging);
                UserData.putData(key, temp);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        
        return success;
    }
    
    public static void logInstance(){
        Log.i(TAG, mInstance.toString());
    }
    
    public static void loadInstance(){
        getUserCache();
    }
    
    
    
    private static void getUserCache() {
        String key = "GraphData_" + SessionUtils.getString("FBId");
         
        // With no cache row the static keeps its current value. openCache yields null for
        // unparseable cached text, which leaves the static null.
        if(DBUtils.getHelperInstance().isCacheExist(key)){
            mInstance = DBUtils.getHelperInstance().openCache(key);
        }
    }

    public static Request createGraphStageData() {
        // Set the stage stats data as json string
        String jsonData = "{}";
        
        // Create a data GraphObject
        OpenGraphObject data = GraphObject.Factory.create(OpenGraphObject.class);
        // Starts as an empty encoded object, the value that addToJSON later parses and extends.
        data.setProperty("json", jsonData);
        
        OpenGraphObject stage = GraphObject.Factory.create(OpenGraphObject.class);
        stage.setType("iyaatebak:stage");
        stage.setTitle("IYaa Tebak K-Pop Stage Record");
        stage.setData(data);
        
        // Create the request for object creation
        Request request = Request.newPostOpenGraphObjectRequest(Session.getActiveSession(), stage, null);
        
        return request;
    }

    public static Request createGraphLevelData() {

        // Set the level stats data as json string
        String jsonData = "{}";
        
        // Create a data GraphObject
        OpenGraphObject data = GraphObject.Factory.create(OpenGraphObject.class);
        data.setProperty("json", jsonData);
        
        OpenGraphObject level = GraphObject.Factory.create(OpenGraphObject.class);
        level.setType("iyaatebak:level");
        level.setTitle("IYaa Tebak K-Pop Level Record");
        level.setData(data);
        
        // Create the request for object creation
        Request request = Request.newPostOpenGraphObjectRequest(Session.getActiveSession(), level, null);
         
        return request;
    }
}
