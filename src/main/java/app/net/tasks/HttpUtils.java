/*
 * Builds and sends form requests to the fixed service host, reads back text replies, and turns
 * JSON replies into column-keyed maps stored through a DataModel. sendRequestInContext opens a
 * connection, appends the default parameters to the caller's list and runs the POST in a
 * ResponseTask, while uploadFilesAsync does the same through an UploadTask. Both return a progress
 * dialog that the caller must dismiss. The parse methods chain from parseJsonList through
 * parseJsonObjectArray and parseJsonArray to mapJsonObject, saving each mapped row as they go. The
 * class keeps no state of its own.
 */
package app.net.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import app.media.KeyValue;
import app.media.NameValuePair;
import app.storage.DataModel;
import cds.app.mav.view.MenuActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

    /**
     * Falls back to a new, unshown dialog when ProgressDialog.show throws, so callers always get a
     * non-null dialog to dismiss.
     */
    private static ProgressDialog showProgress(Context context, String title, String msg, boolean indeterminate, boolean cancel) {
        ProgressDialog progress;

        try {
            progress = ProgressDialog.show(context,
                    title,
                    msg,
                    indeterminate,
                    cancel);
        } catch (Exception ex) {
            progress = new ProgressDialog(context);
        }

        return progress;
    }


	/**
	 * The listener must itself be a Context, because it is cast to one; otherwise this throws
	 * ClassCastException.
	 */
	public static ProgressDialog sendRequest(String url, ArrayList<KeyValue> params, ResultCallback listener, int tag) {
		return sendRequestInContext(url, params, listener, tag, (Context)listener);
	}

    
    public static ProgressDialog sendRequestInContext(String url, ArrayList<KeyValue> params, ResultCallback listener, int tag, Context context) {

        try {
            // This appends the default parameters to the caller's params list, and ResponseTask
            // later encodes that same list as the request body.
            HttpURLConnection conn = openConnectionWithParams(url, params, context);

            ResponseTask task = new ResponseTask(listener, tag, params);
            task.execute(conn);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The dialog is shown even when opening the connection failed, and the user cannot cancel
        // it.
        return showProgress(context, "Synchronising...", "Retrieving Data", true, false);
    }
    
    public static ProgressDialog uploadFiles(String url, ArrayList<KeyValue> params, ResultCallback listener, Context context, int tag, File[] files, String fileFieldName, boolean multiple) {

        return uploadFilesAsync(url, params, listener, context, tag, files, fileFieldName, multiple, true);
    }
    
    public static ProgressDialog uploadFilesAsync(String url, ArrayList<KeyValue> params, ResultCallback listener, Context context, int tag, File[] files, String fileFieldName, boolean multiple, boolean progressClosable) {

        String path = "https://service.example/" + url;
        //http request parameters

        params.addAll(HttpUtils.defaultParams());

        UploadTask task = new UploadTask(params, listener, tag, files, fileFieldName, multiple);
        task.execute(path);

        return showProgress(context, "Synchronising...", "Retrieving Data", true, true);
    }

	
	public static String buildUrl(Context context, String url) {
		return "https://service.example/" + url;
	}

    public static String send(HttpURLConnection conn, List<KeyValue> params) {
        return executePost(conn, params, false);
    }

    /**
     * Returns the response body, or the text "ERROR!" on any non-200 status or exception. With
     * multipart true, nothing is written or configured here, so the caller must already have
     * written the body to conn, and params is not sent.
     */
    public static String executePost(HttpURLConnection conn, List<KeyValue> params, boolean multipart) {
        String result = "ERROR!";
        OutputStream os;
        BufferedWriter writer;

        try {
            if(multipart == false) {
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(30000);

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                os = conn.getOutputStream();

                writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(encodeParams(params));
                writer.flush();
                writer.close();

                os.close();
            }

            conn.connect();

            // get response from the server
            int responseCode = conn.getResponseCode();

            // Each line read gets a trailing "\n", so a one-line reply "ok" comes back as "ok\n".
            if(responseCode == HttpURLConnection.HTTP_OK)
            {
                InputStream responseStream = new BufferedInputStream(conn.getInputStream());

                BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
                String line = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((line = responseStreamReader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
                responseStreamReader.close();

                result = stringBuilder.toString();

                responseStream.close();
            } else {
                System.out.println("HTTP ERROR: " + responseCode);
            }


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Joins pairs as URL-encoded key=value separated by "&"; the defaults give "aos=a&av=0", and a
     * space in a value becomes "+". An empty list gives an empty string.
     */
    private static String encodeParams(List<KeyValue> params) {

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        try {
            for (KeyValue pair : params) {
                if (first)
                    first = false;
                else
                    sb.append("&");

                sb.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }


	private static HttpURLConnection openConnection(String url) throws IOException {

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

        conn.setRequestProperty("InAppPurchaseCapable", "yes");

        return conn;
    }


	/**
	 * The parameters are only added to the list here; they reach the server when executePost
	 * encodes that list.
	 */
	private static HttpURLConnection openConnectionWithParams(String url, List<KeyValue> params, Context context) throws IOException {

		HttpURLConnection conn = openConnection(buildUrl(context, url));

        params.addAll(HttpUtils.defaultParams());

        return conn;
	}

    /**
     * Builds a new list on each call, so callers may append to it freely.
     */
    public static ArrayList<KeyValue> defaultParams() {
        ArrayList<KeyValue> params = new ArrayList<KeyValue>();
        params.add(new NameValuePair("aos", "a"));
        params.add(new NameValuePair("av", "0"));

        return params;
    }

	public static ArrayList<HashMap<String, Object>> parseJsonList(
            String jsonStr,
            DataModel model,
            String containerKey,
            List<KeyValue> params) {

        return parseJsonListChecked(
                jsonStr,
                model,
                containerKey,
                params,
                true);
    }

	/**
	 * With checkDuplicates, the returned list always comes from model.queryList(params), not from
	 * the parsed reply, even when the JSON cannot be parsed. markFlag runs before any row is
	 * saved, and deleteWhere runs only after a list was found. Without checkDuplicates, the parsed
	 * rows or null are returned.
	 */
	public static ArrayList<HashMap<String, Object>> parseJsonListChecked(
            String jsonStr,
            DataModel model,
            String containerKey,
            List<KeyValue> params,
            boolean checkDuplicates) {

		ArrayList<HashMap<String, Object>> result = null;

        try {
            JSONObject data = new JSONObject(jsonStr);

            if (checkDuplicates) {
                model.markFlag(params);
                result = parseJsonObjectArray(data, containerKey, model, params);
                // an error reply holds no list: the stored rows stay
                if (result != null) model.deleteWhere(params);
            } else {
                result = parseJsonObjectArray(data, containerKey, model, params);
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }


        if (checkDuplicates) {
            return model.queryList(params);
        } else {
            return result;
        }
	}

	/**
	 * Maps and saves each element, and an element that fails is skipped while the rest continue.
	 * Returns null only if the array itself cannot be read, such as when it is null.
	 */
	public static ArrayList<HashMap<String, Object>> parseJsonArray(JSONArray array,
    DataModel model,
    List<KeyValue> params) {
		HashMap<String, Object> item;
        ArrayList<HashMap<String, Object>> result = null;

		try {
			int n = array.length();

			result = new ArrayList<HashMap<String, Object>>(n);

			for(int i = 0; i < n; i++) {
				try {
                    JSONObject obj = array.getJSONObject(i);

                    item = mapJsonObject(obj, model);

                    // The item is added before saving, so an item whose save throws still appears
                    // in the result.
                    result.add(item);
                    long id = model.save(params, item);

                    Log.w("ERROR", "ID IS " + id);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch(Exception e) {
			return null;
		}

        return result;
	}

	/**
	 * Returns null when data lacks containerKey. When data is null, containerKey itself is parsed
	 * as the JSON array text.
	 */
	public static ArrayList<HashMap<String, Object>> parseJsonObjectArray(
            JSONObject data,
            String containerKey,
            DataModel model,
            List<KeyValue> params) {

        ArrayList<HashMap<String, Object>> result = null;

        try {
            JSONArray dataList;
            if (data != null) {
                if (data.has(containerKey)) {
                    dataList = data.getJSONArray(containerKey);
                } else {
                    return result;
                }
            } else {
                dataList = new JSONArray(containerKey);
            }

            result = parseJsonArray(dataList, model, params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
	}

	
	/**
	 * Maps the object found under containerKey, or the whole object when containerKey is null.
	 */
	public static HashMap<String, Object> parseJsonObject(String jsonObj,
    ArrayList<KeyValue> params,
    DataModel model,
    String containerKey) {

        JSONObject json = null;
        HashMap<String, Object> item;
        try {
            json = new JSONObject(jsonObj);

            if (containerKey != null) {
                json = json.getJSONObject(containerKey);
            }
        } catch (JSONException e1) {
            // no object, or none under the container key: the stored row is used
            json = null;
        }

        if (json != null) {
            item = mapJsonObject(json, model);
        } else {
            item = model.findRow(params);
        }

        return item;
	}


	/**
	 * Copies only keys present in the model's column map, each renamed to its column; with the map
	 * {"id" → "_id"}, {"id":5,"x":1} becomes {"_id":"5"}. Arrays and nested objects are stored as
	 * JSON text, Integers as decimal strings, and other values as JSONObject.get returns them.
	 */
	public static HashMap<String, Object> mapJsonObject(JSONObject jObj,
    DataModel model) {
        HashMap<String, Object> result = new HashMap<String, Object>();

        Object jVal;
        String colName;
        
        Iterator<String> jKeys;
        String jKey;

        HashMap<String, String> cols = model.getColumnMap();
        Set<String> jSet = cols.keySet();
        jKeys = jSet.iterator();
        
        while(jKeys.hasNext()) {
        	jKey = jKeys.next();
        	
        	try {
                colName = cols.get(jKey);
        		
        		jVal = jObj.get(jKey);
        		
        		if (jVal instanceof JSONArray) {
        			jVal = jVal.toString();
        		} else if (jVal instanceof JSONObject) {
        			jVal = jVal.toString();

        		} else if (jVal.getClass() == Integer.class) {
        			jVal = Integer.toString((Integer)jVal);
        		}
        		
        		result.put(colName, jVal);

        	} catch (JSONException ex) {
        		// the JSON object has no value for this key
        	}
        }


        return result;
	}
	
	/**
	 * Returns true when either the mobile or the Wi-Fi network is in the CONNECTED state, checking
	 * mobile first; any exception yields false.
	 */
	public static boolean isOnline(Context context) { 
		boolean connected = false;
	    try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
                connected = true;
            } else {
                NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED) {
                    connected = true;
                }
            }
        } catch (Exception e) {
            return connected;
        }

		return connected;
	}



    /**
     * Sends MenuActivity.androidId as "l" together with a fixed "p" value.
     */
    public static ArrayList<KeyValue> authParams() {
        ArrayList<KeyValue> params = new ArrayList<KeyValue>();

        params.add(new NameValuePair("l", MenuActivity.androidId));
        params.add(new NameValuePair("p", "PASSWORD_PLACEHOLDER"));

        return params;
    }

}
