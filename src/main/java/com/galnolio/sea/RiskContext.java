/*
 * Carries one check's event header and data between the caller and RuleEngine.checkRules. event
 * and data are public and changed in place by the check, while the request id and checker message
 * are fixed at construction.
 */
package com.galnolio.sea;

import org.json.JSONObject;

/**
 * One check request: the event header (protol_type, udid, start_id, msg_id, client_time) and the
 * collected data that the rules read. checkRules marks data with ironsky_risks,
 * ironsky_event_risks and ironsky_events.
 */
public class RiskContext {

    public JSONObject event;
    public JSONObject data;

    private final String requestId;
    private final String checkerMsg;
    /**
     * Starts true, so data stays uploadable until setUpload(false) is called; RuleEngineTest
     * expects a hit on a rule with noupload 1 to leave it false and a run with no such rule to
     * leave it true.
     */
    private boolean upload = true;

    public RiskContext(String requestId, String checkerMsg, JSONObject event, JSONObject data) {
        this.requestId = requestId;
        this.checkerMsg = checkerMsg;
        this.event = event;
        this.data = data;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getCheckerMsg() {
        return checkerMsg;
    }

    /**
     * Whether this context's data may be uploaded. A rule with noupload 1 turns it off.
     */
    public boolean isUpload() {
        return upload;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }
}
