/*
 * Stores string-keyed values that can each be a string, an int, a nested MixedHash or a Vector of
 * MixedHash, so nested records can be built and read back. Each put wraps the value in a new
 * MixedHashContents with just one field set, replacing any earlier entry for that key. The is
 * methods tell a key's kind by checking that field against its empty marker, null or BOGUS_INT,
 * and the getters return that marker when the key is missing or holds another kind.
 */
package com.nordanix.android;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MixedHash
{
	/**
	 * Marks "no int"; putInt with Integer.MIN_VALUE is stored, but isInteger then reports false
	 * and getInt returns the same marker as for a missing key.
	 */
	public static final int BOGUS_INT = Integer.MIN_VALUE;
	
	private static class MixedHashContents
	{
		private String m_string = null;
		private Vector<MixedHash> m_hashVector = null;
		private MixedHash m_hash = null;
		private int m_int = BOGUS_INT;
	}
	
	/**
	 * Hashtable throws NullPointerException for a null key, so every put and get here needs a
	 * non-null key.
	 */
	private Hashtable<String, MixedHashContents> m_trueHash = new Hashtable<String, MixedHashContents>();
	
	public MixedHash()
	{
	}

	public void putMixedHash(String key, MixedHash value)
	{
		MixedHashContents newContents = new MixedHashContents();
		newContents.m_hash = value;
		m_trueHash.put(key, newContents);
	}
	
	public void putInt(String key, int value)
	{
		MixedHashContents newContents = new MixedHashContents();
		newContents.m_int = value;
		m_trueHash.put(key, newContents);
	}
	
	public void putMixedHashVector(String key, Vector<MixedHash> value)
	{
		MixedHashContents newContents = new MixedHashContents();
		newContents.m_hashVector = value;
		m_trueHash.put(key, newContents);
	}
	
	/**
	 * Putting a null value still stores an entry, but every is method then returns false for that
	 * key.
	 */
	public void putString(String key, String value)
	{
		MixedHashContents newContents = new MixedHashContents();
		newContents.m_string = value;
		m_trueHash.put(key, newContents);
	}
	
	public boolean isMixedHash(String key)
	{
		MixedHashContents contents = m_trueHash.get(key);
		
		return contents != null ? contents.m_hash != null : false;
	}
	
	public boolean isInteger(String key)
	{
		MixedHashContents contents = m_trueHash.get(key);
		
		return contents != null ? contents.m_int != BOGUS_INT : false;
	}
	
	public boolean isVector(String key)
	{
		MixedHashContents contents = m_trueHash.get(key);
		
		return contents != null ? contents.m_hashVector != null : false;
	}
	
	public boolean isString(String key)
	{
		MixedHashContents contents = m_trueHash.get(key);
		
		return contents != null ? contents.m_string != null : false;
	}
	
	public MixedHash getMixedHash(String key)
	{
		MixedHashContents contents = m_trueHash.get(key);
		
		return contents != null ? contents.m_hash : null;
	}
	
	public int getInt(String key)
	{
		MixedHashContents contents = m_trueHash.get(key);
		
		return contents != null ? contents.m_int : BOGUS_INT;
	}
	
	public Vector<MixedHash> getMixedHashVector(String key)
	{
		MixedHashContents contents = m_trueHash.get(key);
		
		return contents != null ? contents.m_hashVector : null;
	}
	
	public String getString(String key)
	{
		MixedHashContents contents = m_trueHash.get(key);
		
		return contents != null ? contents.m_string : null;
	}
	
	/**
	 * Copies the keys into a new Vector in Hashtable enumeration order, which is not insertion
	 * order; later puts do not change the returned Vector.
	 */
	public Vector<String> getKeysAsStringVector()
	{
		Vector<String> keys = new Vector<String>();
		Enumeration<String> enu = m_trueHash.keys();
		
		while(enu.hasMoreElements())
		{
			keys.addElement(enu.nextElement());
		}
		
		return keys;
	}
}
