package com.openfeint.api;

/** Part of the OpenFeint stand-in (see OpenFeint): the game's credentials. */
public class OpenFeintSettings
{
	public String name;
	public String key;
	public String secret;
	public String id;

	public OpenFeintSettings(String name, String key, String secret, String id)
	{
		this.name = name;
		this.key = key;
		this.secret = secret;
		this.id = id;
	}
}
