package com.torleno.commonandroid.db;

/**
 * Unchecked failure of a data access call, wrapping the underlying exception.
 */
public class DaoException extends RuntimeException {
  public DaoException(String message, Throwable cause) {
    super(message, cause);
  }
}
