// Stand-in for the host framework's checked exception of its server utilities.
package com.me.devicemanagement.framework.server.exception;

public class SyMException extends Exception {

    public SyMException() {
        super();
    }

    public SyMException(String message) {
        super(message);
    }

    public SyMException(String message, Throwable cause) {
        super(message, cause);
    }

    public SyMException(Throwable cause) {
        super(cause);
    }
}
