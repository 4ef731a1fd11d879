/*
 * Posts a reject for one share request, with the request id in the path and no body, and hands the
 * reply to RejectRequestCallback.
 */
package com.evvania.android.adapter;

import android.view.View;

import com.android.volley.Request;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;

class RejectClickListener implements View.OnClickListener
{
	final ShareRequestAdapter adapter;
	final ShareRequestAdapter.ShareRequest request;
	
	RejectClickListener( ShareRequestAdapter adapter, ShareRequestAdapter.ShareRequest request )
	{
		this.adapter = adapter;
		this.request = request;
	}

	@Override
	public void onClick( View v )
	{
		// For example, id 42 gives shares/42/reject.
		String path = String.format( "shares/%s/reject", this.request.getId() );
		BVolley.iRq().add( new GsonRequest.SimpleGsonRequest(
				Request.Method.POST,
				path,
				null,
				null,
				new RejectRequestCallback( this ) ) );
	}
}
