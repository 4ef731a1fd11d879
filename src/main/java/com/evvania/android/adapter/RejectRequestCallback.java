/*
 * Handles the server's reply to a reject. On success it drops the request from the adapter's list,
 * redraws, lowers the pending count by one and broadcasts the new count. On error it only logs.
 */
package com.evvania.android.adapter;

import android.content.Intent;

import com.android.volley.VolleyError;
import com.evvania.android.Log;
import com.evvania.android.http.BRequest;
import com.google.gson.JsonObject;

class RejectRequestCallback extends BRequest.BListener<JsonObject>
{
	final RejectClickListener clickListener;
	
	RejectRequestCallback( RejectClickListener clickListener )
	{
		super();
		this.clickListener = clickListener;
	}
	
	@Override
	public void onResponse( JsonObject response )
	{
		// Unlike accept, the request leaves the list, so its row disappears on the redraw.
		this.clickListener.adapter.requests.remove( this.clickListener.request );
		this.clickListener.adapter.notifyDataSetChanged();
		// The pre-decrement sends the already lowered value. For example, 1 becomes 0, and 0 is
		// broadcast.
		Intent i = new Intent( "com.evvania.android.action.requests_updated" )
			.putExtra( "com.evvania.android.extra.request_count", --this.clickListener.adapter.requestCount );
		this.clickListener.adapter.context.sendBroadcast( i );
	}
	
	@Override
	public void onErrorResponse( VolleyError error )
	{
		// Nothing was rejected, so the row stays and the count is unchanged.
		Log.e( "Share request error", error );
	}
}
