/*
 * Wraps a server reply, where a zero result means success. The datas payload then goes through
 * AppSettings.decryptCredential and is returned as text or mapped by Gson to a bean; a nonzero
 * result yields false or null.
 */
package com.bradania.quoteseye;

import app.util.TextUtils2;

import com.google.gson.Gson;

import java.io.Serializable;

public class RESTfulDataResult implements Serializable
{
	private int result;
	private String msg;
	private String datas;

	public boolean Parse(TextUtils2.TextHolder pathHoder)
	{
		if (result != 0)
		{
			return false;
		}

		pathHoder.text = AppSettings.decryptCredential(datas, false);
		return true;
	}

	public <T> T ParseToBean(Class<T> classType)
	{
		if (result != 0)
		{
			return null;
		}

		Gson mapper = new Gson();
		return mapper.fromJson(AppSettings.decryptCredential(datas, false), classType);
	}
}
