package com.playhaven.src.common;

/**
 * Part of the PlayHaven stand-in (see PHAPIRequest): the API's address. Its base is the system
 * property playhaven.api, which points at a server on this machine.
 */
public class PHConstants
{
	public static final String API_BASE_PROPERTY = "playhaven.api";

	public static String phFormatUrl(String path)
	{
		String base = System.getProperty(API_BASE_PROPERTY, "http://localhost:8080");
		return base.replaceAll("/+$", "") + path;
	}
}
