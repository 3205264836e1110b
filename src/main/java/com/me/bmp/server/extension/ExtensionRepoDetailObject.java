package com.me.bmp.server.extension;

import org.json.JSONObject;

/** Holds what is fetched for a store extension: the store's product details and the manifest. */
public class ExtensionRepoDetailObject {
    public JSONObject extensionDetail;
    public JSONObject manifestJSON;
}
