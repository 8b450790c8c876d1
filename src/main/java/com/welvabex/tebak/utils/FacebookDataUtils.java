/*
 * Issues Facebook Graph requests for the player's score and for two open graph objects, level and
 * stage, that hold the player's progress as JSON, and handles replies that have no activity or
 * fragment to go to. Each request is wrapped in a tagged RequestData and sent through
 * FacebookUtils.executeAsync; owner-less replies return through that class's handler into
 * selfRenderData, which branches on the tag. Object ids live in preferences under FBLevelId and
 * FBStageId: a create leads to a get, a get caches the list and maps it into UserData, and a
 * failed mapping pushes the local data with an update.
 */
package com.welvabex.tebak.utils;

import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphObject;
import com.welvabex.tebak.BaseActivity;
import com.welvabex.tebak.data.RequestData;
import com.welvabex.tebak.data.UserData;
import com.welvabex.tebak.fragment.BaseFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookDataUtils {
	
	private static final String TAG = "FacebookDataUtils";
	
	public static void getMyScore(BaseFragment fragment) {
		// The path uses the Facebook id stored in preferences under FBId; the reply goes to this
		// fragment's onRequestResponse, not to selfRenderData.
		Request request = new Request(Session.getActiveSession(), "/"+SessionUtils.getString("FBId")+"/scores");
		RequestData requestData = new RequestData(fragment, request, "get_game_score");
		FacebookUtils.executeAsync(requestData);
	}

	public static void getMyScore(BaseActivity activity) {
		Request request = new Request(Session.getActiveSession(), "/"+SessionUtils.getString("FBId")+"/scores");
		RequestData requestData = new RequestData(activity, request, "get_game_score");
		FacebookUtils.executeAsync(requestData);
	}
	
	public static void createLevel() {
		// With null owners the reply reaches selfRenderData, which stores the new object id and
		// then fetches the object.
		RequestData requestData = new RequestData(null, null, UserData.createGraphLevelData(), "create_object_level");
		FacebookUtils.executeAsync(requestData);
	}
	
	public static void createStage() {
		RequestData requestData = new RequestData(null, null, UserData.createGraphStageData(), "create_object_stage");
		FacebookUtils.executeAsync(requestData);
	}
	
	public static void getStage(BaseFragment fragment) {
		// Lists the user's objects of the app's stage type; the fragment receives the reply.
		Request request = new Request(Session.getActiveSession(), "me/objects/iyaatebak:stage", null, HttpMethod.GET);
		RequestData requestData = new RequestData(fragment, request, "get_object_stage");
		FacebookUtils.executeAsync(requestData);
	}
	
	public static void getStage(BaseActivity activity) {
		Request request = new Request(Session.getActiveSession(), "me/objects/iyaatebak:stage", null, HttpMethod.GET);
		RequestData requestData = new RequestData(activity, request, "get_object_stage");
		FacebookUtils.executeAsync(requestData);
	}
	
	/**
	 * Owner-less variant, used after createStage so that selfRenderData caches and maps the
	 * result.
	 */
	public static void getStage() {
		Request request = new Request(Session.getActiveSession(), "me/objects/iyaatebak:stage", null, HttpMethod.GET);
		RequestData requestData = new RequestData(null, null, request, "get_object_stage");
		FacebookUtils.executeAsync(requestData);
	}
	
	public static void getLevel(BaseFragment fragment) {
		Request request = new Request(Session.getActiveSession(), "me/objects/iyaatebak:level", null, HttpMethod.GET);
		RequestData requestData = new RequestData(fragment, request, "get_object_level");
		FacebookUtils.executeAsync(requestData);
	}
	
	public static void getLevel(BaseActivity activity) {
		Request request = new Request(Session.getActiveSession(), "me/objects/iyaatebak:level", null, HttpMethod.GET);
		RequestData requestData = new RequestData(activity, request, "get_object_level");
		FacebookUtils.executeAsync(requestData);
	}
	
	public static void getLevel() {
		Request request = new Request(Session.getActiveSession(), "me/objects/iyaatebak:level", null, HttpMethod.GET);
		RequestData requestData = new RequestData(null, null, request, "get_object_level");
		FacebookUtils.executeAsync(requestData);
	}
	
	public static void updateStage() {
		// The local stage record is sent as one string property named json; the target id comes
		// from FBStageId, set by an earlier create or get.
		JSONObject jsonData = UserData.getInstance("stage").getJson();
		
		GraphObject dataObject = GraphObject.Factory.create();
		dataObject.setProperty("json", jsonData.toString());
		
		OpenGraphObject object = OpenGraphObject.Factory.createForPost("iyaatebak:stage");
		object.setId(SessionUtils.getString("FBStageId"));
		object.setTitle("IYaa Tebak K-Pop Stage Record");
		object.setData(dataObject);
		
		// The null callback leaves reply handling to the RequestData path.
		Request request = Request.newUpdateOpenGraphObjectRequest(Session.getActiveSession(), object, null);
		RequestData requestData = new RequestData(null, null, request, "update_object_stage");
		
		FacebookUtils.executeAsync(requestData);
	}

	public static void updateLevel() {
		JSONObject jsonData = UserData.getInstance("level").getJson();
		
		GraphObject dataObject = GraphObject.Factory.create();
		dataObject.setProperty("json", jsonData.toString());
		
		OpenGraphObject object = OpenGraphObject.Factory.createForPost("iyaatebak:level");
		object.setId(SessionUtils.getString("FBLevelId"));
		object.setTitle("IYaa Tebak K-Pop Level Record");
		object.setData(dataObject);
		
		Request request = Request.newUpdateOpenGraphObjectRequest(Session.getActiveSession(), object, null);
		RequestData requestData = new RequestData(null, null, request, "update_object_level");
		
		FacebookUtils.executeAsync(requestData);
	}

	/**
	 * Runs only for requests without an activity or fragment owner. A null response or a Graph
	 * error stops here with at most a log line, and JSON parse failures are printed and skipped.
	 */
	public static void selfRenderData(RequestData requestData) {
		Log.d(TAG,"selfRenderData");
		Response response = requestData.getResponse();
		if(response!=null) {
			FacebookRequestError error = response.getError();
			if(error!=null) {
				Log.e(TAG,error.getErrorMessage());
			} else {
				String strResponse = response.getRawResponse();
				String tag = requestData.getTag();
				
				// The tags are distinct, so at most one of these branches runs per reply.
				if(tag.compareTo("create_object_level")==0) {
					try {
						JSONObject json = new JSONObject(strResponse);
						SessionUtils.putPreference("FBLevelId", json.getString("id"));
						// Fetches the new object so that it is cached and mapped like any other
						// read.
						getLevel();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(tag.compareTo("create_object_stage")==0) {
					try {
						JSONObject json = new JSONObject(strResponse);
						SessionUtils.putPreference("FBStageId", json.getString("id"));
						getStage();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(tag.compareTo("update_object_level")==0) {
					try {
						JSONObject json = new JSONObject(response.getRawResponse());
						// The id in the update reply replaces the stored one, and the reply is
						// passed to UserData.
						SessionUtils.putPreference("FBLevelId", json.getString("id"));
						UserData.replaceGraphData("level", json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(tag.compareTo("update_object_stage")==0) {
					try {
						JSONObject json = new JSONObject(response.getRawResponse());
						SessionUtils.putPreference("FBStageId", json.getString("id"));
						UserData.replaceGraphData("stage", json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(tag.compareTo("get_object_level")==0) {
					try {
						JSONObject jsonAll = new JSONObject(response.getRawResponse());
						JSONArray arr = jsonAll.getJSONArray("data");
						// Only the first object in data is used; an empty list returns without
						// caching or mapping, so no update follows.
						if(arr.length()>0) {
							 JSONObject json = arr.getJSONObject(0);
							 SessionUtils.putPreference("FBLevelId", json.getString("id"));
						} else {
							return;
						}
						
						// The cache key is per Facebook account, e.g. FBId 123 gives
						// GraphLevelData_123; an existing row is updated instead of being inserted
						// a second time.
						String cacheId = "GraphLevelData_"+SessionUtils.getString("FBId");
						if(DBUtils.getHelperInstance().isCacheExist(cacheId)) {
							DBUtils.getHelperInstance().updateCache(cacheId, jsonAll.toString());
						} else {
							DBUtils.getHelperInstance().putCache(cacheId, jsonAll.toString());
						}
						
						// When UserData reports that the remote data did not map, the local level
						// record is written back to the object.
						boolean mapping = UserData.mapDataToInstance("level", jsonAll);
						if(!mapping) {
							updateLevel();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(tag.compareTo("get_object_stage")==0) {
					try {
						JSONObject jsonAll = new JSONObject(strResponse);
						JSONArray arr = jsonAll.getJSONArray("data");
						if(arr.length()>0) {
							 JSONObject json = arr.getJSONObject(0);
							 SessionUtils.putPreference("FBStageId", json.getString("id"));
						} else {
							return;
						}
						
						// Same caching and mapping as the level branch, under the GraphStageData_
						// key and with a stage update as the fallback.
						String cacheId = "GraphStageData_"+SessionUtils.getString("FBId");
						if(DBUtils.getHelperInstance().isCacheExist(cacheId)) {
							DBUtils.getHelperInstance().updateCache(cacheId, jsonAll.toString());
						} else {
							DBUtils.getHelperInstance().putCache(cacheId, jsonAll.toString());
						}
						
						boolean mapping = UserData.mapDataToInstance("stage", jsonAll);
						if(!mapping) {
							updateStage();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
