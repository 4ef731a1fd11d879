/*
 * Sends a POST to shares/accept/ when the accept control of a share request row is clicked, with
 * the request's id as the user_id body field. AcceptRequestCallback handles the reply and reads
 * the adapter and request kept here.
 */
package com.evvania.android.adapter;

import android.view.View;

import com.android.volley.Request;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;

import java.util.HashMap;
import java.util.Map;

class AcceptClickListener implements View.OnClickListener
{
	/**
	 * Both fields let the callback reach the adapter's list, pending count and context once the
	 * server answers.
	 */
	final ShareRequestAdapter adapter;
	final ShareRequestAdapter.ShareRequest request;
	
	AcceptClickListener( ShareRequestAdapter adapter, ShareRequestAdapter.ShareRequest request )
	{
		this.adapter = adapter;
		this.request = request;
	}

	@Override
	public void onClick( View v )
	{
		Map<String, String> body = new HashMap<String, String>();
		body.put( "user_id", request.getId() );

		String path = "shares/accept/";

		BVolley.iRq().add( new GsonRequest.SimpleGsonRequest(
				Request.Method.POST,
				path,
				null,
				body,
				new AcceptRequestCallback( this ) ) );
	}
}
