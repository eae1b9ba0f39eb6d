package com.torleno.commonandroid.util;

import com.torleno.commonandroid.db.ContentUpdateInfo;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the content service's JSON answers. Metadata is
 * {"contentId": "...", "bundleId": "...", "name": "...", "publishedTimeStamp": epoch millis};
 * an error is {"error": "text"}.
 */
public class ContentUpdateServiceMetadataParser {

	public ContentUpdateInfo parseMetadata(String json) throws IOException {

		parseForError(json);

		try {
			JSONObject metadata = new JSONObject(json);
			return new ContentUpdateInfo(metadata.getString("contentId"), metadata.getString("bundleId"), metadata.getString("name"), metadata.getLong("publishedTimeStamp"));
		} catch (JSONException e) {
			throw new IOException("unreadable metadata: " + json, e);
		}
	}

	/**
	 * Throws an IOException with the service's error text when the answer is an error; returns
	 * otherwise.
	 */
	public void parseForError(String json) throws IOException {

		try {
			JSONObject answer = new JSONObject(json);
			if (answer.has("error")) {
				throw new IOException(answer.getString("error"));
			}
		} catch (JSONException e) {
			throw new IOException("unreadable answer: " + json, e);
		}
	}
}
