package com.facebook.android;

import org.json.JSONObject;

/** Part of the Facebook SDK stand-in (see Facebook). */
public interface AsyncRequestListener
{
	void onComplete(JSONObject response);
}
