// Stand-in for the host framework's bean registry: the framework services by name ("Scheduler").
package com.adventnet.mfw.bean;

import com.adventnet.taskengine.Scheduler;

public class BeanUtil {

    public static Object lookup(String beanName) throws Exception {
        if ("Scheduler".equals(beanName)) {
            return Scheduler.getInstance();
        }
        throw new IllegalArgumentException("No bean named " + beanName);
    }
}
