/*
 * Volley request whose body is parsed from JSON into a given class with the shared Gson instance.
 * parseNetworkResponse hands the object to the listener's onResponseBg before returning it with
 * cache headers, so background work sees it first. Encoding or syntax failures become a
 * ParseError. Network errors are wrapped in GsonError, which keeps the response and tries to read
 * its body as a JSON object. SimpleGsonRequest fixes the type to JsonObject and lets callers set a
 * priority.
 */
package com.evvania.android.http;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evvania.android.helper.GsonHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class GsonRequest<T> extends BRequest<T> {
    private final Class<T> clazz;

    public GsonRequest(String url, Class<T> clazz,  BRequest.BListener<T> listener) {
        this(Request.Method.GET, url, clazz, listener);
    }
    
    public GsonRequest(int method, String url, Class<T> clazz,   BRequest.BListener<T> listener) {
    	super(method, url,  listener);

        this.clazz = clazz;
    }

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers, Map<String, String> params,  BRequest.BListener<T> listener) {
        super(method, url, headers, params, listener);

        this.clazz = clazz;
    }
    

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Every network error becomes a GsonError, so getErrorStr can append the parsed JSON body.
        return new GsonError(volleyError); 
    }
    
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with Volley's default when none is
            // given.
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
            
            // An empty body yields null, which is still returned as a success.
            T theObject = GsonHelper.defaultGson().fromJson(json, clazz);
            
            // Call listener before caching
            mListener.onResponseBg(theObject);
            
            return Response.success(
                    theObject,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }
    
	@Override
	protected String getErrorStr(VolleyError error) {
		String ret = super.getErrorStr(error);
		
		if(error instanceof GsonError) {
			if( ((GsonError) error).getJsonError() != null) {
				ret += " : " + ((GsonError)error).getJsonError(); 
			}
		}
		return ret;
	}
    
    public static class GsonError extends VolleyError{
    	 	
    	
    	private JsonObject jsonError;
    	private String mVolleyMessage;
    	
    	public GsonError(VolleyError volleyError) {
    		// Keeps the response from the wrapped error. The message is copied separately below
    		// because this constructor does not take it.
    		super(volleyError.networkResponse);
    		
    		if (networkResponse != null) {
    			try {
    				Gson gson = GsonHelper.defaultGson();
	    			// The whole body is read as one JSON object. A body that is not valid JSON
	    			// leaves jsonError null.
	    			jsonError = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(networkResponse.data)), JsonObject.class);
				} catch (ClassCastException e) {
					// The api can either return an error in json format or a string
					// Try to parse it as a string in that case
					Gson gson = GsonHelper.defaultGson();
					jsonError = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(networkResponse.data)), JsonPrimitive.class).getAsJsonObject();
				} catch (JsonSyntaxException e) {
					jsonError = null;
				}
    		}
    		
    		mVolleyMessage = volleyError.getMessage();
    	}
    	
    	@Override
    	public String getMessage() {
    		// Prefers this error's own message and falls back to the wrapped error's message.
    		String ret = super.getMessage();
    		
    		if (ret == null) {
    			ret = mVolleyMessage;
    		}
    		return ret;
    	}

    	public int getStatusCode() {
    		// Only meaningful when the wrapped error carried a response.
    		return networkResponse.statusCode;
    	}

		public JsonObject getJsonError() {
			return jsonError;
		}
    }
    
    public static class SimpleGsonRequest<T> extends GsonRequest<JsonObject> {
    	 /**
    	  * Defaults to NORMAL. getPriority returns whatever setPriority last set, and Volley uses
    	  * it to order waiting requests.
    	  */
    	 private Request.Priority priority = Request.Priority.NORMAL;
    	 
    	 public SimpleGsonRequest(int method, String url, BRequest.BListener<JsonObject> listener) {
    	        // Passes null headers and params, so BRequest fills in the default headers and an
    	        // empty params map.
    	        super(method, url, JsonObject.class, null, null, listener);
    	  }
    	 
    	 public SimpleGsonRequest(int method, String url, Map<String, String> headers, Map<String, String> params, BRequest.BListener<JsonObject> listener) {
    	        super(method, url,JsonObject.class, headers, params, listener);
    	  }


		@Override
		public Request.Priority getPriority() {
			return priority;
		}

		public void setPriority(Request.Priority priority) {
			this.priority = priority;
		}

    }
}
