// Stand-in for the security framework's refusal of a request.
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException {

    public IAMSecurityException(String message) {
        super(message);
    }
}
