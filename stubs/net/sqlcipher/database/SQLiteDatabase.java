// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (its native libraries run
// only on Android): the members the app calls, handing the work to SQLite3 Multiple Ciphers
// (io.github.willena:sqlite-jdbc) with SQLCipher 4 settings.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.Cursor;

import org.sqlite.mc.SQLiteMCSqlCipherConfig;

/**
 * Keeps one JDBC connection per database, opened in openOrCreateDatabase and used by every later
 * call, with each SQLException rethrown as SQLiteException; unlike SQLCipher's class, rawQuery
 * copies every result row into memory before returning its cursor.
 */
public class SQLiteDatabase {
  private static final Pattern EXPORT = Pattern.compile("(?i)\\s*select\\s+sqlcipher_export\\s*\\(\\s*'([^']+)'\\s*\\)\\s*;?\\s*");

  public interface CursorFactory {
  }

  private final Connection conn;
  private boolean transactionSuccessful;

  private SQLiteDatabase(Connection conn) {
    this.conn = conn;
  }

  // The native part comes with the JDBC driver; nothing to load.
  public static void loadLibs(Context context) {
  }

  public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
    return openOrCreateDatabase(file.getPath(), password, factory);
  }

  // An empty passphrase opens a plain file. The cipher settings stay on every connection so that
  // ATTACH ... KEY writes SQLCipher 4 too. A wrong key shows at the first read, so one is made here.
  public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
    SQLiteMCSqlCipherConfig config = SQLiteMCSqlCipherConfig.getV4Defaults();
    if (password != null && password.length() > 0) {
      config.withKey(password);
    }
    Connection conn = null;
    try {
      conn = config.build().createConnection("jdbc:sqlite:" + path);
      try (Statement st = conn.createStatement()) {
        st.executeQuery("select count(*) from sqlite_master").close();
      }
      return new SQLiteDatabase(conn);
    } catch (SQLException e) {
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException ignored) {
        }
      }
      throw new SQLiteException("open failed: " + path + ": " + e.getMessage(), e);
    }
  }

  // Runs the statement as it is, except sqlcipher_export('db'), which the driver lacks: main's
  // tables are created in the attached database, their rows copied, then its other objects.
  public void rawExecSQL(String sql) {
    Matcher export = EXPORT.matcher(sql);
    try (Statement st = conn.createStatement()) {
      if (!export.matches()) {
        st.execute(sql);
        return;
      }
      String target = quote(export.group(1));
      List<String[]> objects = new ArrayList<String[]>();
      try (ResultSet rs = st.executeQuery("select type, name, sql from main.sqlite_master"
          + " where sql is not null and name not like 'sqlite_%' order by type <> 'table', rowid")) {
        while (rs.next()) {
          objects.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3) });
        }
      }
      for (String[] object : objects) {
        if (object[0].equals("table")) {
          st.execute(qualify(object[2], target));
          st.execute("insert into " + target + "." + quote(object[1]) + " select * from main." + quote(object[1]));
        }
      }
      for (String[] object : objects) {
        if (!object[0].equals("table")) {
          st.execute(qualify(object[2], target));
        }
      }
    } catch (SQLException e) {
      throw new SQLiteException(e.getMessage(), e);
    }
  }

  // "CREATE [UNIQUE ]INDEX x ..." becomes "CREATE [UNIQUE ]INDEX target.x ..." (sqlite_master keeps the
  // leading keywords in this form).
  private static String qualify(String createSql, String target) {
    return createSql.replaceFirst("(?i)^(CREATE (UNIQUE )?\\w+ )", "$1" + Matcher.quoteReplacement(target) + ".");
  }

  private static String quote(String name) {
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }

  public Cursor rawQuery(String sql, String[] selectionArgs) {
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      for (int i = 0; selectionArgs != null && i < selectionArgs.length; i++) {
        ps.setString(i + 1, selectionArgs[i]);
      }
      try (ResultSet rs = ps.executeQuery()) {
        ResultSetMetaData meta = rs.getMetaData();
        String[] columns = new String[meta.getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
          columns[i] = meta.getColumnLabel(i + 1);
        }
        Cursor cursor = new Cursor(columns);
        while (rs.next()) {
          Object[] row = new Object[columns.length];
          for (int i = 0; i < row.length; i++) {
            row[i] = rs.getObject(i + 1);
          }
          cursor.addRow(row);
        }
        return cursor;
      }
    } catch (SQLException e) {
      throw new SQLiteException(e.getMessage(), e);
    }
  }

  // Like Android's insert: an error is logged and -1 returned.
  public long insert(String table, String nullColumnHack, ContentValues values) {
    try {
      return insertOrThrow(table, nullColumnHack, values);
    } catch (SQLiteException e) {
      Log.e("SQLiteDatabase", "Error inserting " + values, e);
      return -1;
    }
  }

  /**
   * nullColumnHack is ignored, unlike Android's insert, which uses it to insert a row of nulls
   * when values is empty; here empty values build "insert into t () values ()", which SQLite
   * rejects.
   */
  public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
    StringBuilder names = new StringBuilder();
    StringBuilder marks = new StringBuilder();
    List<Object> args = new ArrayList<Object>();
    for (Map.Entry<String, Object> value : values.valueSet()) {
      names.append(names.length() == 0 ? "" : ",").append(quote(value.getKey()));
      marks.append(marks.length() == 0 ? "?" : ",?");
      args.add(value.getValue());
    }
    execute("insert into " + quote(table) + " (" + names + ") values (" + marks + ")", args);
    try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select last_insert_rowid()")) {
      rs.next();
      return rs.getLong(1);
    } catch (SQLException e) {
      throw new SQLiteException(e.getMessage(), e);
    }
  }

  public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
    StringBuilder sql = new StringBuilder("update " + quote(table) + " set ");
    List<Object> args = new ArrayList<Object>();
    for (Map.Entry<String, Object> value : values.valueSet()) {
      sql.append(args.isEmpty() ? "" : ",").append(quote(value.getKey())).append("=?");
      args.add(value.getValue());
    }
    if (whereClause != null && whereClause.length() > 0) {
      sql.append(" where ").append(whereClause);
    }
    for (int i = 0; whereArgs != null && i < whereArgs.length; i++) {
      args.add(whereArgs[i]);
    }
    return execute(sql.toString(), args);
  }

  private int execute(String sql, List<Object> args) {
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      for (int i = 0; i < args.size(); i++) {
        ps.setObject(i + 1, args.get(i));
      }
      return ps.executeUpdate();
    } catch (SQLException e) {
      throw new SQLiteException(e.getMessage(), e);
    }
  }

  /**
   * Transactions do not nest here, unlike Android's, where an inner begin and end pair only marks
   * the outer transaction: a second beginTransaction resets the success flag, and the first
   * endTransaction commits or rolls back all the work done so far.
   */
  public void beginTransaction() {
    try {
      conn.setAutoCommit(false);
      transactionSuccessful = false;
    } catch (SQLException e) {
      throw new SQLiteException(e.getMessage(), e);
    }
  }

  public void setTransactionSuccessful() {
    transactionSuccessful = true;
  }

  public void endTransaction() {
    try {
      if (transactionSuccessful) {
        conn.commit();
      } else {
        conn.rollback();
      }
      conn.setAutoCommit(true);
    } catch (SQLException e) {
      throw new SQLiteException(e.getMessage(), e);
    }
  }

  public boolean isOpen() {
    try {
      return !conn.isClosed();
    } catch (SQLException e) {
      throw new SQLiteException(e.getMessage(), e);
    }
  }

  public void close() {
    try {
      conn.close();
    } catch (SQLException e) {
      throw new SQLiteException(e.getMessage(), e);
    }
  }
}
