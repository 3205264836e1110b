// Stand-in for the host framework's CSV import processor: the names of the per-customer parameters
// (CustomerParamsHandler) that report an import operation's progress.
package com.me.devicemanagement.framework.server.csv;

public class CSVProcessor {

    public static String getProcessedLabel(String operation) {
        return operation + "_processed";
    }

    public static String getFailedLabel(String operation) {
        return operation + "_failed";
    }

    public static String getStatusLabel(String operation) {
        return operation + "_status";
    }

    public static String getTotalLabel(String operation) {
        return operation + "_total";
    }
}
