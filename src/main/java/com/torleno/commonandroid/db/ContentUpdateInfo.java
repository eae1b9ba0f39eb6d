package com.torleno.commonandroid.db;

/**
 * One content bundle offered by the content service, as read from its metadata answer by
 * ContentUpdateServiceMetadataParser.
 */
public class ContentUpdateInfo {

	String contentId;
	String bundleId;
	String name;
	long formattedPublishedTimeStamp;

	public ContentUpdateInfo(String contentId, String bundleId, String name, long formattedPublishedTimeStamp) {
		this.contentId = contentId;
		this.bundleId = bundleId;
		this.name = name;
		this.formattedPublishedTimeStamp = formattedPublishedTimeStamp;
	}

	public String getContentId() {
		return contentId;
	}

	/**
	 * Names the bundle to download, and the downloaded files ("<bundleId>.sqlite.zip").
	 */
	public String getBundleId() {
		return bundleId;
	}

	public String getName() {
		return name;
	}

	/**
	 * Publication time in epoch milliseconds, compared with the stored last published timestamp.
	 */
	public long getFormattedPublishedTimeStamp() {
		return formattedPublishedTimeStamp;
	}
}
