/*
 * Handles the server's reply to an accept. On success it marks the request accepted, redraws the
 * list, lowers the adapter's pending count by one and broadcasts the new count. On error it only
 * logs.
 */
package com.evvania.android.adapter;

import android.content.Intent;

import com.android.volley.VolleyError;
import com.evvania.android.Log;
import com.evvania.android.http.BRequest;
import com.google.gson.JsonObject;

class AcceptRequestCallback extends BRequest.BListener<JsonObject>
{
	final AcceptClickListener clickListener;
	
	AcceptRequestCallback( AcceptClickListener clickListener )
	{
		super();
		this.clickListener = clickListener;
	}
	
	@Override
	public void onResponse( JsonObject response )
	{
		// The request stays in the list and only its state changes. Rejection removes it instead.
		this.clickListener.request.isAccepted = true;
		this.clickListener.adapter.notifyDataSetChanged();
		// The pre-decrement stores the lowered count and also sends it. For example, a count of 3
		// becomes 2, and 2 is broadcast.
		Intent i = new Intent( "com.evvania.android.action.requests_updated" )
			.putExtra( "com.evvania.android.extra.request_count", --this.clickListener.adapter.requestCount );
		this.clickListener.adapter.context.sendBroadcast( i );
	}
	
	@Override
	public void onErrorResponse( VolleyError error )
	{
		// Nothing was accepted, so the request stays open and the count unchanged.
		Log.e( "Share request error", error );
	}
}
