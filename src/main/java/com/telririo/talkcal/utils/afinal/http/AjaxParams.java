/*
 * Collects request parameters in insertion order and renders them as a URL-encoded query string or
 * form body.
 */
package com.telririo.talkcal.utils.afinal.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

//请求参数
public class AjaxParams {

	private Map<String, String> params = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		params.put(key, value);
	}

	//URL 编码的 key=value&...，空值不发送
	public String getParamString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (e.getValue() == null)
					continue;
				if (sb.length() > 0)
					sb.append('&');
				// Keys and values are encoded as UTF-8 with spaces as +. a=x y, b=null, c=1 gives
				// a=x+y&c=1, and a repeated put replaces the value but keeps its first position.
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}
}
