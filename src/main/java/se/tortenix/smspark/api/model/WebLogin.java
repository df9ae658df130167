/*
 * Holds a URL read from the JSON key "url".
 */
package se.tortenix.smspark.api.model;

import com.google.gson.annotations.SerializedName;

public class WebLogin {

	@SerializedName("url") private String mUrl;

	public String getUrl() {
		return mUrl;
	}
}
