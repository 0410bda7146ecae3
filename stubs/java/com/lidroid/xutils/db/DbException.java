/*
 * Stand-in for xUtils' DbException (not served by any registry, and the code imports it from
 * com.lidroid.xutils.db): the checked exception every DbUtils operation throws when the database
 * or the reflective mapping fails. Callers only catch it and read getMessage().
 */
package com.lidroid.xutils.db;

public class DbException extends Exception {

    private static final long serialVersionUID = 1L;

    public DbException(String message) {
        super(message);
    }

    public DbException(String message, Throwable cause) {
        super(message, cause);
    }
}
