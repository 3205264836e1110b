// Stand-in for the maker's query framework: paging of a select (1-based start index, row count).
package com.adventnet.ds.query;

public class Range {
    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() { return startIndex; }
    public int getNumberOfObjects() { return numberOfObjects; }
}
