/*
 * Checks a remote content service for a newer content bundle and, on request, downloads it, unzips
 * it and installs it as an SQLCipher-encrypted database in the app's databases directory. The
 * constructor picks the base URL and credentials from a stored server preference. Subclasses
 * supply the version and content set id sent in every JSON request. isContentUpdateAvialable
 * fetches metadata into the static contentInfo and compares its publish timestamp with the stored
 * one, and isContentDownload reads that same contentInfo, so it must follow a check or
 * setContentInfo. Both requests use okHttpClient, which configureSSL builds with certificate pins
 * and which fetchContentUpdateMetadata calls first, and replies come back through the jsonResponse
 * field.
 */
package com.torleno.commonandroid.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.torleno.commonandroid.db.ContentUpdateInfo;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class ContentUpdateManager {

	/**
	 * The metadata request posts to the base URL plus SERVER_URL_POSTFIX_METADATA, and the bundle
	 * download posts to the base URL plus SERVER_URL_POSTFIX_CONTENT.
	 */
	public static final String SERVER_URL_POSTFIX_CONTENT = "/service/mcdsContent";
	public static final String SERVER_URL_POSTFIX_METADATA = "/service/mcdsMeta";

	public static final String PROD_SERVER_URL = "https://www.content-service.example/mcds";
	public static final String INT_SERVER_URL = "https://dev.content-service.example/mcds";
	public static final String PRE_SERVER_URL = "https://stage.content-service.example/mcds";
	public static final String MAINT_SERVER_URL = "https://maint.content-service.example/mcds";
	public static final String QA_SERVER_URL = "https://test.content-service.example/mcds";

	public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

	private static final String PROD_PASSWORD = "YOUR_PASSWORD";
	private static final String PROD_USERNAME = "YOUR_USERNAME";
	private static final String TEST_PASSWORD = "YOUR_PASSWORD";
	private static final String TEST_USERNAME = "YOUR_USERNAME";
	private static final String QA_PASSWORD = "YOUR_PASSWORD";
	private static final String QA_USERNAME = "YOUR_USERNAME";

	private static final String PRE_PASSWORD = "YOUR_PASSWORD";
	private static final String PRE_USERNAME = "YOUR_USERNAME";
	private static final String MAINT_PASSWORD = "YOUR_PASSWORD";
	private static final String MAINT_USERNAME = "YOUR_USERNAME";

	/**
	 * These are static, so each constructor's setServer call overwrites them for all instances,
	 * and requests use the choice of the last manager built.
	 */
	private static String defaultServerUrl;
	private static String defaultUsername;
	private static String defaultPassword;

	private static final String ZIP_FILE_FORMAT = ".zip";
	/**
	 * String.format fills in the package name, so package "a.b" gives "/data/data/a.b/databases/".
	 * The trailing slash matters because file names are appended by plain concatenation.
	 */
	private static final String DB_FILE_PATH = "/data/data/%s/databases/";
	public static final String SQLITE_FILE_FORMAT = ".sqlite";
	public static final String DB_FILE_NAME = "iMDX.sqlite";
	public static final String TEMP_ENCRYPTED_DB = "temp_Encrypted_IMDX";
	private static final String DB_ZIP_FILE_NAME = "iMDX.zip";

	/**
	 * Static and shared: isContentUpdateAvialable and setContentInfo write it, and
	 * isContentDownload reads it.
	 */
	public static ContentUpdateInfo contentInfo;

	/**
	 * Preference key under which setServer stores the resolved base URL.
	 */
	public String URL = "Url";

	// For SSL
	OkHttpClient okHttpClient;
	CertificatePinner certPinner;

	Handler progressHandler;

	/**
	 * setProgressHandler passes its handler to this writer, which writeWithIndicator uses while
	 * the bundle is streamed to disk.
	 */
	StreamToFileWriter streamWriter = new StreamToFileWriter();

	/**
	 * Holds the last JSON body from the service. post clears it before writing a binary download,
	 * so after fetchContent a non-null value means the service answered with JSON instead of a
	 * file.
	 */
	String jsonResponse;

	/**
	 * Cleared before each metadata request and set from the exception message when fetchContent's
	 * request fails.
	 */
	String errorMessage;

	Context context;

	public ContentUpdateManager(Context context){

		this.context=context;
		// Must run after context is assigned, because it reads and writes preferences through it.
		setServer();

	}

	public void setProgressHandler(Handler progressHandler){

		streamWriter.setProgressHandler(progressHandler);

	}

	public Context getContext() {

		return context;

	}

	public ContentUpdateInfo getContentInfo() {

		return contentInfo;

	}

	public void setContentInfo(ContentUpdateInfo contentInfo) {

		this.contentInfo = contentInfo;

	}

	/**
	 * Subclasses supply this and getMetadataContentSetId, which fill the "version" and
	 * "contentsetid" fields of both request bodies.
	 */
	public abstract String getMetadataVersion();

	public abstract String getMetadataContentSetId();

	/**
	 * True when the fetched publish timestamp is newer than the stored one, or when the
	 * SHOULD_UPDATE_IF_DB_KEY_ERROR flag is set. With no timestamp stored, getLongValue returns
	 * Long.MIN_VALUE, so any timestamp wins on the first run. Request failures propagate as
	 * IOException, and contentInfo is replaced even when the answer is false.
	 */
	public boolean isContentUpdateAvialable() throws IOException {

		contentInfo = fetchContentUpdateMetadata();

		if (contentInfo != null) {
			long lastPublishedTimestamp = PrefUtil.getLongValue(context, PrefUtil.LAST_PUBLISHED_TIMESTAMP_KEY);
			if (contentInfo.getFormattedPublishedTimeStamp() > lastPublishedTimestamp || PrefUtil.getBooleanValue(context, PrefUtil.SHOULD_UPDATE_IF_DB_KEY_ERROR)) {

				return true;

			}
		}

		return false;
	}

	/**
	 * Rebuilds the client on every call. OkHttp checks pins only for the listed hosts, so a base
	 * URL on any other host connects without pinning. Returns false if the builder rejects a pin
	 * string.
	 */
	public boolean configureSSL() {

		try {

			certPinner = new CertificatePinner.Builder()

					.add("www.content-service.example", "sha256/71BlOYPfQRE0KyoykRaxi0UOeZeemguzVL0lDRLJ+RU=", "sha256/81Wf12bcLlFHQAfJluxnzZ6Frg+oJ9PWY/Wrwur8viQ=", "sha256/hxqRlPTu1bMS/0DITB1SSu0vd4u/8l8TjPgfaAp63Gc=")
					.add("dev.content-service.example", "sha256/NeyhnOJU4X1dTjDzd2tuM7QXU6q/8Hw7gcB7Pc9ixSM=", "sha256/81Wf12bcLlFHQAfJluxnzZ6Frg+oJ9PWY/Wrwur8viQ=", "sha256/hxqRlPTu1bMS/0DITB1SSu0vd4u/8l8TjPgfaAp63Gc=")
					.add("maint.content-service.example", "sha256/ATwqamw8qg2LfpjJokIbOz5kvzYlT1rOyBbMEG6Hv+o=", "sha256/Wec45nQiFwKvHtuHxSAMGkt19k+uPSw9JlEkxhvYPHk=", "sha256/i7WTqTvh0OioIruIfFR4kMPnBqrS2rdiVPl/s2uC/CY=")
					.add("test.content-service.example", "sha256/Ab/5pi9sVkhTeH3gUy8r2Vl6oD4uhNW2JLJRvnSedwc=", "sha256/81Wf12bcLlFHQAfJluxnzZ6Frg+oJ9PWY/Wrwur8viQ=", "sha256/hxqRlPTu1bMS/0DITB1SSu0vd4u/8l8TjPgfaAp63Gc=")
					.add("stage.content-service.example", "sha256/5DzxrjoczIg4wbq3/QOIdpS/jd604BWMVbTTDAL7F1s=", "sha256/81Wf12bcLlFHQAfJluxnzZ6Frg+oJ9PWY/Wrwur8viQ=", "sha256/hxqRlPTu1bMS/0DITB1SSu0vd4u/8l8TjPgfaAp63Gc=")

					.build();

			okHttpClient = new OkHttpClient.Builder()
					.certificatePinner(certPinner)
					.build();

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns false at once when contentInfo is null. For bundle id "B1", the zip is saved as
	 * "B1.sqlite.zip" and unzipped to "B1.sqlite". The stored timestamp changes only after
	 * replaceOldContent returns, so an earlier exception leaves the old timestamp and the next
	 * check reports the update again.
	 */
	public boolean isContentDownload() throws IOException {

		if (contentInfo != null) {

			// This is the same path getContentDirname returns, so the zip fetchContent writes is
			// the one unzipTempFile reads.
			String targetDirname = String.format(DB_FILE_PATH, context.getPackageName());

			String dbZipFileName = ContentUpdateManager.contentInfo.getBundleId() + SQLITE_FILE_FORMAT + ZIP_FILE_FORMAT;

			String unZipFileName = ContentUpdateManager.contentInfo.getBundleId() + SQLITE_FILE_FORMAT;

			File fd = new File(getContentDirname());

			// The download writes into this directory, so the directory has to exist first.
			if (!fd.exists()) {

				fd.mkdirs();
			}

			if (fetchContent(contentInfo.getBundleId(), new File(getContentDirname(), dbZipFileName))) {

				Log.i(getClass().getSimpleName(), "unzip temp file");

				unzipTempFile(targetDirname, dbZipFileName, unZipFileName);

				Log.i(getClass().getSimpleName(), "replace old content");

				replaceOldContent(targetDirname, unZipFileName);

				Log.i(getClass().getSimpleName(), "save last published timestamp");

				PrefUtil.setValue(context, PrefUtil.LAST_PUBLISHED_TIMESTAMP_KEY, contentInfo.getFormattedPublishedTimeStamp());

				Log.i(getClass().getSimpleName(), "expiration date needs update in pref");

				PrefUtil.setValue(context, PrefUtil.EXPIRATION_DATE_NEEDS_UPDATE_KEY, true);

				return true;
			}

		}
		return false;
	}

	/**
	 * The encrypted copy is renamed onto DB_FILE_NAME in the same directory, taking the place of
	 * the current iMDX.sqlite.
	 */
	private void replaceOldContent(String targetDirname, String unZipFileName) throws IOException {

		File dbFile = encryptedDatabaseContent(targetDirname + unZipFileName);
		dbFile.renameTo(new File(targetDirname + DB_FILE_NAME));

	}

	// Exports the plain downloaded database into a new SQLCipher-encrypted copy and deletes the plain one.
	// A failed export throws, so nothing is renamed over the current content.
	private File encryptedDatabaseContent(String inputDBPath ) throws IOException {
		File existingDatabase = new File(inputDBPath);
		// Any leftover from an earlier run is deleted so the export starts from an empty file.
		File newDatabase = new File(getContentDirname() + TEMP_ENCRYPTED_DB + SQLITE_FILE_FORMAT);
		if(newDatabase.exists()){
			newDatabase.delete();
		}

		SQLiteDatabase db = null;
		try {
			// The native SQLCipher libraries must be loaded before any database call.
			SQLiteDatabase.loadLibs(context);
			db = SQLiteDatabase.openOrCreateDatabase(existingDatabase, "", null);

			// The attached file is keyed with the device id followed by the package name, and
			// reading the result needs that same string.
			db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS '%s' KEY '%s'", newDatabase.getAbsolutePath(), TEMP_ENCRYPTED_DB, DeviceUtil.getDeviceId(context) + context.getPackageName()));
			// sqlcipher_export copies the schema and data of the main, plain database into the
			// attached encrypted one.
			db.rawExecSQL(String.format("select sqlcipher_export('%s')", TEMP_ENCRYPTED_DB));
			db.rawExecSQL(String.format("DETACH DATABASE '%s'", TEMP_ENCRYPTED_DB));

		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("content encryption failed", e);
		} finally {
			if(db != null && db.isOpen()) {
				db.close();
			}

			// Runs in finally, so the plain copy is removed whether or not the export worked.
			// After a failure the bundle must be downloaded again.
			existingDatabase.delete();
		}
		return newDatabase;
	}

	/**
	 * FileUtil.unzipFile writes out only the first zip entry, and the zip is deleted afterwards.
	 */
	private void unzipTempFile(String targetDirname, String dbZipFileName, String unZipFileName) throws IOException {

		new FileUtil().unzipFile(targetDirname + dbZipFileName, targetDirname + unZipFileName);

		new File(targetDirname + dbZipFileName).delete();

	}

	/**
	 * Throws a bare IOException when the client cannot be built or when jsonResponse is null after
	 * the request. A non-success HTTP status thrown by httpPostMetaDataRequest propagates
	 * unchanged.
	 */
	public ContentUpdateInfo fetchContentUpdateMetadata() throws IOException {

		StringBuilder sb = new StringBuilder();

		if (!configureSSL()) {

			throw new IOException();
		}

		String version = getMetadataVersion();
		String contentSetId = getMetadataContentSetId();

		// String.format builds a JSON body with username, password, version and contentsetid. The
		// download request adds bundleToDownloadId.
		sb.append(String.format("{\n" +
				" \"username\": \"%s\",\n" +
				" \"password\": \"%s\",\n" +
				" \"version\": \"%s\",\n" +
				" \"contentsetid\": \"%s\"\n" +
				"}\n", defaultUsername, defaultPassword, version, contentSetId));
		Log.d("request", "contentUpdateMetadata");
		Log.i("request", "contentUpdateMetadata");

		errorMessage = null;

		httpPostMetaDataRequest(defaultServerUrl + SERVER_URL_POSTFIX_METADATA, sb.toString());

		Log.i(this.getClass().getSimpleName(), "metaDaoJsonRequest " + jsonResponse);

		if (jsonResponse != null) {

			ContentUpdateServiceMetadataParser parser = new ContentUpdateServiceMetadataParser();

			ContentUpdateInfo info = parser.parseMetadata(jsonResponse);

			Log.i(getClass().getSimpleName(), info.getContentId() + " " + info.getBundleId() + " " + info.getName() + " " + info + " ");

			return info;

		}

		Log.i(getClass().getSimpleName(), "throw IOException");

		throw new IOException();

	}

	/**
	 * Never throws, and returns true only when post wrote the bundle to outFile. A JSON reply goes
	 * to parseForError and gives false. An IOException is stored in errorMessage and also gives
	 * false.
	 */
	public boolean fetchContent(String bundleId, File outFile) {

		boolean isValid = false;

		StringBuilder sb = new StringBuilder();

		String version = getMetadataVersion();
		String contentSetId = getMetadataContentSetId();

		sb.append(String.format("{\n" +
				" \"username\": \"%s\",\n" +
				" \"password\": \"%s\",\n" +
				" \"version\": \"%s\",\n" +
				" \"contentsetid\": \"%s\",\n" +
				" \"bundleToDownloadId\": \"%s\"\n" +
				"}\n", defaultUsername, defaultPassword, version, contentSetId, bundleId));
		Log.d("request", "fetchContent");
		Log.i("request", "fetchContent");

		try {

			isValid = httpPostDownloadRequest(defaultServerUrl + SERVER_URL_POSTFIX_CONTENT, sb.toString(), outFile);

			if (jsonResponse != null) {

				ContentUpdateServiceMetadataParser parser = new ContentUpdateServiceMetadataParser();

				parser.parseForError(jsonResponse);

				return false;
			}

		} catch (IOException e) {

			errorMessage = e.getMessage();

		}

		return isValid;
	}


	/**
	 * Throws for any non-2xx status, and otherwise reads the whole body into jsonResponse.
	 * try-with-resources closes the response either way.
	 */
	private void httpPostMetaDataRequest(String url, String bodyRequest) throws IOException {

		Log.i(this.getClass().getSimpleName(), "url= " + url);

		RequestBody body = RequestBody.create(JSON, bodyRequest);
		Request request = new Request.Builder()
				.url(url)
				.post(body)
				.build();

		try (Response response = okHttpClient.newCall(request).execute()) {
			if (!response.isSuccessful()) {

				throw new IOException("Failed to download file: " + response);
			}

			jsonResponse = response.body().string();
		}

	}

	private boolean httpPostDownloadRequest(String url, String bodyRequest, File outFile) throws IOException {

		Log.i(this.getClass().getSimpleName(), "url= " + url + ", file= " + outFile);

		return post(url, bodyRequest, outFile);
	}

	/**
	 * A content type of "application/json", with or without a charset parameter, is a JSON body,
	 * kept in jsonResponse, and false is returned. A missing content-type header ends in the catch
	 * and returns false; a failed request is thrown to the caller.
	 */
	public boolean post(String url, String json, File outFile) throws IOException {

		RequestBody body = RequestBody.create(JSON, json);
		Request request = new Request.Builder()
				.url(url)
				.post(body)
				.build();
		try (Response response = okHttpClient.newCall(request).execute()) {
			if(!response.isSuccessful()){

				return false;
			}

			// Any content type not starting with "application/json", such as a zip type, is
			// streamed to outFile. A null outFile always takes the JSON path.
			if (outFile!=null && !response.header("content-type").startsWith("application/json")) {

					// db download

					jsonResponse=null;

					return streamWriter.writeWithIndicator(response.body().byteStream(), outFile);

			}

			// json response

			jsonResponse = response.body().string();

		 } catch (IOException e) {
			// Rethrown so that fetchContent can record the message in errorMessage.
			throw e;
		 } catch (Exception e) {
			return false;
		}
		return false;
	}

	private String getDbFilePath() {

		return DB_FILE_PATH;
	}

	private String getDbFileName() {

		return DB_ZIP_FILE_NAME;
	}

	private String getContentDirname() {

		return String.format(getDbFilePath(), context.getPackageName());
	}

	/**
	 * An unset key reads as Integer.MIN_VALUE, which equals NOT_SET_INT_DATA, and like any unknown
	 * number it selects production. INT_SERVER_KEY pairs the INT URL with the TEST credentials.
	 */
	private void setServer() {

		switch (PrefUtil.getIntValue(context, PrefUtil.SERVER_URL_KEY)) {
			case PrefUtil.NOT_SET_INT_DATA:
				useDefaultServer();
				break;
			case PrefUtil.PROD_SERVER_KEY:
				useProdServer();
				break;
			case PrefUtil.INT_SERVER_KEY:
				useTestServer();
				break;
			case PrefUtil.PRE_SERVER_KEY:
				usePreServer();
				break;
			case PrefUtil.MAINT_SERVER_KEY:
				useMaintServer();
				break;
			case PrefUtil.QA_SERVER_KEY:
				useQaServer();
				break;
			default:
				useDefaultServer();
				break;
		}

		// Runs and tests point the service at a local base URL (e.g. the stand-in's); credentials stay.
		defaultServerUrl = System.getProperty("content.service.url", defaultServerUrl);

		// Stored after the system property override, so the preference holds the URL actually
		// used.
		PrefUtil.setValue(context, URL, defaultServerUrl);

	}

	private void useDefaultServer() {

		useProdServer();

	}

	private void useProdServer() {
		defaultServerUrl = PROD_SERVER_URL;
		defaultUsername = PROD_USERNAME;
		defaultPassword = PROD_PASSWORD;
	}

	private void useTestServer() {
		defaultServerUrl = INT_SERVER_URL;
		defaultUsername = TEST_USERNAME;
		defaultPassword = TEST_PASSWORD;
	}

	private void useQaServer() {
		defaultServerUrl = QA_SERVER_URL;
		defaultUsername = QA_USERNAME;
		defaultPassword = QA_PASSWORD;
	}

	private void usePreServer() {
		defaultServerUrl = PRE_SERVER_URL;
		defaultUsername = PRE_USERNAME;
		defaultPassword = PRE_PASSWORD;
	}

	private void useMaintServer() {
		defaultServerUrl = MAINT_SERVER_URL;
		defaultUsername = MAINT_USERNAME;
		defaultPassword = MAINT_PASSWORD;
	}


}
