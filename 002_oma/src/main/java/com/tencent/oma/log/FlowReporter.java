/*
 * Supplies the hooks for the flow-log reporter. It uploads only while Utils.isNetworkAvailable
 * reports a network, starts each request as an empty JSON object and encodes bodies with
 * Utils.encode.
 */
package com.tencent.oma.log;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

class FlowReporter extends LogReporterBase {

    private Context context;

    public FlowReporter(Context context, String logReportUrl, String logDir) {
        super(context, logReportUrl, logDir);
        this.context = context;
    }

    @Override
    boolean canReport() {
        return Utils.isNetworkAvailable(context);
    }

    @Override
    JSONObject createRecord() {
        return new JSONObject();
    }

    @Override
    String encode(String data) {
        try {
            return Utils.encode(data);
        } catch (UnsupportedEncodingException e) {
            // A null body makes the base class's UTF-8 conversion throw, which ends that scan
            // pass.
            return null;
        }
    }


}
