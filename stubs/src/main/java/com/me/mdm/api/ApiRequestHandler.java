// Stand-in for the framework's API handler base: the dispatcher servlet calls the method of the
// HTTP verb. A verb a handler does not override answers 405.
package com.me.mdm.api;

import com.me.mdm.http.HttpException;

public class ApiRequestHandler {

    public Object doGet(APIRequest request) throws HttpException {
        throw new HttpException(405, "Method not allowed");
    }

    public Object doPost(APIRequest request) throws HttpException {
        throw new HttpException(405, "Method not allowed");
    }

    public Object doPut(APIRequest request) throws HttpException {
        throw new HttpException(405, "Method not allowed");
    }

    public Object doDelete(APIRequest request) throws HttpException {
        throw new HttpException(405, "Method not allowed");
    }
}
