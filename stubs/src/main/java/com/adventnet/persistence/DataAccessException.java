// Stand-in for the maker's persistence framework: the checked exception of every data-layer call.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    public DataAccessException(String message) { super(message); }
    public DataAccessException(String message, Throwable cause) { super(message, cause); }
    public DataAccessException(Throwable cause) { super(cause == null ? null : cause.getMessage(), cause); }

    public String getErrorString() { return getMessage(); }
}
