/*
 * Reads JSON level data and folder listings from the app's bundled assets, and stores or reads raw
 * byte blobs in a cache folder. getLevelIds, getStageIds and getStageData all expect an asset
 * whose top-level "nodes" object maps keys to level objects; each level has an "id" and its own
 * "nodes" array of stage objects that carry an "id". Id and file lists are sorted with
 * JSONFileSorter. The reading methods catch their own IO and JSON exceptions, print the stack
 * trace and return an empty list or null instead of throwing. Cache files are named after the
 * cache name's hash code, so putToCache and getCacheData must be given the same string.
 */
package com.welvabex.tebak.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {
    public static final String CACHE_INVITE = "com.welvabex.tebak.cache.FILE_INVITE";

    /**
     * Lists the entry names under an asset folder, with the highest leading number first. For
     * example, "2_b.json" comes before "1_a.json". If listing fails, an empty list is returned.
     */
    public static ArrayList<String> getAssetFiles(final Context context, final String pathName) {
        ArrayList<String> arr = new ArrayList<String>();
        AssetManager assetManager = context.getAssets();
        try {
            String[] list = assetManager.list(pathName);
            arr = new ArrayList<String>(Arrays.asList(list));
            // Every name must start with digits before its first underscore. Otherwise
            // Integer.parseInt in sortFile throws a NumberFormatException, which is not caught
            // here.
            Collections.sort(arr, new JSONFileSorter(JSONFileSorter.SORT_FILE));

        } catch (IOException e) {
            e.printStackTrace();
        }

        return arr;

    }

    /**
     * Collects the "id" of each level under "nodes" and sorts by the number after the last
     * underscore, so "lvl_2" comes before "lvl_10". If the asset cannot be read, the list is
     * empty. If a JSONException occurs partway, the ids gathered so far are returned unsorted.
     */
    public static ArrayList<String> getLevelIds(final Context context, final String pathName) {
        Log.e("FileUtils", "getLevelIds :: " + pathName);
        ArrayList<String> arr = new ArrayList<String>();

        try {
            JSONObject jsonData = getJSONData(context, pathName);
            if (jsonData == null)
                return arr;
            JSONObject jsonNodes = jsonData.getJSONObject("nodes");
            // JSONObject does not promise key order, which is why the list is sorted afterwards.
            JSONArray jsonArr = jsonNodes.names();
            for (int i = 0; i < jsonArr.length(); i++) {

                String levelId = jsonArr.getString(i);

                // The key is used only for lookup. The value collected is the level's own "id"
                // field, which need not equal the key.
                arr.add(jsonNodes.getJSONObject(levelId).getString("id"));
            }
            Collections.sort(arr, new JSONFileSorter(JSONFileSorter.SORT_LEVEL));
            return arr;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return arr;
    }

    /**
     * Flattens the stage ids of every level into one list, sorted by trailing number across all
     * levels. For example, "s_3" from one level comes before "s_12" from another. On a
     * JSONException, the ids gathered so far are returned unsorted.
     */
    public static ArrayList<String> getStageIds(final Context context, final String pathName) {
        ArrayList<String> arr = new ArrayList<String>();
        try {
            JSONObject jsonData = getJSONData(context, pathName);
            if (jsonData == null)
                return arr;
            JSONObject jsonNodes = jsonData.getJSONObject("nodes");
            JSONArray jsonArrLevelIds = jsonNodes.names();
            for (int i = 0; i < jsonArrLevelIds.length(); i++) {
                String levelId = jsonArrLevelIds.getString(i);
                JSONArray jsonStageNodes = jsonNodes.getJSONObject(levelId).getJSONArray("nodes");
                for (int j = 0; j < jsonStageNodes.length(); j++) {
                    String stageId = jsonStageNodes.getJSONObject(j).getString("id");
                    arr.add(stageId);
                }
            }
            Collections.sort(arr, new JSONFileSorter(JSONFileSorter.SORT_STAGE));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return arr;
    }

    /**
     * Reads the whole asset into a buffer sized by available() and parses it as a JSON object.
     * Returns null if reading or parsing fails.
     */
    public static JSONObject getJSONData(final Context context, final String pathName) {
        AssetManager assetManager = context.getAssets();
        JSONObject jsonObject = null;
        try {
            /* read from asset */
            InputStream is = assetManager.open(pathName);
            /* get data */
            byte[] data = new byte[is.available()];
            is.read(data, 0, data.length);
            is.close();
            /* byte data to string */
            String jsonString = new String(data);

            // new String(data) decodes with the platform default charset, which is UTF-8 on
            // Android.
            jsonObject = new JSONObject(jsonString);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Returns the level object stored under the "nodes" key levelId, looked up by key and not by
     * the "id" field. Returns null if the asset, "nodes" or that key is missing.
     */
    public static JSONObject getStageData(final Context context, final String pathName, final String levelId) {
        AssetManager assetManager = context.getAssets();
        JSONObject jsonStage = null;
        try {
            /* read from asset */
            InputStream is = assetManager.open(pathName);
            /* get data */
            byte[] data = new byte[is.available()];
            is.read(data, 0, data.length);
            is.close();
            /* byte data to string */
            String jsonString = new String(data);

            JSONObject jsonNodes = new JSONObject(jsonString).getJSONObject("nodes");
            jsonStage = jsonNodes.getJSONObject(levelId);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonStage;
    }


    /**
     * Uses a "Tebak Cache" folder at the external storage root while external storage is mounted,
     * and otherwise the app's internal cache folder. The folder is created if absent, and the
     * result of mkdirs is not checked.
     */
    public static File getCacheDir(final Context context) {
        File cacheFile;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheFile = new File(android.os.Environment.getExternalStorageDirectory(), "Tebak Cache");
        } else {
            cacheFile = context.getCacheDir();
        }
        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        }

        return cacheFile;
    }

    /**
     * Writes data to a file named by the decimal hash code of cacheName; for example, "a" has hash
     * code 97 and gives file "97". A negative hash gives a name starting with "-".
     * FileOutputStream truncates, so earlier content is replaced.
     */
    public static void putToCache(final Context context, final String cacheName, final byte[] data) {
        String fileName = String.valueOf(cacheName.hashCode());
        File cacheFile = FileUtils.getCacheDir(context);
        File targetFile = new File(cacheFile, fileName);

        if (!targetFile.exists()) {
            try {
                targetFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            FileOutputStream fos = new FileOutputStream(targetFile);
            fos.write(data, 0, data.length);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no file exists for cacheName or when reading fails. Otherwise it returns
     * the file's bytes, with the buffer sized by available().
     */
    public static byte[] getCacheData(final Context context, final String cacheName) {

        byte[] data = null;

        String fileName = String.valueOf(cacheName.hashCode());
        File cacheFile = FileUtils.getCacheDir(context);
        File targetFile = new File(cacheFile, fileName);

        if (!targetFile.exists()) {
            return data;
        } else {
            try {
                FileInputStream fis = new FileInputStream(targetFile);
                data = new byte[fis.available()];
                fis.read(data, 0, fis.available());
                fis.close();

                return data;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /* Helper */
    public static class JSONFileSorter implements Comparator<String> {
        /**
         * SORT_FILE orders by the leading number, descending. SORT_LEVEL and SORT_STAGE both order
         * by the trailing number, ascending.
         */
        public static final int SORT_FILE = 1;
        public static final int SORT_LEVEL = 2;
        public static final int SORT_STAGE = 3;

        /**
         * With any type other than the three constants, compare returns 0. Collections.sort is
         * stable, so the list then keeps its order.
         */
        private int type = 0;

        public JSONFileSorter(int sortType) {
            this.type = sortType;
        }

        @Override
        public int compare(String lhs, String rhs) {
            int result = 0;

            /* file sort descending */
            if (type == SORT_FILE)
                result = sortFile(lhs, rhs);

            /* level and stage sort ascending */
            if (type == SORT_LEVEL || type == SORT_STAGE)
                result = sortLevelOrStage(lhs, rhs);


            return result;
        }

        /**
         * Compares the number before the first underscore. For "3_x" against "10_y", 3 < 10 gives
         * 1, so "10_y" sorts first.
         */
        private int sortFile(String lhs, String rhs) {
            int result = 0;

            String lhsId = lhs.split("_")[0];
            String rhsId = rhs.split("_")[0];

            int left = Integer.parseInt(lhsId);
            int right = Integer.parseInt(rhsId);

            if (left > right)
                result = -1;
            else if (left != right)
                result = 1;

            return result;

        }

        /**
         * Compares the number after the last underscore. A name with no underscore is parsed
         * whole. For "lvl_2" against "lvl_10", 2 < 10 gives -1.
         */
        private int sortLevelOrStage(String lhs, String rhs) {
            int result = 0;

            String[] arrLhs = lhs.split("_");
            String[] arrRhs = rhs.split("_");

            String lhsId = arrLhs[arrLhs.length - 1];
            String rhsId = arrRhs[arrRhs.length - 1];

            int left = Integer.parseInt(lhsId);
            int right = Integer.parseInt(rhsId);

            result = (left > right) ? 1 : (left == right) ? 0 : -1;

            return result;

        }
    }

}
