package se.tortenix.smspark.api.model;

import com.google.gson.s.c_2;

/**
 * Nothing in this class assigns mUrl, so getUrl may return null.
 */
public class WebLogin {

	@c_2("url") private String mUrl;

	public String getUrl() {
		return mUrl;
	}
}
