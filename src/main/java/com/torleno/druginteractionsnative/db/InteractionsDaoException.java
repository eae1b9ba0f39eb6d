/*
 * DAO exception for the interactions database, passing its message and cause to the shared base
 * class.
 */
package com.torleno.druginteractionsnative.db;

import com.torleno.commonandroid.db.DaoException;

public class InteractionsDaoException extends DaoException {
    public InteractionsDaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
