// Stand-in for the host framework's service life cycle: create, start, stop, destroy.
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {

    void create(DataObject serviceDO);

    void start() throws Exception;

    void stop() throws Exception;

    void destroy();
}
