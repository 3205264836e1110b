// Stand-in for the framework's view context: one per request and view, handed to the view controller.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {

    private final HttpServletRequest request;
    private final ViewModel model;

    public ViewContext(HttpServletRequest request, ViewModel model) {
        this.request = request;
        this.model = model;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /** The view instance's id; here the view name. */
    public String getUniqueId() {
        return model.getViewName();
    }

    public ViewModel getModel() {
        return model;
    }
}
