package com.sohu.android.plugin.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * Form-encodes URL parts with the charset given at construction; the counterpart of {@link Decoder}.
 */
public class Encoder {

	protected final Charset charset;

	public Encoder(Charset charset) {
		this.charset = charset;
	}

	/**
	 * @return "name=value&amp;..." with names and values form-encoded; a null value gives the name alone
	 */
	public String encodeQueryParameters(UrlParameterMultimap parameters) {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
			for (String value : entry.getValue()) {
				if (builder.length() > 0) {
					builder.append('&');
				}
				builder.append(encodeComponent(entry.getKey()));
				if (value != null) {
					builder.append('=').append(encodeComponent(value));
				}
			}
		}
		return builder.toString();
	}

	private String encodeComponent(String s) {
		try {
			return URLEncoder.encode(s, charset.name());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
