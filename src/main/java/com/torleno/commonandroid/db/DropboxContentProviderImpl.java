/*
 * Detects and downloads a newer copy of the database file from a URL, using the HTTP etag header
 * as the version marker. isUpdatedContentAvailable compares the served etag with the one last
 * saved through the ContentMetadataDao. fetchUpdatedContent downloads the file to a temporary
 * path, swaps it in for the database and saves the new etag. The pathname and metadata DAO must be
 * set before either method is called, and network errors are logged rather than thrown.
 */
package com.torleno.commonandroid.db;

import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torleno.commonandroid.util.StreamToFileWriter;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Implementation of class to check for content updates on Dropbox.
 */
public class DropboxContentProviderImpl implements CloudContentProvider {
  /**
   * Static, so setContentUrl applies to every instance.
   */
  static String contentUrl;
  static final String HEADER_NAME_UPDATE="etag";
  static final String HEADER_NAME_LENGTH="Content-Length";
  Handler progressHandler;
  String dbPathname;
  ContentMetadataDao metaDao;
  StreamToFileWriter streamWriter = new StreamToFileWriter();
  
  public static void setContentUrl(String url) {
    contentUrl = url;
  }
  
  public void setDbPathname(String pathname) {
    dbPathname = pathname;
  }
  
  public void setContentMetadataDao(ContentMetadataDao dao) {
    metaDao = dao;
  }
  
  
  public void setProgressHandler(Handler handler) {
    progressHandler = handler;
    // The same handler goes to the stream writer, so the content-length message and the download
    // progress reach one receiver.
    streamWriter.setProgressHandler(handler);
  }


  /**
   * Check if database file on Dropbox was current updated.
   *
   * @return true if updated database file is available
   */
  @Override
  public boolean isUpdatedContentAvailable() {
    Log.i(getClass().getSimpleName(), "checking for content updates");
    // Issues a full GET but reads only its headers.
    HttpGet get = new HttpGet(contentUrl);
    AndroidHttpClient client = AndroidHttpClient.newInstance("dropboxcloud");
    try {
      String etag=null;
      HttpResponse response = client.execute(get);
      if (response != null) {
        Header[] headers = response.getAllHeaders();
        for (Header h: headers) {
          Log.i(getClass().getSimpleName(), String.format("header %s = %s", h.getName(), h.getValue()));
        }
        if(response.getLastHeader(HEADER_NAME_UPDATE)!=null){
          etag=response.getLastHeader(HEADER_NAME_UPDATE).getValue();
        }
      }
      Log.i(getClass().getSimpleName(), "etag= "+etag);
      client.close();
      String dbUpdateValue=metaDao.fetchLastUpdate();
      Log.i(getClass().getSimpleName(), "dbUpdateValue= "+dbUpdateValue);
      // Reports an update when the server sends no etag or one that differs from the stored value.
      // For example, etag "abc" against stored "abc" gives false, and against "xyz" gives true. An
      // IOException returns false.
      return (etag==null || !etag.equals(dbUpdateValue));
    } catch (IOException e) {
      Log.i(getClass().getSimpleName(), "content check error", e);
      return false;
    } finally {
      client.close();
    }
  }


  
  /**
   * Get updated database file from Dropbox and store it.
   *
   */
  public void fetchUpdatedContent() {
    Log.i(getClass().getSimpleName(), "getting content");
    HttpGet get = new HttpGet(contentUrl);
    AndroidHttpClient client = AndroidHttpClient.newInstance("dropboxcloud");
    String etag=null;
    try {
      HttpResponse response = client.execute(get);
      // Any status other than 200 is raised as an IOException and caught below, leaving the
      // current database untouched.
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        throw new IOException("content fetch status " + response.getStatusLine());
      }
      if(response.getLastHeader(HEADER_NAME_UPDATE)!=null){
        etag=response.getLastHeader(HEADER_NAME_UPDATE).getValue();
      }

      // Sends the total length first, so the handler can scale the progress the stream writer
      // reports.
      if (progressHandler != null && response.getLastHeader(HEADER_NAME_LENGTH) != null) {
        int contentLength=Integer.parseInt(response.getLastHeader(HEADER_NAME_LENGTH).getValue());
        Message msg = Message.obtain();
        msg.what = StreamToFileWriter.MSG_CONTENT_LENGTH;
        msg.arg1 = contentLength;
        progressHandler.sendMessage(msg);
      }
      Log.i(getClass().getSimpleName(), "writing content");
      // Downloads to a sibling .tmp file, so the existing database is replaced only after the full
      // body has been written.
      File dbTemp=new File(dbPathname+".tmp");
      dbTemp.delete();
      streamWriter.write(response.getEntity().getContent(), dbTemp);
      Log.i(getClass().getSimpleName(), "done writing content");
      // delete the current database then move new one into place
      File dbCur=new File(dbPathname);
      dbCur.delete();
      dbTemp.renameTo(new File(dbPathname));
      // The etag is saved last, so a failure before this point keeps the old value and the next
      // check still reports an update.
      metaDao.persistLastUpdate(etag);
      Log.i(getClass().getSimpleName(), "done content update");
    } catch (IOException e) {
      Log.i(getClass().getSimpleName(), "content fetch error", e);
    } finally {
      client.close();
    }
  }

}
