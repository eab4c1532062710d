/*
 * Sends JSON POST and plain GET requests through one shared Volley queue and hands the results to
 * a caller-supplied OnRequestListener. Each request decodes its raw body to a string, turning an
 * empty body into "{}". onResponse then tries the text as a JSON array, then as a JSON object, and
 * finally maps two known quoted error markers to small JSON objects before reporting failure.
 * onErrorResponse turns HTTP or network failures into an Error, preferring the server's
 * ErrorMessage and EventId fields when present. Callbacks that arrive with no listener set are
 * dropped.
 */
package com.welritra.iDoorCam.manager;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SKBHttpManager implements Response.Listener<String>, Response.ErrorListener
{

    /**
     * One listener per manager; every response to requests sent by this instance goes to whatever
     * listener is set when the response arrives.
     */
    private OnRequestListener mOnRequestListener;

    private Context mApplicationContext;

    /**
     * Created once and shared by all managers, while each getInstance call still returns a new
     * manager with its own listener.
     */
    private static RequestQueue sRequestQueue;

    private SKBHttpManager(Context context)
    {
        mApplicationContext = context.getApplicationContext();

    }

    /**
     * The queue is created and started from the application context on first use. The returned
     * object is always new, so two callers never overwrite each other's listener.
     */
    public static SKBHttpManager getInstance(Context context)
    {
        if (sRequestQueue == null)
        {
            synchronized (SKBHttpManager.class)
            {
                sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
                sRequestQueue.start();
            }
        }

        return new SKBHttpManager(context);
    }

    public OnRequestListener getOnRequestListener()
    {
        return mOnRequestListener;
    }

    public void setOnRequestListener(OnRequestListener onRequestListener)
    {
        mOnRequestListener = onRequestListener;
    }

    public void post(HashMap<String, ? extends Object> parameters, String url)
    {
        // Parameter values are converted by JSONObject's map constructor, and the resulting text
        // is sent as the request body.
        JSONObject jsonParameters = new JSONObject(parameters);
        JsonRequest<String> stringRequest = new JsonRequest<String>(Request.Method.POST, url, jsonParameters.toString(), this, this)
        {
        	
        	// Adds no extra headers, so the request carries JsonRequest's default JSON body
        	// content type.
        	@Override
        	public Map<String, String> getHeaders()  throws AuthFailureError{
        		HashMap<String, String> headers = new HashMap<String, String>();
          		return headers;
        	}
        	
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response)
            {
                Response<String> parsedResponse;

                try
                {
                    // An empty body still yields "{}", so onResponse gets a parsable JSON object
                    // instead of an empty string. The charset comes from the Content-Type header,
                    // falling back to Volley's default when it is absent.
                    String jsonString = "{}";
                    if (response.data.length > 0)
                    {
                        jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    }
                    parsedResponse = Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
                }
                catch (UnsupportedEncodingException e)
                {
                    // An unsupported charset turns the response into a ParseError, which Volley
                    // delivers to onErrorResponse instead of onResponse.
                    parsedResponse = Response.error(new ParseError(e));
                }
                return parsedResponse;
            }


        };
        // Caching is off, so each call reaches the server.
        stringRequest.setShouldCache(false);
        sRequestQueue.add(stringRequest);
    }
    
    /**
     * Sends an already serialized JSON string as the body, unchanged.
     */
    public void post(String jsonString, String url)
    {
        JsonRequest<String> stringRequest = new JsonRequest<String>(Request.Method.POST, url, jsonString, this, this)
        {
     
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response)
            {
                Response<String> parsedResponse;

                try
                {
                    String jsonString = "{}";
                    if (response.data.length > 0)
                    {
                        jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    }
                    parsedResponse = Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
                }
                catch (UnsupportedEncodingException e)
                {
                    parsedResponse = Response.error(new ParseError(e));
                }
                return parsedResponse;
            }
            
            // Returns null in place of JsonRequest's JSON content type for this request's body.
            @Override
            public String getBodyContentType()
            {
            	return null;
            }
            


        };
        stringRequest.setShouldCache(false);
        sRequestQueue.add(stringRequest);
    }

    public void get(String url)
    {
        // GET with no body; its only added header comes from setRequestHeaders.
        JsonRequest<String> stringRequest = new JsonRequest<String>(Request.Method.GET, url, null, this, this)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                HashMap<String, String> headers = new HashMap<String, String>();

                setRequestHeaders(headers);

                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response)
            {
                Response<String> parsedResponse;

                try
                {
                    String jsonString = "{}";
                    if (response.data.length > 0)
                    {
                        jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    }
                    parsedResponse = Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
                }
                catch (UnsupportedEncodingException e)
                {
                    parsedResponse = Response.error(new ParseError(e));
                }
                return parsedResponse;
            }
        };
        stringRequest.setShouldCache(false);
        sRequestQueue.add(stringRequest);
    }

    /**
     * Header setup used only by get().
     */
    private void setRequestHeaders(HashMap<String, String> headers)
    {
        headers.put("Content-Type", "text/html");
    }

    /**
     * When the error carries a body, replaces the Volley error with one whose message is the
     * server's ErrorMessage field; the body is decoded with the platform default charset. A body
     * that is not JSON, or that lacks ErrorMessage, throws JSONException. With no body the
     * original error is returned unchanged.
     */
    private VolleyError parseNetworkError(VolleyError volleyError) throws JSONException
    {

        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null)
        {
            // convert the error response to readable json message
            String json = new String(volleyError.networkResponse.data);
            JSONObject jsonObject = new JSONObject(json);

            // extract the ErrorMessage from the server response
            String errorMessage = (String) jsonObject.get("ErrorMessage");

            volleyError = new VolleyError(errorMessage);
        }
        return volleyError;
    }

    @Override
    public void onResponse(String responseObject)
    {
        // A top-level array is tried first. Failed parse attempts print stack traces but are
        // otherwise silent.
        JSONArray jsonArray = toJSONArray(responseObject);
        if (jsonArray != null)
        {
            if (mOnRequestListener != null)
            {
                mOnRequestListener.onRequestSuccess(jsonArray);
            }
        }
        else
        {
            // Objects, including the "{}" produced for an empty body, go through the JSONObject
            // overload.
            JSONObject jsonObject = toJSONObject(responseObject);
            if (jsonObject != null)
            {
                if (mOnRequestListener != null)
                {
                    mOnRequestListener.onRequestSuccess(jsonObject);
                }
            }
            else
            {
            	//Responses that are not JSON: map known error codes to a JSON object
            	if(responseObject.contains("\"Error: 0\"")){
            		// Text containing the quoted marker "Error: 0" is reported as a success
            		// carrying {"Error":"0"}, so listeners must check that key and cannot rely on
            		// onRequestFail. The markers are checked in order, so text containing both
            		// yields this one.
            		if (mOnRequestListener != null)
                    {
            			JSONObject js = new JSONObject();
            			try {
							js.put("Error", "0");
						} catch (JSONException e) {
							e.printStackTrace();
						}
                        mOnRequestListener.onRequestSuccess(js);
                    }
            		
            	}else if(responseObject.contains("\"Error: -1020\"")){
		              // The -1020 marker is handled the same way and produces {"Error":"-1020"}.
		              if (mOnRequestListener != null)
		               {
		      			  JSONObject js = new JSONObject();
		      			  try {
		      					js.put("Error", "-1020");
		      			  } catch (JSONException e) {
		      					e.printStackTrace();
		      			  }
		                mOnRequestListener.onRequestSuccess(js);
            	    }				
            	}else{
	            	// Any other non-JSON text becomes a failure whose message embeds the full
	            	// response.
	            	String errorMessage = String.format("%s couldn't be parsed as a valid json object", responseObject);
	                Error error = new Error(errorMessage);
	                if (mOnRequestListener != null)
	                {
	                    mOnRequestListener.onRequestFail(error);
	                }
	            }
            }
        }        
    }

    @Override
    public void onErrorResponse(VolleyError volleyError)
    {
    	// With no listener set, errors are dropped without any decoding.
    	if (mOnRequestListener != null)
        {
    		// Stays empty if the charset is unsupported; the empty string then fails JSON parsing
    		// and takes the fallback branch below.
    		String serverResponse="";
    		try {
				if (volleyError.networkResponse != null )
				{
					serverResponse = new String(volleyError.networkResponse.data, HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
				}else
				{
					// A failure with no HTTP response uses this fixed text, which is not JSON and
					// so also takes the fallback branch.
					serverResponse="Unexpected Network Error. Please try again"; 
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
    		
            JSONObject jsonObject = toJSONObject(serverResponse);
            if (jsonObject != null){
		    	//Server returns readable communication errors.
            	if((jsonObject.has("EventId"))&&(jsonObject.has("ErrorMessage"))){
            		// When both fields are present the message is "ErrorMessage: EventId"; for
            		// example, {"ErrorMessage":"Bad id","EventId":"42"} gives "Bad id: 42".
            		try {
						String errMsg = jsonObject.getString("ErrorMessage") + ": " + jsonObject.getString("EventId");
						Error error = new Error(errMsg);
						mOnRequestListener.onRequestFail(error);
					} catch (JSONException e) {
						e.printStackTrace();
					}
            		
            	} else {
            		// A JSON body that lacks either field is passed on raw as the error message.
            		mOnRequestListener.onRequestFail(new Error(serverResponse));
            	}
            } else {
	    		// Reached for non-JSON bodies and for failures with no response. With no response,
	    		// parseNetworkError returns the original error, so its message is used. With a
	    		// non-JSON body it throws, networkError stays null, and the Volley error itself
	    		// becomes the Error's cause.
	    		VolleyError networkError = null;
	    		
	    		try
				{
	                networkError = parseNetworkError(volleyError);
				}
				catch (JSONException e)
				{
				    e.printStackTrace();
				}
	
				Error error;
				if (networkError != null)
				{
				    error = new Error(networkError.getMessage());
				}
				else
				{
				    error = new Error(volleyError);
				}
				mOnRequestListener.onRequestFail(error);            	
            }
        }
    }

    /**
     * Returns null instead of throwing when the text is not a JSON array, which lets onResponse
     * fall through to the object attempt.
     */
    private JSONArray toJSONArray(String responseObject)
    {
        JSONArray jsonArray = null;
        try
        {
            jsonArray = new JSONArray(responseObject);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Returns null for text that is not a JSON object; both callers treat null as the signal to
     * try their next interpretation.
     */
    private JSONObject toJSONObject(String responseObject)
    {
        JSONObject jsonObject = null;
        try
        {
            jsonObject = new JSONObject(responseObject);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Success arrives through one of two overloads, depending on whether the body parsed as a JSON
     * array or as an object. Failures arrive as java.lang.Error values, not exceptions. With
     * Volley's default delivery, all of these run on the main thread.
     */
    public interface OnRequestListener
    {
        void onRequestSuccess(JSONObject jsonObject);

        void onRequestSuccess(JSONArray jsonArray);

        void onRequestFail(Error error);
    }
}
