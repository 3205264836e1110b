// Stand-in for the framework's contract of a SQL view controller: the view host fills each
// %NAME% slot of the view's SQL template with getVariableValue(ctx, NAME).
package com.adventnet.client.view.web;

public interface SqlViewController {

    String getVariableValue(ViewContext viewCtx, String variableName);
}
