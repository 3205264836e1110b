// Stand-in for the maker's persistence framework: failure while converting a DataObject.
package com.adventnet.persistence.xml;

public class DynamicValueHandlingException extends Exception {
    public DynamicValueHandlingException(String message, Throwable cause) { super(message, cause); }
}
