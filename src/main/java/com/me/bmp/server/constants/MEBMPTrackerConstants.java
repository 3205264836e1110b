/*
 * Names of the usage-tracker counters for CSV imports: total and failed counts.
 */
package com.me.bmp.server.constants;

/**
 * Usage-tracker counter names.
 */
public class MEBMPTrackerConstants {
    public static final String csvFileTotalImportCount = "CSVFileTotalImportCount";
    public static final String csvFileFailedCount = "CSVFileFailedCount";
}
