/*
 * Builds one store record from a JSON object. The id is required, while storeName and address
 * become null when the key is missing or holds JSON null.
 */
package com.example.tvapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 租户（门店），来自 getUserTenants 接口的一项 {id, storeName, address}
 */
public class Tenant {
    private final int id;
    private final String storeName;
    private final String address;

    public Tenant(JSONObject json) throws JSONException {
        // getInt throws JSONException for a missing or non-numeric id, which fails the whole
        // constructor.
        id = json.getInt("id");
        storeName = json.isNull("storeName") ? null : json.getString("storeName");
        address = json.isNull("address") ? null : json.getString("address");
    }

    public int getId() {
        return id;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getAddress() {
        return address;
    }
}
