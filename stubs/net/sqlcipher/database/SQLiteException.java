// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException: a database error.
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {
  public SQLiteException(String message, Throwable cause) {
    super(message, cause);
  }
}
