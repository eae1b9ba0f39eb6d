// Stand-in for SQLCipher for Android's net.sqlcipher.Cursor: the rows of a query, held in memory.
package net.sqlcipher;

import android.database.MatrixCursor;

public class Cursor extends MatrixCursor {
  public Cursor(String[] columnNames) {
    super(columnNames);
  }
}
