// Stand-in for the on-premise edition's factory of service APIs; it serves the framework factory's APIs.
package com.me.devicemanagement.onpremise.server.factory;

public class ApiFactoryProvider extends com.me.devicemanagement.framework.server.factory.ApiFactoryProvider {
}
