/*
 * Gives subclasses shared access to one SQLCipher database and to a key/value table inside it. The
 * key/value and about-table methods each call open() first and call the close() hook in a finally
 * block. open() works under a class-wide lock: it runs the one-time asset copy check, then opens
 * the shared static handle with a key built from the device id and the package name. For one fixed
 * application package, the copy step copies the bundled asset when the build number recorded in
 * shared preferences changes, then exports it into a file encrypted with that same key. Subclasses
 * supply file names, paths, the about-table name and the exception type.
 */
package com.torleno.commonandroid.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.torleno.commonandroid.util.AESCryptor;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.util.FileUtil;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public abstract class BaseDaoImpl {
  /**
   * Column in the about table that holds the expiration. It is also written literally into
   * SQL_FETCH_EXPIRATION, so both must change together.
   */
  static final String COL_PERSIST_EXPIRATION="padlockdate";
  static final String TABLE_APP_STATE="app_state";
  static final String COL_NAME_KEY="key";
  static final String COL_NAME_VALUE="value";
  static final byte[] CRYPTOR_SALT = new byte[] {
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00
  };

  /**
   * Static, so every instance of every subclass shares one handle. open() creates it under the
   * BaseDaoImpl class lock, and closeDB() clears it so the next open() reopens it.
   */
  static protected SQLiteDatabase sqlDb = null;
  protected Context context = null;
  /**
   * Set per instance, and only after the copy check finishes without an exception, so a failed
   * check is retried on the next open().
   */
  protected boolean copyChecked = false;
  /**
   * Ends with a space because the subclass's about-table name is appended directly.
   */
  static final String SQL_FETCH_EXPIRATION="select padlockdate from ";
  static final String SQL_FETCH_VERSION="select version from ";
  static final String PREFS_LAST_BUILD="lastBuild";
  /**
   * Built lazily by initCryptor() from the salt, the subclass's package string and the device id.
   */
  protected AESCryptor cryptor;
  static final String SQL_FETCH_KEY_VALUE ="select value from app_state where key = ?";
  static final String SQL_WHERE_KEY=" key = ?";
  
  public abstract String getCryptorPackage();
  abstract protected String getDbFileName();
  abstract protected String getDbFilePath();
  abstract protected String getDbAssetName();
  abstract protected String getAboutTablename();
  abstract protected DaoException newDaoException(String message, Throwable cause);
  
  public void setContext(Context context) {
    this.context = context;
  }
  
  /**
   * Return path name of database file. Will include any 
   * tokens needed for access to correct directory.
   * 
   * @return path name of database file
   */
  public String getDbPathname() {
    // getDbFilePath() is a format string whose %s receives the package name. The file name is
    // appended with no separator, so the path must end in one: "/data/data/%s/databases/" with
    // package "a.b" and file "x.db" gives "/data/data/a.b/databases/x.db".
    return String.format(getDbFilePath(), context.getPackageName())+getDbFileName();
  }
  
  /**
   * Copy database from asset if needed, for example, first time
   * app is run or there has been a update to the database.
   */
  protected void copyIfNeeded() {
    // The copy step runs only for one fixed application package. Every other package returns here
    // and never sets copyChecked.
    if (!context.getApplicationInfo().packageName.equals("com.torleno.formulary")) {
      return;
    }
    if (copyChecked) {
      return;
    }
    try {
      Log.i(getClass().getSimpleName(), "dbAssetName= " + getDbAssetName() + "' dbFilePath= " + String.format(getDbFilePath(), context.getPackageName()) + "' dbFileName= " + getDbFileName()); 
      FileUtil fileUtil=new FileUtil();
      // updatedBuild() is evaluated as an argument before the copy runs, so the current build
      // number is recorded even if the copy then throws. A true result is treated as a completed
      // copy, and only then is the file re-encrypted.
      if(fileUtil.setContext(context).copyAssetIfNeeded(getDbAssetName(),String.format(getDbFilePath(), context.getPackageName()),getDbFileName(),updatedBuild(),false)){
    	  replaceOldContent(String.format(getDbFilePath(), context.getPackageName()),getDbFileName());
    	  Log.i(getClass().getSimpleName(), "did copy");
      } else {
        Log.i(getClass().getSimpleName(), "did not copy");;
      }
    } catch (IOException e) {
      // An IOException leaves copyChecked false, so the next open() tries the copy again.
      throw newDaoException("open asset", e);
    }
    copyChecked = true;
  }

  protected void initCryptor() {
    // Built once per instance. Later calls keep the first cryptor even if setContext is given a
    // new context.
    if (cryptor == null) {
      cryptor = new AESCryptor(CRYPTOR_SALT, getCryptorPackage(), DeviceUtil.getDeviceId(context));
    }
  }
  
  /*
   *  Encrypt database after it has been copied. 
   */ 
  private void replaceOldContent(String dbFilePath, String dbFileName){
	// The encrypted export is renamed into the same directory under a fixed file name; the
	// unencrypted source is deleted by encryptedDatabaseContent().
	File newCopy=encryptedDatabaseContent(dbFilePath+dbFileName);
    File newFile=new File(dbFilePath+"iMDX.sqlite");
    newCopy.renameTo(newFile);
  }
  
  private File encryptedDatabaseContent(String dbPathname){
	  File dbFile = new File(dbPathname);  
	  // A leftover temp file is removed first, because ATTACH below would otherwise open the
	  // existing file instead of creating a fresh one.
	  File encryptedFile=context.getDatabasePath("temp_Encrypted_IMDX.sqlite");
	 
	  if(encryptedFile.exists()){
		  encryptedFile.delete();
	  }		  
	  
    SQLiteDatabase encryptedDatabase = null;
    try {
      // The native SQLCipher libraries must be loaded before any database call.
      net.sqlcipher.database.SQLiteDatabase.loadLibs(context);
      // If the source file is missing, nothing is exported and the returned temp file does not
      // exist.
      if(dbFile.exists()){
    	 
	  encryptedDatabase= net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(dbFile,"", null);
        // Attaches the temp file as an encrypted database using the same device-id-plus-package
        // key that open() uses. sqlcipher_export then copies the main database's schema and data
        // into it before it is detached. A different key here would leave open() unable to read
        // the result.
        encryptedDatabase.rawExecSQL(String.format("ATTACH DATABASE '%s' AS '%s' KEY '%s'", encryptedFile.getAbsolutePath(), "temp_Encrypted_IMDX", DeviceUtil.getDeviceId(context)+context.getPackageName()));
        encryptedDatabase.rawExecSQL(String.format("select sqlcipher_export('%s')", "temp_Encrypted_IMDX"));
        encryptedDatabase.rawExecSQL(String.format("DETACH DATABASE '%s'", "temp_Encrypted_IMDX"));
        

      }
    } catch (Exception e) {
    	e.printStackTrace();
    	throw newDaoException("encrypt database", e);
    } finally {
      // Runs on success and on failure alike: the handle is closed and the source copy is deleted
      // either way.
      if (encryptedDatabase != null && encryptedDatabase.isOpen()) {
        encryptedDatabase.close();
        
      }
      dbFile.delete();
    }
    return encryptedFile;
    
  }
   
  /**
   * Get application build number from package build_version.
   *
   * @return app build number from built with build variant
   */
  public String getBuildNumber() {
    try {
      // Reflection reads the id of the build_version string resource from the running app's
      // generated R.string class, so every app using this base must define that resource. Any
      // lookup failure becomes an unchecked RuntimeException.
      Class<?> stringFileClass=Class.forName(context.getPackageName() + ".R$string");
      int buildNumberResource=stringFileClass.getField("build_version").getInt(null);
      String buildNumber=context.getString(buildNumberResource);
      return buildNumber;
    } catch (NoSuchFieldException e) {
      throw new RuntimeException("unable to get field", e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException("unable to get field value", e);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("unable to get class", e);
    }
  }

  /**
   * Determine if current running build differs from the last recorded
   * build, and record the current one.
   *
   * @return true if running build differs from last recorded
   */
  protected boolean updatedBuild() {
    // The preferences file is named after the concrete subclass, so each DAO type tracks its own
    // last build.
    SharedPreferences prefsBuild=context.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
    String currentBuild=null;
    String lastBuild=prefsBuild.getString(PREFS_LAST_BUILD,"");
    currentBuild=getBuildNumber();
    Log.i(getClass().getSimpleName(), String.format("lastBuild= %s, currentBuild= %s", lastBuild, currentBuild));
    // Example: stored "41" and current "42" writes "42" and returns true. A second call then sees
    // "42" on both sides and returns false.
    if (!lastBuild.equals(currentBuild)) {
      SharedPreferences.Editor prefsEdit = prefsBuild.edit();
      prefsEdit.putString(PREFS_LAST_BUILD, currentBuild);
      prefsEdit.commit();
    }
    return !lastBuild.equals(currentBuild);
  }
  
  /**
   * Open database.
   *
   */
  protected void open() {
    // Locks on the class because sqlDb is static and shared. The copy check runs inside the lock,
    // so the file is in place before the first open.
    synchronized (BaseDaoImpl.class) {
      copyIfNeeded();
      if (sqlDb == null) {
    	  
          try {
              net.sqlcipher.database.SQLiteDatabase.loadLibs(context);
              // The key is the device id concatenated with the package name, matching the key used
              // when the copied file was encrypted.
              sqlDb=net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(getDbPathname(), DeviceUtil.getDeviceId(context)+context.getPackageName(), null);
			}
			catch (SQLiteException e) {
				throw newDaoException("open database failed: "+getDbPathname(), e);
			}
      }
    }
  } // open()
  
  /**
   * Called after each database operation; does nothing by default.
   *
   */
  protected void close() {
  } // close()
  
  /**
   * Close database.
   *
   */
  protected void closeDB() {
    if (sqlDb != null) {
      try {
        // If closing throws, the exception propagates before sqlDb is cleared.
        sqlDb.close();
      }
      catch (SQLiteException e) {
        throw newDaoException("close database failed: "+getDbPathname(), e);
      }
      sqlDb = null;
    }
  } // closeDB()
  
  /**
   * Fetch value stored in app state for key.
   *
   * @return stored value, or null if key is not present
   */
  protected String fetchKeyValue(String key)
  {
    open();
    Cursor cursor=null;
    String result=null;
    try {
      cursor = sqlDb.rawQuery(SQL_FETCH_KEY_VALUE, new String[] { key });
      // Only the first matching row is read. A row with a null value yields an empty string, so a
      // null result means the key has no row.
      if (cursor.moveToNext()) {
        result = cursor.getString(0);
        if(result==null){
          result="";
        }
      }
    } catch(SQLiteException db) {
      throw newDaoException("fetch key value for "+key, db);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      close();
    }
    return result;
  }

  /**
   * Persist value for key in app state.
   *
   */
  protected void persistKeyValue(String key, String value, Object priorValue) {
    open();
    try {
      ContentValues cv = new ContentValues();
      cv.put(COL_NAME_KEY, key);
      cv.put(COL_NAME_VALUE, value);
      // A null priorValue selects insertOrThrow, whose SQLiteException is wrapped as the subclass
      // exception. Any non-null priorValue selects an update of the rows matching the key. A
      // fetchKeyValue result fits this contract, since it is null only when no row exists.
      if (priorValue == null) {
        Log.i(getClass().getSimpleName(), "insert keyvalue");
        sqlDb.insertOrThrow(TABLE_APP_STATE, "value", cv);
      } else {
        Log.i(getClass().getSimpleName(), "update keyvalue");
        // Updating a key that has no row changes nothing and raises no error.
        sqlDb.update(TABLE_APP_STATE, cv, SQL_WHERE_KEY, new String[] { key });
      }
    } catch (SQLiteException e) {
      throw newDaoException("persist key value for "+key, e);
    } finally {
      close();
    }
  }
  
  /**
   * Fetch version detail from database.
   *
   * @return version of data
   */
  public String fetchVersion() {
    open();
    Cursor cursor=null;
    String result="";
    try {
      // Only the first row's version is returned, or an empty string if the about table has no
      // rows.
      String sql=SQL_FETCH_VERSION+getAboutTablename();
      cursor = sqlDb.rawQuery(sql, null);
      if (cursor.moveToNext()) {
        result = cursor.getString(0);
      }
      cursor.close();
      return result;
    } catch(SQLiteException db) {
      throw newDaoException("fetch version", db);
    } finally {
    	if (cursor!= null) {
    		cursor.close();
    	}
    	close();
    }
  }
  
  /**
   * Fetch expiration from database.
   *
   * @return expiration date of data
   */
  public String fetchExpiration() {
    String result="";
    open();
    Cursor cursor=null;
    try {
      String sql=SQL_FETCH_EXPIRATION+getAboutTablename();
      // Same single-row pattern as fetchVersion: the first row's padlockdate, or an empty string
      // if the table is empty.
      cursor = sqlDb.rawQuery(sql, null);
      if (cursor.moveToNext()) {
        result = cursor.getString(0);
      }
      cursor.close();
    } catch(SQLiteException db) {
      throw newDaoException("fetch expiration", db);
    } finally {
    	if (cursor!= null) {
    		cursor.close();
    	}
    	close();
    }
    return result;
  }
  
  /**
   * Persist expiration.
   *
   * @param expires
   */
  public void persistExpiration(String expires) {
    open();
    try {
      ContentValues cv = new ContentValues();
      cv.put(COL_PERSIST_EXPIRATION, expires);
      // A null where clause and null arguments update every row of the about table with the new
      // expiration.
      sqlDb.update(getAboutTablename(), cv, null, null);
    } catch (SQLiteException e) {
      throw newDaoException("persist expiration", e);
    } finally {
      close();
    }
  }
}
