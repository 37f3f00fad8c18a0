/*
 * Exercises RuleEngine under Robolectric by feeding it JSON configs and RiskContexts, then reading
 * back what it broadcasts and writes into data. setUp resets the shared singletons, and most tests
 * build a separate engine by reflection. The string helpers build single-quoted JSON configs,
 * context builds the request, and reported reads every broadcast sent so far. The tests cover the
 * licence gate, rule operators, event configs with several ids across config versions, blacklists,
 * app lists, the preference fallback, response choice and the version helpers.
 */
package com.galnolio.sea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class RuleEngineTest {

    /**
     * Twelve characters, so its last six, 123456, are what the ${udid6} expectation shows.
     */
    private static final String UDID = "ABCDEF123456";

    private Application app;

    /**
     * Every shared singleton is reset here, because AppContext, ConfigStore, RuntimeState and
     * LicenseManager keep their values from one test to the next.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().context = app;
        AppContext.getInstance().appId = "app1";
        // App version 3.0 decides which eventresponse entries match in the response test: >=2.5
        // matches and >=4.0 does not.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.0";
        ConfigStore.getInstance().setConfig(null);
        RuntimeState.ipAddress = null;
        setLicence(true);
    }

    /**
     * LicenseManager has no setter, so the private flag is written by reflection; setUp turns it
     * on for every test and the licence test turns it off again.
     */
    private static void setLicence(boolean valid) throws Exception {
        Field field = LicenseManager.class.getDeclaredField("licenseValid");
        field.setAccessible(true);
        field.set(LicenseManager.getInstance(), valid);
    }

    /** A fresh engine, which loads the given config on its first check. */
    private static RuleEngine engineWith(String config) throws Exception {
        ConfigStore.getInstance().setConfig(new JSONObject(config));
        return newEngine();
    }

    /**
     * Builds a separate RuleEngine rather than using getInstance, so state one engine gathers,
     * such as reported keys, does not carry into another test's checks.
     */
    private static RuleEngine newEngine() throws Exception {
        Constructor<RuleEngine> constructor = RuleEngine.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /** Later keys replace the empty blacklist and eventresponse given first. */
    private static String config(String rules, String eventConfigs, String more) {
        // more is appended straight after the eventconfig array, so a non-empty value must begin
        // with a comma. For example, config("", "", "") gives
        // {'blacklist':[],'eventresponse':[],'rule':[],'eventconfig':[]}.
        return "{'blacklist':[],'eventresponse':[],'rule':[" + rules + "],'eventconfig':[" + eventConfigs + "]" + more + "}";
    }

    /**
     * value is pasted in raw, so callers quote strings themselves, as "'x'", or pass an array such
     * as "['b','a']".
     */
    private static String rule(String risk, String path, String operator, String value) {
        return "{'type':'protol_type_jsonpath','protol_type':'device','risk':'" + risk
                + "','rule':{'path':'" + path + "','operator':'" + operator + "','value':" + value + "}}";
    }

    /**
     * Every config built here has risk level high and responseType 1, and its message lists the
     * matched names each followed by ';', which is why tests expect alert messages such as "Bad;"
     * or "Side;Side2;"; ids and blacklists are comma-separated.
     */
    private static String eventConfig(String key, String ids, String blacklists) {
        return "{'platform':'Android','name':'name-" + key + "','configKey':'" + key + "','environments':'" + ids
                + "','actions':'','blacklists':'" + blacklists + "','riskLevel':'high','responseType':1,"
                + "'alerttitle':'T','alertmsg':'<#list apps as a>${a};</#list>'}";
    }

    /**
     * These header values feed the reported event. With appId app1, key C1 gives the eventId
     * app1###ABCDEF123456###7###9###C1, and client_time becomes the time 1700000000000.
     */
    private static RiskContext context(String type, String data) throws Exception {
        JSONObject event = new JSONObject().put("protol_type", type).put("udid", UDID)
                .put("start_id", 7).put("msg_id", 9).put("client_time", "1700000000000");
        return new RiskContext("req1", "msg", event, new JSONObject(data));
    }

    /**
     * Reads all broadcasts the app has sent so far, not only the latest ones, so within one test
     * the list keeps growing with each check; each broadcast must target the app's own package and
     * carry the risk event action.
     */
    private List<JSONObject> reported() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            assertEquals(EventReporter.ACTION_RISK_EVENT, intent.getAction());
            assertEquals(app.getPackageName(), intent.getPackage());
            events.add(new JSONObject(intent.getStringExtra(EventReporter.EXTRA_EVENT)));
        }
        return events;
    }

    private List<String> reportedKeys() throws Exception {
        List<String> keys = new ArrayList<>();
        for (JSONObject event : reported()) {
            keys.add(event.getString("key"));
        }
        return keys;
    }

    @Test
    public void withoutLicenceNothingIsCheckedOrReported() throws Exception {
        // Turned off after setUp turned it on; without this the config would hit R1, since the
        // data has a equal to x.
        setLicence(false);
        ConfigStore.getInstance().setConfig(new JSONObject(config(rule("R1", "$.a", "equal", "'x'"), eventConfig("C1", "R1", ""), "")));

        assertFalse(RuleEngine.getInstance().checkRules(context("device", "{'a':'x'}")));
        // The expectation is both a false answer and no broadcast at all.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void ruleHitIsReportedWithLocalizedRenderedTexts() throws Exception {
        // The English title is expected, so the fr entry must be skipped and en_US chosen, which
        // relies on the test environment's locale being en_US.
        String i18n = "[{'language':'fr','alerttitle':'Titre','alertmsg':'fr'},"
                + "{'language':'en_US','alerttitle':'Title','alertmsg':'Device ${udid6}: <#list apps as a>[${a}]</#list>'}]";
        // The first rule has no risk and, although $.x is not empty, adds nothing to the expected
        // risk list. The third matches through and/or: root is "1", and "emulator" contains "emu"
        // even though it does not equal "none".
        String rules = "{'type':'protol_type_jsonpath','protol_type':'device','rule':{'path':'$.x','operator':'notempty'}},"
                + "{'type':'protol_type_jsonpath','protol_type':'device','risk':'MAS100003','noupload':1,"
                + "'rule':{'path':'$.accessibilityServices[*].eventTypes[*]','operator':'contains','value':'TYPE_VIEW_TEXT_CHANGED'}},"
                + "{'type':'protol_type_jsonpath','protol_type':'device','risk':'R2','rules':{'and':["
                + "{'path':'$.detail.root','operator':'equal','value':'1'},"
                + "{'or':[{'path':'$.detail.model','operator':'equal','value':'none'},{'path':'$.detail.model','operator':'contains','value':'emu'}]}]}}";
        String c1 = eventConfig("C1", "MAS100003", "");
        // Splices responseI18n into C1 by dropping its closing brace; C1 covers MAS100003 and C2
        // covers R2.
        String eventConfigs = c1.substring(0, c1.length() - 1) + ",'responseI18n':" + i18n + "}," + eventConfig("C2", "R2", "");
        ConfigStore.getInstance().setConfig(new JSONObject(config(rules, eventConfigs, "")));
        // Both accessibility services list TYPE_VIEW_TEXT_CHANGED, so MAS100003 hits and their app
        // names A and B become the names in C1's message.
        RiskContext context = context("device", "{'x':'1','detail':{'root':'1','model':'emulator'},'accessibilityServices':["
                + "{'appName':'A','id':'com.a/.S','eventTypes':['TYPE_VIEW_TEXT_CHANGED']},"
                + "{'appName':'B','id':'com.b/.S','eventTypes':['TYPE_VIEW_TEXT_CHANGED']}]}");

        assertTrue(RuleEngine.getInstance().checkRules(context));

        List<JSONObject> events = reported();
        assertEquals(2, events.size());
        JSONObject event = events.get(0);
        assertEquals("riskevent", event.getString("datatype"));
        assertEquals("C1", event.getString("key"));
        assertEquals("req1", event.getString("requestId"));
        // eventId joins the app id, udid, start_id, msg_id and key with ###.
        assertEquals("app1###" + UDID + "###7###9###C1", event.getString("eventId"));
        assertEquals(1700000000000L, event.getLong("time"));
        assertEquals("high", event.getString("riskLevel"));
        assertEquals(1, event.getInt("responseType"));
        assertEquals("Title", event.getString("alerttitle"));
        // ${udid6} renders as 123456, the last six characters of ABCDEF123456, and the list
        // renders each app as [A] and [B].
        assertEquals("Device 123456: [A][B]", event.getString("alertmsg"));
        assertEquals("C2", events.get(1).getString("key"));
        // Risks appear in rule order, and the rule without a risk id adds nothing.
        assertEquals("MAS100003,R2", context.data.getString("ironsky_risks"));
        // Each event is expected as key, then 1, then its app names joined by ':::'; C2 matched no
        // apps, so its last part is empty.
        assertEquals("C1::1::A:::B,C2::1::", context.data.getString("ironsky_events"));
        assertEquals(Arrays.asList("C1", "C2"), RuleEngine.getInstance().getReportedConfigKeys());
        // MAS100003's rule carries noupload 1, so this hit is expected to turn upload off.
        assertFalse(context.isUpload());
    }

    @Test
    public void configWithTwoIdsFiresOnceBothAreHitInOneConfigVersion() throws Exception {
        // C needs both R1 and R2, and each context below supplies only one of the two values.
        RuleEngine engine = engineWith(config(rule("R1", "$.a", "equal", "'x'") + "," + rule("R2", "$.b", "equal", "'y'"),
                eventConfig("C", "R1,R2", ""), ""));
        setConfigVersion(1);
        // checkRules answers true on the R1 hit alone, even though C is not yet reported.
        assertTrue(engine.checkRules(context("device", "{'a':'x'}")));
        assertTrue(reported().isEmpty());

        setConfigVersion(2);
        // R2 is now hit, but R1's earlier hit belonged to config version 1, so C still does not
        // fire.
        engine.checkRules(context("device", "{'b':'y'}"));
        assertTrue(reported().isEmpty());

        RiskContext context = context("device", "{'a':'x'}");
        // R1 and R2 are now both hit within version 2, so C is reported once, and its event risks
        // list both ids.
        engine.checkRules(context);
        assertEquals(Arrays.asList("C"), reportedKeys());
        assertEquals("R1,R2", context.data.getString("ironsky_event_risks"));
    }

    /**
     * commit writes synchronously, so the very next check reads the new version.
     */
    private void setConfigVersion(long version) {
        app.getSharedPreferences(PrefsUtil.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(PrefsUtil.KEY_CONFIG_VERSION, version).commit();
    }

    @Test
    public void blacklistOnlyConfigsFireOnDeviceWifiAndIp() throws Exception {
        // The IP entry has id 9 but id_s '3', and CI lists blacklist 3, so the match is expected
        // to go by id_s when it is present.
        String blacklist = ",'blacklist':[{'id':1,'type':2,'contents':'" + UDID + "'},"
                + "{'id':2,'type':1,'contents':'aa:bb:cc:dd:ee:ff'},{'id':9,'id_s':'3','type':0,'contents':'192.0.2.7'}]";
        RuleEngine engine = engineWith(config("", eventConfig("CD", "", "1") + "," + eventConfig("CW", "", "2")
                + "," + eventConfig("CI", "", "3"), blacklist));
        // The fake connection carries the blacklisted BSSID, and it is set on the same WifiManager
        // that WifiUtil reads.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        // A start_info request with empty data still fires the device and Wi-Fi blacklists, but
        // not the IP one, because ipAddress is still null.
        assertTrue(engine.checkRules(context("start_info", "{}")));
        assertEquals(Arrays.asList("CD", "CW"), reportedKeys());
        // For a device blacklist hit, the listed name is expected to be the JSON
        // {"blackDevice":udid}.
        assertEquals("{\"blackDevice\":\"" + UDID + "\"};", reported().get(0).getString("alertmsg"));

        RuntimeState.ipAddress = "192.0.2.7";
        // After the IP is set, a second check adds only CI, because reported lists every broadcast
        // so far and CD and CW are not sent again.
        assertTrue(engine.checkRules(context("device", "{}")));
        assertEquals(Arrays.asList("CD", "CW", "CI"), reportedKeys());
    }

    @Test
    public void apkinfoReportsBlacklistedAndSideloadedApps() throws Exception {
        // com.white is both blacklisted and whitelisted, and com.store is the only accepted
        // installer.
        RuleEngine engine = engineWith(config("", eventConfig("CB", "MAPP100001", "") + "," + eventConfig("CS1", "MSIDEAPP100001", "")
                + "," + eventConfig("CS2", "MSIDEAPP100002", ""),
                ",'appblacklist':[{'packageName':'com.bad'},{'packageName':'com.white'}],'appwhiltelist':[{'packageName':'com.white'}],"
                + "'appinstaller':[{'packageName':'com.store'}]"));
        // Bad comes from the store, White and Side2 name no installer, and Side comes from
        // com.other with accessibility 1.
        RiskContext context = context("apkinfo", "{'data':["
                + "{'app_name':'Bad','pkg_name':'com.bad','app_installer':'com.store'},"
                + "{'app_name':'White','pkg_name':'com.white'},"
                + "{'app_name':'Side','pkg_name':'com.side','app_installer':'com.other','accessibility':1},"
                + "{'app_name':'Side2','pkg_name':'com.side2'}]}");

        assertTrue(engine.checkRules(context));

        List<JSONObject> events = reported();
        assertEquals(3, events.size());
        assertEquals("CB", events.get(0).getString("key"));
        // White is left out, so the whitelist is expected to override the blacklist.
        assertEquals("Bad;", events.get(0).getString("alertmsg"));
        assertEquals("CS1", events.get(1).getString("key"));
        // CS1 is expected to list only Side, the non-store app that has accessibility 1.
        assertEquals("Side;", events.get(1).getString("alertmsg"));
        assertEquals("CS2", events.get(2).getString("key"));
        // CS2 lists every non-store app except the whitelisted White, so Side and Side2.
        assertEquals("Side;Side2;", events.get(2).getString("alertmsg"));
        JSONArray apps = context.data.getJSONArray("data");
        // Only Side is expected to be marked as a side-loaded risk; Bad came from the store and
        // White is whitelisted.
        assertFalse(apps.getJSONObject(0).has("sideapprisk"));
        assertFalse(apps.getJSONObject(1).has("sideapprisk"));
        assertEquals("1", apps.getJSONObject(2).getString("sideapprisk"));
        // An installer is accepted only when it is in appinstaller, so an empty installer name
        // counts as not from an installer.
        assertFalse(engine.isNotFromInstaller("com.store"));
        assertTrue(engine.isNotFromInstaller("com.other"));
        assertTrue(engine.isNotFromInstaller(""));
    }

    @Test
    public void withoutConfigTheRulesAreReadFromPreferences() throws Exception {
        // With no config set, rules are read from riskrules as Base64 of the JSON, while event
        // configs are read from eventconfigs.json as plain JSON.
        app.getSharedPreferences(PrefsUtil.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("riskrules", encode("[" + rule("R1", "$.a", "equal", "'x'") + "]"))
                .putString("eventconfigs.json", new JSONArray("[" + eventConfig("C1", "R1", "") + "]").toString())
                .commit();
        RuleEngine engine = newEngine();

        assertTrue(engine.checkRules(context("device", "{'a':'x'}")));
        assertEquals(Arrays.asList("C1"), reportedKeys());

        RuntimeState.ipAddress = "192.0.2.7";
        // This config has no blacklist or eventconfig key, and an IP is set; the check is still
        // expected to answer true on the rule hit.
        RuleEngine bare = engineWith("{'eventresponse':[],'rule':[" + rule("R1", "$.a", "equal", "'x'") + "]}");
        assertTrue(bare.checkRules(context("device", "{'a':'x'}")));
    }

    /**
     * java.util.Base64's standard encoder produces padded output without line breaks, which
     * DataCodec decodes with android.util.Base64.
     */
    private static String encode(String json) throws Exception {
        return Base64.getEncoder().encodeToString(new JSONArray(json).toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void highestMatchingResponseWinsAndRunsTheTasks() throws Exception {
        // With app version 3.0, the plain, >=2.0 and >=2.5 entries match, and >=4.0 does not.
        String responses = ",'eventresponse':["
                + "{'eventConfigKeys':'C1','responseType':2,'alerttitle':'T','alertmsg':'plain'},"
                + "{'eventConfigKeys':'C1','appVersion':'>=2.0','responseType':3,'alerttitle':'T20','alertmsg':'v20'},"
                + "{'eventConfigKeys':'C1','appVersion':'>=2.5','responseType':5,'alerttitle':'T25','alertmsg':'v25'},"
                + "{'eventConfigKeys':'C1','appVersion':'>=4.0','responseType':4,'alerttitle':'T40','alertmsg':'v40'}]";
        RuleEngine engine = engineWith(config(rule("R1", "$.a", "equal", "'x'"), eventConfig("C1", "R1", ""), responses));
        AtomicInteger runs = new AtomicInteger();
        // TaskScheduler is shared, so this counter stays registered beyond this test.
        TaskScheduler.getInstance().schedule(runs::incrementAndGet);

        engine.checkRules(context("device", "{'a':'x'}"));

        JSONObject event = reported().get(0);
        // The >=2.5 entry is expected to win; it is both the highest matching version bound and
        // the largest responseType among the matches.
        assertEquals(5, event.getInt("responseType"));
        assertEquals("T25", event.getString("alerttitle"));
        assertEquals("v25", event.getString("alertmsg"));
        // One reported event runs the registered tasks exactly once.
        assertEquals(1, runs.get());
    }

    @Test
    public void evaluateRuleOperatorsOnArraysAndStrings() throws Exception {
        // Expected misses: A5, because an array does not equal a single string; S4, because the
        // number 1 does not equal "1"; P1, because a missing path does not hit notequal; A9,
        // because ['a'] differs from ['a','b'] in size; and G1, because neither of its conditions
        // holds.
        String rules = rule("A1", "$.d.tags", "contains", "'a'") + "," + rule("A2", "$.d.tags", "notcontains", "'a'")
                + "," + rule("A3", "$.d.none", "empty", "''") + "," + rule("A4", "$.d.tags", "notempty", "''")
                + "," + rule("A5", "$.d.tags", "equal", "'a'") + "," + rule("A6", "$.d.tags", "notequal", "'a'")
                + "," + rule("S1", "$.d.name", "contains", "'ell'") + "," + rule("S2", "$.d.name", "notcontains", "'ell'")
                + "," + rule("S3", "$.d.name", "equal", "'hello'") + "," + rule("S4", "$.d.num", "equal", "'1'")
                + "," + rule("S5", "$.d.name", "empty", "''") + "," + rule("P1", "$.d.missing", "notequal", "'x'")
                + "," + rule("A7", "$.d.tags", "contains", "['b','a']") + "," + rule("A8", "$.d.tags", "equal", "['b','a']")
                + "," + rule("A9", "$.d.tags", "equal", "['a']")
                + ",{'type':'protol_type_jsonpath','protol_type':'device','risk':'G1','rules':{'or':["
                + "{'path':'$.d.name','operator':'equal','value':'x'},{'path':'$.d.num','operator':'equal','value':'2'}]}}"
                + "," + rule("MM100004", "$.detail.emu", "equal", "'1'");
        RuleEngine engine = engineWith(config(rules, "", ""));
        // The data holds detail.isemulator rather than the detail.emu that the MM100004 rule
        // names.
        RiskContext context = context("device", "{'d':{'tags':['a','b'],'none':[],'name':'hello','num':1},'detail':{'isemulator':'1'}}");

        assertTrue(engine.checkRules(context));
        // A8 is expected to hit even though ['b','a'] is in a different order from the data, so
        // array equality is expected to ignore order; MM100004 is expected to hit with this data.
        assertEquals("A1,A3,A4,A6,S1,S3,A7,A8,MM100004", context.data.getString("ironsky_risks"));
        // No rule here has noupload, and with no event configs nothing is reported, yet checkRules
        // still answers true.
        assertTrue(context.isUpload());
    }

    @Test
    public void versionHelpers() {
        // Parts are compared as numbers, so 10 beats 9 even though "1.10" sorts below "1.9" as
        // text.
        assertEquals(1, RuleEngine.compareVersion("1.10", "1.9"));
        // Missing parts count as zero, so 2.0.0 equals 2.
        assertEquals(0, RuleEngine.compareVersion("2.0.0", "2"));
        assertEquals(-1, RuleEngine.compareVersion("1.2", "1.2.1"));
        // Strips both the operator and the spaces after it; null gives an empty string.
        assertEquals("2.1", RuleEngine.stripVersionOperator(">= 2.1"));
        assertEquals("1.0", RuleEngine.stripVersionOperator("<1.0"));
        assertEquals("", RuleEngine.stripVersionOperator(null));
        assertTrue(RuleEngine.versionMatches("2.3.1", ">=2.3"));
        // 2.3 is not greater than 2.3, though it is both <= and >= 2.3.
        assertFalse(RuleEngine.versionMatches("2.3", ">2.3"));
        assertTrue(RuleEngine.versionMatches("2.3", "<=2.3"));
        assertFalse(RuleEngine.versionMatches("2.3", "<2.3"));
        // A bound with no operator is expected to match an equal version, 2.3.0 against 2.3, while
        // an empty bound matches nothing.
        assertTrue(RuleEngine.versionMatches("2.3.0", "2.3"));
        assertFalse(RuleEngine.versionMatches("2.3", ""));
    }

    @Test
    public void appListHelpers() throws Exception {
        // The empty entry names nothing, the second needs both package and md5, and the third
        // matches on certMd5 alone.
        JSONArray list = new JSONArray("[{},{'packageName':'a','md5':'m'},{'certMd5':'c'}]");
        assertTrue(RuleEngine.matchesAppInfo(list, "a", "m", "x"));
        // Package a matches, but md5 n differs from m, so the second entry is rejected.
        assertFalse(RuleEngine.matchesAppInfo(list, "a", "n", "x"));
        // Matches only through certMd5 c, since no entry names b.
        assertTrue(RuleEngine.matchesAppInfo(list, "b", "n", "c"));
        // An entry with no fields never matches, even against empty arguments.
        assertFalse(RuleEngine.matchesAppInfo(new JSONArray("[{}]"), "", "", ""));
        assertFalse(RuleEngine.matchesAppInfo(null, "a", "m", "c"));

        RuleEngine engine = RuleEngine.getInstance();
        // Expected to return the names found in every list; only B is in both.
        assertEquals(Arrays.asList("B"), engine.commonAppNames(Arrays.asList(
                Arrays.asList(new AppEntry("a", "A"), new AppEntry("b", "B")),
                Arrays.asList(new AppEntry("b", "B"), new AppEntry("c", "C")))));
        // An empty input is expected to give null rather than an empty list.
        assertNull(engine.commonAppNames(new ArrayList<>()));
    }
}
