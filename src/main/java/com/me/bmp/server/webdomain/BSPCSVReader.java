package com.me.bmp.server.webdomain;

import au.com.bytecode.opencsv.CSVReader;

import com.me.mdm.api.error.APIHTTPException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class BSPCSVReader extends CSVReader  {
	public boolean hasNext = true;
	public BSPCSVReader(Reader reader) {
		super(reader);
	}

	public List readLines(int maxRecords) throws IOException, APIHTTPException {
		ArrayList ret = new ArrayList();
		int counter = 0;
		// Stops after maxRecords records or at end of input, and null is never added. A maxRecords of zero
		// or less returns an empty list without reading.
		while (hasNext && counter < maxRecords) {
			String[] nl = this.readNext();
			if(null!=nl ){
				ret.add(nl);
				counter++;
			}
		}

		return ret;
	}

	@Override
	public String[] readNext() throws IOException, APIHTTPException {
		String[] readNext = super.readNext();
		if(readNext == null){
			hasNext = false;
		}
		return readNext;
	}
}
