/*
 * Runs one device check end to end under Robolectric and prints the results. It sets AppContext,
 * loads a config with one rule, one event config and one response, builds a RiskContext whose data
 * has root set to "1", then calls checkRules and two static helpers. The licence flag stays false,
 * so the printed checkRules answer is false.
 */
package com.galnolio.sea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A caller's use of the rule engine: run with mvn -q test -Dtest=RuleEngineExample. Without a
 * licence server no licence is valid, so checkRules answers false.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleEngineExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the versionName that PrefsUtil.getAppVersion reads, so the response's ">=2.0"
        // condition has a version to compare against.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.4.0";
        AppContext.getInstance().context = app;
        AppContext.getInstance().appId = "demo-app";

        // The rule flags MR100001 when detail.root equals "1", the ROOT event config lists that
        // id, and the response is keyed to ROOT with a message template that contains ${udid}.
        ConfigStore.getInstance().setConfig(new JSONObject("{"
                + "\"rule\":[{\"type\":\"protol_type_jsonpath\",\"protol_type\":\"device\",\"risk\":\"MR100001\","
                + "\"rule\":{\"path\":\"$.detail.root\",\"operator\":\"equal\",\"value\":\"1\"}}],"
                + "\"blacklist\":[],"
                + "\"eventconfig\":[{\"platform\":\"Android\",\"name\":\"Rooted device\",\"configKey\":\"ROOT\","
                + "\"environments\":\"MR100001\",\"actions\":\"\",\"blacklists\":\"\",\"riskLevel\":\"high\","
                + "\"responseType\":1,\"alerttitle\":\"Warning\",\"alertmsg\":\"This device is rooted\"}],"
                + "\"eventresponse\":[{\"eventConfigKeys\":\"ROOT\",\"appVersion\":\">=2.0\",\"responseType\":2,"
                + "\"alerttitle\":\"Warning\",\"alertmsg\":\"Rooted device ${udid}\"}]}"));

        // client_time is a string of milliseconds; RuleEngineTest expects a reported event's time
        // to be this value as a long.
        JSONObject event = new JSONObject().put("protol_type", "device").put("udid", "ABCDEF123456")
                .put("start_id", 1).put("msg_id", 1).put("client_time", String.valueOf(System.currentTimeMillis()));
        JSONObject data = new JSONObject().put("detail", new JSONObject().put("root", "1"));
        RiskContext context = new RiskContext("request-1", "example", event, data);

        // data is printed after the check; the licence test only asserts that nothing is broadcast
        // when the licence is off.
        System.out.println("checkRules: " + RuleEngine.getInstance().checkRules(context));
        System.out.println("data: " + context.data);
        // Matches the form of RuleEngineTest's call versionMatches("2.3.1", ">=2.3"), which is
        // expected to answer true.
        System.out.println("versionMatches(2.4.0, >=2.0): " + RuleEngine.versionMatches("2.4.0", ">=2.0"));
        // The entry carries only packageName, so only the package name can decide the match; the
        // apkinfo test expects a package-only blacklist entry to flag com.bad.
        System.out.println("matchesAppInfo: " + RuleEngine.matchesAppInfo(
                new JSONArray("[{\"packageName\":\"com.example.bad\"}]"), "com.example.bad", "", ""));
    }
}
