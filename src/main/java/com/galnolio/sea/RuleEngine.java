/*
 * Matches device events against risk rules and turns each hit into "riskevent" reports. checkRules
 * is the entry point. On first use it loads rules, blacklists, app lists, event configs and
 * responses through loadRules, taken either from the ConfigStore config or from stored
 * preferences. It then runs one-time start_info and IP blacklist passes and splits the context
 * data into infos. Each info is tested with matchRiskRule, or with the app checks for apkinfo.
 * Every hit is added to hitRisks and passed to processRisk, which calls broadcastEvent only for
 * configs whose environment and action ids have all been hit. hitRisks, matchedAppsByRisk and
 * reportedConfigKeys persist across calls and are cleared only when the stored config version
 * changes.
 */
package com.galnolio.sea;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JsonOrgJsonProvider;
import com.jayway.jsonpath.spi.json.JsonProvider;
import com.jayway.jsonpath.spi.mapper.JsonOrgMappingProvider;
import com.jayway.jsonpath.spi.mapper.MappingProvider;

import org.apache.commons.lang3.StringUtils;

public class RuleEngine {

    /**
     * Sets json-path's defaults once: the org.json provider and mapper, with no options. This runs
     * during class initialization through INSTANCE.
     */
    private RuleEngine() {
        // Installs process-wide json-path defaults, so JsonPath.parse calls that use the default
        // configuration, here or elsewhere, get org.json JSONArray and JSONObject values back;
        // evaluateRule depends on that when it tests a read result with instanceof JSONArray.
        Configuration.setDefaults(new Configuration.Defaults(){
            private final JsonProvider jsonProvider = new JsonOrgJsonProvider();
            private final MappingProvider mappingProvider = new JsonOrgMappingProvider();
            @Override
            public Set<Option> options() {
                return EnumSet.noneOf(Option.class);
            }
            @Override
            public MappingProvider mappingProvider() { return mappingProvider; }
            @Override
            public JsonProvider jsonProvider() { return jsonProvider; }
        });
    }

    /**
     * Compares dotted versions part by part as integers and returns -1, 0 or 1. Example: "1.10"
     * against "1.9" gives 10 - 9 > 0, so 1. "1.2.0" against "1.2" gives 0, because only zero parts
     * remain. "1.2" against "1.2.3" gives -1, because the 3 is left over. A part that is not an
     * integer throws NumberFormatException.
     */
    public static int compareVersion(String version1, String version2) {
        // Identical strings return 0 before any parsing, so equal non-numeric versions do not
        // throw.
        if (version1.equals(version2)) {
            return 0;
        }

        String[] version1Array = version1.split("\\.");
        String[] version2Array = version2.split("\\.");

        int result = 0;

        int minLen = Math.min(version1Array.length, version2Array.length);

        int diff = 0;
        int index = 0;


        // The loop has an empty body; it only advances index while the shared parts are equal, and
        // diff keeps the last difference it computed.
        for (; index < minLen
                && (diff = Integer.parseInt(version1Array[index])
                - Integer.parseInt(version2Array[index])) == 0; index++) {
        }

        // A zero diff means every shared part matched, so only trailing non-zero parts on the
        // longer side can make the versions differ.
        if (diff == 0) {
            for (int i = index; i < version1Array.length; i++) {
                if (Integer.parseInt(version1Array[i]) > 0) {
                    result = 1;
                    break;
                }
            }

            for (int i = index; i < version2Array.length; i++) {
                if (Integer.parseInt(version2Array[i]) > 0) {
                    result = -1;
                    break;
                }
            }

        } else {
            // Only the sign of the first differing part is kept, so "5.0" against "2.0" gives 1,
            // not 3.
            result = diff > 0 ? 1 : -1;
        }




        return result;
    }

    /**
     * Uses literal String.replace, not a regex, so keys such as "${udid6}" need no escaping; each
     * occurrence of each key is replaced, and a null value is written as "null" by String.valueOf.
     */
    private static String replacePlaceholders(String template, Map<String, Object> data) {
        Set<String> keys = data.keySet();

        for (String key : keys) {
            Object value = data.get(key);
            String s = String.valueOf(value);
            template = template.replace(key, s);
        }
        return template;
    }
    /**
     * Returns a small JSON object naming the current address for the first active IP-type
     * blacklist item that lists it, or "" when none does. Ids are comma-separated keys into
     * blacklistItems; a non-numeric id makes getBlacklistItem throw, and the exception reaches the
     * caller.
     */
    private String buildBlackIpResponse(String blacklists, JSONObject event, JSONObject eventDetection) throws Exception {
        if (TextUtils.isEmpty(blacklists)) return "";
        // With no known device address there is nothing to compare, so no item can match.
        if (TextUtils.isEmpty(RuntimeState.ipAddress)) return "";
        String[] items = blacklists.split(",");
        String ip = RuntimeState.ipAddress;

        for (String bid : items) {
            // Empty ids come from doubled or trailing commas in the list and are skipped.
            if (TextUtils.isEmpty(bid)) continue;
            JSONObject blackitem = getBlacklistItem(bid.trim());
            if (blackitem == null) {
                continue;
            }
            boolean deleted = blackitem.optBoolean("deleted", false);
            if (deleted) {
                continue;
            }
            // Items with status 1 are treated as switched off, in the same way as deleted items.
            int status = blackitem.optInt("status", 0);
            if (status == 1) {
                continue;
            }
            int type = blackitem.getInt("type");
            String contents = blackitem.getString("contents");
            if (TextUtils.isEmpty(contents)) {
                continue;
            }
            // The address must stand whole in contents, so one item can list several addresses.
            if (type == TYPE_IP && Arrays.asList(contents.split("[^\\w.:]+")).contains(ip)) {
                // Example: contents that hold two addresses separated by ", " split into exactly
                // those two tokens, so an address that is only a prefix of one token does not
                // match.
                return String.format("{\"blackIp\":\"%s\"}", ip);
            }
        }
        return "";
    }

    /**
     * Joins the non-empty app names with SEPARATOR; an empty list, or one whose names are all
     * empty, gives "".
     */
    private String joinAppNames(List<AppEntry> list) {
        if (list.size() == 0) return "";
        StringBuilder s = new StringBuilder();
        for (AppEntry appEntry : list) {
            if (!TextUtils.isEmpty(appEntry.getAppName())) {
                s.append(appEntry.getAppName() + SEPARATOR);
            }
        }
        // Drops the trailing separator left by the loop. Example: names "A", "" and "B" build
        // "A:::B:::", which becomes "A:::B". The length guard keeps an empty builder from being
        // cut.
        if (s.length() >= SEPARATOR.length()) {
            s.delete(s.length() - SEPARATOR.length(), s.length());
        }

        return s.toString();
    }

    /**
     * Returns the rule's risk id when the rule matches info, the risk plus "/" and app names for
     * accessibility rules, and "" otherwise. "protol_type" rules only compare types;
     * "protol_type_jsonpath" rules also need their json-path rule or rule group to hold. Other
     * rule types fall through to "".
     */
    private String matchRiskRule(JSONObject event, RiskContext context, JSONObject info, JSONObject rule) throws Exception {
        // getString throws when risk is absent, so such a rule fails before its type is read;
        // checkRules catches the exception and moves on to the next rule.
        rule.getString("risk");
        String type = rule.getString("type");
        if ("protol_type".equalsIgnoreCase(type)) {

            String protol_type = rule.getString("protol_type");

            // A rule with an empty protol_type can never match.
            if (TextUtils.isEmpty(protol_type)) return "";

            // Infos without their own type cannot be compared, so they never match a typed rule.
            if(!info.has("protol_type")) {
                return "";
            }
            String infoType =  info.optString("protol_type");
            if (infoType.equals("uihijack1")) {
                System.out.println("STOP");
            }

            // The type comparison ignores case on both sides.
            if (protol_type.equalsIgnoreCase(infoType)) {
                // Accessibility rules carry the names of the listed services. checkRules later
                // splits the result at the first "/". Example: risk "R" with services A and B
                // gives "R/A:::B".
                if ("accessibility".equalsIgnoreCase(rule.optString("protol_type"))) {

                    String accessibleApps = "";
                    JSONArray accessibility = info.optJSONArray("accessibilityServices");
                    if (accessibility != null){
                        for (int i = 0; i < accessibility.length(); i++) {
                            JSONObject eachAccessibility = accessibility.getJSONObject(i);
                            if (TextUtils.isEmpty(accessibleApps))
                                accessibleApps = eachAccessibility.optString("appName");
                            else
                                accessibleApps = accessibleApps + SEPARATOR + eachAccessibility.optString("appName");
                        }
                    }
                    // A type match with no named accessibility services produces no risk at all.
                    if (TextUtils.isEmpty(accessibleApps)) {
                        return "";
                    }
                    // The detail uses getString again, so the format is risk, slash, then names
                    // joined by SEPARATOR.
                    return rule.getString("risk") + "/" + accessibleApps;
                }
                return rule.getString("risk");
            }
        } else if ("protol_type_jsonpath".equalsIgnoreCase(type)) {

            String protol_type = rule.getString("protol_type");

            if (TextUtils.isEmpty(protol_type)) return "";
            if(!info.has("protol_type")) {
                return "";
            }
            String infoType = info.optString("protol_type");
            // This branch checks the type first, so json-path evaluation runs only on infos of the
            // rule's type.
            if (!protol_type.equalsIgnoreCase(infoType)) {
                return "";
            }

            JSONObject singleRule = null;
            boolean matched = false;

            // A single "rule" takes precedence over "rules" when both are present. With neither
            // key, matched stays false and the method returns "".
            if (rule.has("rule")) {
                singleRule = rule.getJSONObject("rule");
                matched = evaluateRule(singleRule, info);
            } else if (rule.has("rules")) {
                JSONObject rules = rule.getJSONObject("rules");
                matched = evaluateRuleGroup(rules, info);
            }

            // Emulator risk: retry the same rule against the isemulator flag
            if (singleRule != null && !matched) {
                if ("MM100004".equalsIgnoreCase(rule.optString("risk", ""))) {
                    // The retry works on a copy made by a string round trip, so singleRule keeps
                    // its own path for later events. The retry applies only to the single "rule"
                    // form, because singleRule is set only there.
                    JSONObject emulatorCheckRule = new JSONObject(singleRule.toString());
                    emulatorCheckRule.put("path", "$.detail.isemulator");
                    matched = evaluateRule(emulatorCheckRule, info);
                }
            }

            // Only a match returns the risk; an unmatched rule falls through to the final "".
            if (matched) {
                return rule.getString("risk");
            }
        } else if ("simplerule".equalsIgnoreCase(type)) {

        } else if ("javascript".equalsIgnoreCase(type)) {

        }

        return "";
    }

    /**
     * Picks field from the responseI18n entry that best fits the device locale. The lookup goes
     * from exact language_country, to zh_TW and zh_HK swapped for each other, to bare language,
     * and finally to the rule's own top-level field. A matched entry that lacks the field returns
     * "" and does not fall back.
     */
    private String getLocalizedField(JSONObject rule, String field) {
        Context context = AppContext.getInstance().context;
        // Without an application context no locale can be read, so only the top-level field is
        // used.
        if (context != null) {
            String responseI18n = rule.optString("responseI18n");
            if (!TextUtils.isEmpty(responseI18n)) {
                try {
                    // Example: a zh_TW device builds langCountry "zh_TW" from language "zh" and
                    // country "TW".
                    Locale locale = context.getResources().getConfiguration().locale;
                    String lang = locale.getLanguage();
                    String country = locale.getCountry();
                    String langCountry = lang + "_" + country;

                    // responseI18n is a JSON array held as a string; if it does not parse, the
                    // catch below leads to the top-level field.
                    JSONArray windowsI18n = new JSONArray(responseI18n);
                    for (int i = 0; i < windowsI18n.length(); i++) {
                        JSONObject i18nItem = windowsI18n.getJSONObject(i);
                        String language = i18nItem.optString("language", "");
                        if (langCountry.equalsIgnoreCase(language)) {
                            return i18nItem.optString(field, "");
                        }
                    }

                    // Traditional Chinese locales stand in for each other. Example: a zh_TW device
                    // with entries only for zh_HK and en fails the first pass and matches zh_HK
                    // here. For any other locale this second pass repeats the first one and finds
                    // nothing.
                    if ("zh_TW".equalsIgnoreCase(langCountry)) {
                        langCountry = "zh_HK";
                    } else if ("zh_HK".equalsIgnoreCase(langCountry)) {
                        langCountry = "zh_TW";
                    }
                    for (int i = 0; i < windowsI18n.length(); i++) {
                        JSONObject i18nItem = windowsI18n.getJSONObject(i);
                        String language = i18nItem.optString("language", "");
                        if (langCountry.equalsIgnoreCase(language)) {
                            return i18nItem.optString(field, "");
                        }
                    }

                    // The last pass ignores the country. Example: an en_GB device matches an entry
                    // whose language is "en".
                    for (int i = 0; i < windowsI18n.length(); i++) {
                        JSONObject i18nItem = windowsI18n.getJSONObject(i);
                        String language = i18nItem.optString("language", "");
                        if (lang.equalsIgnoreCase(language)) {
                            return i18nItem.optString(field, "");
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
        // This is also the result when responseI18n is empty or fails to parse.
        return rule.optString(field, "");
    }

    /**
     * Renders the alertmsg of each responseI18n entry, first the app list template and then the
     * udid placeholders, and returns the whole array serialized again. With an empty riskDetail
     * nothing is rendered, not even udid placeholders, and the stored string is returned as it is.
     */
    private String buildResponseI18n(JSONObject rule, String riskDetail, String udid) {
        if (!TextUtils.isEmpty(riskDetail)) {
            String responseI18n = rule.optString("responseI18n");
            if (!TextUtils.isEmpty(responseI18n)) {
                try {
                    JSONArray windowsI18n = new JSONArray(responseI18n);
                    for (int i = 0; i < windowsI18n.length(); i++) {
                        JSONObject i18nItem = windowsI18n.getJSONObject(i);
                        // getString throws for an entry without alertmsg; the catch then discards
                        // all rendering and returns the stored string.
                        String alertmsg = i18nItem.getString("alertmsg");

                        alertmsg = renderTemplate(alertmsg, riskDetail);
                        if (alertmsg.contains("${udid}")) {
                            alertmsg = replaceUdidPlaceholders(alertmsg, udid);
                        }
                        i18nItem.put("alertmsg", alertmsg);
                    }
                    // Entries are changed in place in the freshly parsed array, so the stored rule
                    // text itself stays untouched.
                    return windowsI18n.toString();
                } catch (Exception e) {
                }
            }
        }
        return rule.optString("responseI18n", "");
    }

    /**
     * Replaces "${udid}" with the last four characters of udid and "${udidN}" with the last N.
     * Example: for udid "ABCDEF123456", "${udid}" becomes "3456", "${udid6}" becomes "123456", and
     * "${udid20}" becomes the whole udid, because it is shorter than 20. An empty udid leaves the
     * template unchanged.
     */
    private static String replaceUdidPlaceholders(String template, String udid) {
        if (TextUtils.isEmpty(udid)) return template;
        
        Pattern pattern = Pattern.compile("\\$\\{udid(\\d*)\\}");
        Matcher matcher = pattern.matcher(template);
        
        // The first find only tests whether any placeholder exists; without one, the template
        // returns before any map is built.
        if (!matcher.find()) return template;
        
        Map<String, Object> data = new HashMap<>();
        // The reset is needed because the find above already used up the first match, which the
        // loop would otherwise skip.
        matcher.reset();
        
        while (matcher.find()) {
            try {
                String placeholder = matcher.group(0);
                String digitsStr = matcher.group(1);
                
                // A bare "${udid}" has an empty digit group, so the default of four is used.
                int digits = 4;
                if (digitsStr != null && !digitsStr.isEmpty()) {
                    // A digit string too large for an int throws NumberFormatException; the catch
                    // logs it and leaves that placeholder unreplaced.
                    digits = Integer.parseInt(digitsStr);
                }
                
                String replacement;
                // substring takes the tail, so the rightmost characters of udid are kept.
                if (udid.length() >= digits) {
                    replacement = udid.substring(udid.length() - digits);
                } else {
                    replacement = udid;
                }
                
                // Repeated placeholders share one map key, so each distinct placeholder is
                // computed once and replaced wherever it appears.
                data.put(placeholder, replacement);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return replacePlaceholders(template, data);
    }


    /**
     * Returns null for missing inputs or no services. Otherwise returns the services whose
     * arrayKey array contains wantedValue, with the package taken from id. A failure part-way is
     * logged, and the entries gathered so far are returned.
     */
    private List<AppEntry> collectAccessibilityApps(String arrayKey, String wantedValue, JSONObject info) {
        if (TextUtils.isEmpty(arrayKey)) return null;
        if (info == null) return null;
        if (TextUtils.isEmpty(wantedValue)) return null;
        JSONArray accessibility = info.optJSONArray("accessibilityServices");
        if (accessibility == null) return null;
        if (accessibility.length() == 0) return null;
        List<AppEntry> list = new ArrayList<>();
        try {
            for (int i = 0; i < accessibility.length(); i++) {
                JSONObject eachAccessibility = accessibility.optJSONObject(i);
                String appName = eachAccessibility.optString("appName");
                AppEntry appEntry = new AppEntry();
                appEntry.setAppName(appName);

                // Services without the arrayKey array, or with an empty one, are never added.
                JSONArray values = eachAccessibility.optJSONArray(arrayKey);
                if (values != null && values.length() > 0) {

                    boolean found = false;
                    for (int j = 0; j < values.length(); j++) {
                        String s = values.optString(j);
                        // The match is exact and case-sensitive against each string in the array.
                        if (wantedValue.equals(s)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        String id = eachAccessibility.optString("id");
                        if (!TextUtils.isEmpty(id)) {
                            // The package is the part before the first slash. Example: id
                            // "com.example.app/.MyService" gives "com.example.app".
                            String[] ids = id.split("/");
                            if (ids.length > 0) {
                                appEntry.setPackageName(ids[0]);
                                // Entries are added only when they have an id, so a matching
                                // service without an id is left out of the list.
                                list.add(appEntry);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns null for ids that were never loaded or were dropped at load because they were marked
     * deleted.
     */
    private JSONObject getBlacklistItem(String id) {
        // A non-numeric id throws NumberFormatException, which propagates to the blacklist
        // matchers and on to their callers.
        long lid = Long.parseLong(id);
        return blacklistItems.get(lid);
    }

    /**
     * Fills the rule state from one of two sources. A null argument reads stored preferences; a
     * config object supplies arrays under its own keys. It then indexes event configs by id,
     * blacklist items by id and responses by config key. The three maps are only added to here,
     * never cleared.
     */
    private void loadRules(JSONObject jobj) {
        JSONArray blacklists = null;
        JSONArray eventResponses = null;
        try {
            // The stored keys riskrules, blacklist, appblacklist, appwhitelist and eventResponse
            // are passed through DataCodec.decode; appinstaller.json and eventconfigs.json are
            // parsed as stored.
            if (jobj == null) {
                String stored = PrefsUtil.getString(AppContext.getInstance().context, "riskrules");

                if (!TextUtils.isEmpty(stored)) {
                    String jrisks = DataCodec.decode(stored);
                    Logger.debug("ruleengine", "riskrules:" + jrisks);
                    if (!TextUtils.isEmpty(jrisks)) {
                        // If nothing is stored, rules stays null, so checkRules calls this method
                        // again on every later call.
                        rules = new JSONArray(jrisks);
                    }
                }

                stored = PrefsUtil.getString(AppContext.getInstance().context, "blacklist");

                Logger.debug("ruleengine", "blacklists:" + stored);
                if (!TextUtils.isEmpty(stored)) {
                    stored = DataCodec.decode(stored);
                    if (!TextUtils.isEmpty(stored)) {
                        blacklists = new JSONArray(stored);
                    }
                }

                stored = PrefsUtil.getString(AppContext.getInstance().context, "appblacklist");
                Logger.debug("ruleengine", "appblacklists:" + stored);
                if (!TextUtils.isEmpty(stored)) {
                    stored = DataCodec.decode(stored);
                    if (!TextUtils.isEmpty(stored)) {
                        appBlacklist = new JSONArray(stored);
                    }
                }

                stored = PrefsUtil.getString(AppContext.getInstance().context, "appwhitelist");
                Logger.debug("ruleengine", "appWhiltelists:" + stored);
                if (!TextUtils.isEmpty(stored)) {
                    stored = DataCodec.decode(stored);
                    if (!TextUtils.isEmpty(stored)) {
                        appWhitelist = new JSONArray(stored);
                    }
                }

                stored = PrefsUtil.getString(AppContext.getInstance().context, "appinstaller.json");
                Logger.debug("ruleengine", "appinstaller:" + stored);
                if (!TextUtils.isEmpty(stored)) {

                    // Installer packages end up in appInstaller, which isNotFromInstaller reads to
                    // decide whether an app counts as side-loaded.
                    appInstaller = new JSONArray(stored);
                }

                stored = PrefsUtil.getString(AppContext.getInstance().context, "eventconfigs.json");
                if (!TextUtils.isEmpty(stored)) {
                    Logger.debug("ruleengine", "eventConfigs:" + stored);
                    eventConfigs = new JSONArray(stored);
                }

                stored = PrefsUtil.getString(AppContext.getInstance().context, "eventResponse");
                Logger.debug("ruleengine", "eventResponses:" + stored);

                if (!TextUtils.isEmpty(stored)) {
                    stored = DataCodec.decode(stored);
                    if (!TextUtils.isEmpty(stored)) {
                        eventResponses = new JSONArray(stored);
                    }
                }
            } else {
                // optJSONArray gives null for a missing key, so a config without one of these
                // arrays clears any value that field held before.
                rules = jobj.optJSONArray("rule");
                blacklists = jobj.optJSONArray("blacklist");
                appBlacklist = jobj.optJSONArray("appblacklist");
                appWhitelist = jobj.optJSONArray("appwhiltelist");
                eventConfigs = jobj.optJSONArray("eventconfig");
                appInstaller = jobj.optJSONArray("appinstaller");
                // getJSONArray throws when "eventresponse" is missing; the catch then returns
                // before any map is indexed, although the fields above are already assigned.
                eventResponses = jobj.getJSONArray("eventresponse");

            }
        } catch (Exception e) {
            // A read or parse failure stops the load here, so no indexing runs on partial input.
            Logger.error(e);
            return;
        }

        try {

            // Only configs for the "Android" platform are indexed. Each config is listed under
            // every id in both its environments and its actions, and ids are used exactly as
            // split, without trimming.
            for (int i = 0; eventConfigs != null && i < eventConfigs.length(); i++) {
                JSONObject eventConfig = eventConfigs.getJSONObject(i);

                String platform = eventConfig.optString("platform");

                if ("Android".equalsIgnoreCase(platform)) {
                    String envs = eventConfig.optString("environments");
                    String actions = eventConfig.optString("actions");
                    Logger.debug("ruleengine", "environments:" + envs);
                    Logger.debug("ruleengine", "actions:" + actions);

                    if (!TextUtils.isEmpty(envs)) {
                        // Example: environments "E1,E2" puts the same config object into the lists
                        // for E1 and E2, so a hit on either one reaches it in processRisk.
                        String[] ids = envs.split(",");
                        for (String id : ids) {
                            List<JSONObject> itemValue = eventConfigMap.get(id);
                            if (itemValue == null) {
                                itemValue = new ArrayList<>();
                                eventConfigMap.put(id, itemValue);
                            }
                            itemValue.add(eventConfig);
                        }
                    }

                    if (!TextUtils.isEmpty(actions)) {
                        String[] ids = actions.split(",");
                        for (String id : ids) {
                            List<JSONObject> itemValue = eventConfigMap.get(id);
                            if (itemValue == null) {
                                itemValue = new ArrayList<>();
                                eventConfigMap.put(id, itemValue);
                            }
                            itemValue.add(eventConfig);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Logger.error(e);
        }

        try {

            // A failure in this loop returns before responses are indexed, although the items read
            // so far stay in the map.
            for (int i = 0; blacklists != null && i < blacklists.length(); i++) {
                JSONObject j = blacklists.getJSONObject(i);
                long id = j.getLong("id");
                // A non-empty "id_s" string overrides the numeric "id". This keeps ids that may
                // not survive as JSON numbers intact, and the same id form is parsed back by
                // getBlacklistItem.
                String s_id = j.optString("id_s", "");
                if (!TextUtils.isEmpty(s_id)) {
                    id = Long.parseLong(s_id);
                }
                // Only the string "1" excludes an item here; an item whose deleted is boolean true
                // gives "true" and is stored, and the matchers skip it later through optBoolean.
                String deleted = j.optString("deleted", "0");
                if (!"1".equalsIgnoreCase(deleted))
                    blacklistItems.put(id, j);
            }
        } catch (JSONException e) {
            Logger.error(e);
            return;
        }


        try {
            // Chooses one response per config key. Responses without an appVersion condition are
            // taken only when the key is still free. A conditioned response is kept only if it
            // matches the running app version, and it replaces the stored one under the rule
            // described below.
            for (int i = 0; eventResponses != null && i < eventResponses.length(); i++) {
                JSONObject j = eventResponses.getJSONObject(i);
                if (j != null) {
                    String ids = j.optString("eventConfigKeys");
                    // The app version is read once per response and compared with each response's
                    // condition through versionMatches.
                    String appVersion = PrefsUtil.getAppVersion();
                    if (!TextUtils.isEmpty(ids)) {
                        String[] eidArrays = ids.split(",");
                        for (String eid : eidArrays) {
                            if (!TextUtils.isEmpty(eid)) {
                                JSONObject eidResponse = responses.get(eid);
                                if (eidResponse == null) {
                                    // The first response for a key is stored when it has no
                                    // condition or its condition holds; a condition that fails
                                    // leaves the key free for a later response.
                                    String responseAppVersion = j.optString("appVersion", "");

                                    if (TextUtils.isEmpty(responseAppVersion)) {
                                        responses.put(eid, j);
                                    } else if (versionMatches(appVersion, responseAppVersion)) {
                                        responses.put(eid, j);
                                    }

                                } else {
                                    String responseAppVersion = j.optString("appVersion", "");
                                    if (TextUtils.isEmpty(responseAppVersion)) {
                                        // A response without a condition never replaces one that
                                        // is already stored.
                                        continue;
                                    }
                                    String eidResponseVersion = eidResponse.optString("appVersion", "");
                                    if (versionMatches(appVersion, responseAppVersion)) {
                                        // A conditioned response replaces a stored one without a
                                        // condition, or one whose bare version is lower. Example:
                                        // with app version 3.0, the stored ">=2.0" is replaced by
                                        // ">=2.5", because 2.5 > 2.0.
                                        if (TextUtils.isEmpty(eidResponseVersion) || compareVersion(stripVersionOperator(responseAppVersion), stripVersionOperator(eidResponseVersion)) > 0) {
                                            responses.put(eid, j);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Logger.error(e);
            return;
        }

    }

    /**
     * Reports a risk with no detail text, which leaves alert templates unrendered in
     * broadcastEvent.
     */
    private void reportRisk(JSONObject event, RiskContext context, String risk) {
        processRisk(event, context, risk, "");
    }

    /**
     * Records the risk in the context, then checks each event config listed under that risk id. A
     * config is reported only when it is neither deleted nor disabled, its blacklists match if it
     * has any, and every environment and action id it lists is already in hitRisks. The riskDetail
     * parameter is reassigned inside the loop, so a detail computed for one config carries into
     * the configs that follow.
     */
    private void processRisk(JSONObject event, RiskContext context, String risk, String riskDetail) {
        // An empty risk id has no configs and is not recorded.
        if (TextUtils.isEmpty(risk)) return;

        Logger.debug("ruleengine", "processEvent:risk:" + risk);

        // "ironsky_risks" in the context data holds a comma-separated list of distinct risk ids
        // hit for this context.
        String risks = context.data.optString("ironsky_risks", "");
        if (!TextUtils.isEmpty(risks)) {
            List<String> riskList = Arrays.asList(risks.split(","));

            // Example: "A,B" plus "C" becomes "A,B,C", while adding "B" again leaves the list
            // unchanged.
            if (!riskList.contains(risk)) {
                risks = risks + "," + risk;
            }
        } else {
            risks = risk;
        }
        try {
            context.data.put("ironsky_risks", risks);
        } catch (Exception e2) {
            Logger.error(e2);
        }

        // A risk that no Android config lists is recorded in the context only and reports nothing.
        List<JSONObject> itemValue = eventConfigMap.get(risk);
        if (itemValue == null) {
            Logger.debug("ruleengine", "itemValue is null,risk:" + risk);
            Logger.debug("ruleengine", "eventConfigMap:" + (new JSONObject(this.eventConfigMap)).toString());
            return;
        }
        // The try covers each config on its own, so a malformed config is logged and the loop goes
        // on with the next one.
        for (JSONObject eventConfig : itemValue) try {
            Logger.debug("ruleengine", "processEvent:" + eventConfig.optString("name"));
            Logger.debug("ruleengine", "risks:" + new JSONArray(hitRisks.toString()));
            boolean deleted = eventConfig.optBoolean("deleted", false);
            if (deleted) {
                continue;
            }
            int status = eventConfig.optInt("status", 0);
            if (status == 1) {
                continue;
            }

            // getString throws when the config lacks "blacklists"; the catch below then skips only
            // this config.
            String blacklists = eventConfig.getString("blacklists");
            boolean blacklistEmpty = TextUtils.isEmpty(blacklists);
            String inBlack = matchBlacklist(blacklists, event, eventConfig);
            String blackIp = buildBlackIpResponse(blacklists, event, eventConfig);
            // A config that names blacklists needs a WiFi or device hit, or an IP hit, before it
            // is reported; configs with no blacklists skip this test.
            if (!blacklistEmpty && (TextUtils.isEmpty(inBlack) && TextUtils.isEmpty(blackIp))) {
                Logger.debug("ruleengine", "processEvent:!blackListEmtpy && !inBlack");
                continue;
            }
            String environments = eventConfig.getString("environments");
            String actions = eventConfig.getString("actions");
            Logger.debug("ruleengine", "environments:" + environments);
            Logger.debug("ruleengine", "actions:" + actions);

            // The ids are the config's conditions: one list built from environments followed by
            // actions.
            List<String> envActions = new ArrayList<>();
            if (!TextUtils.isEmpty(environments)) {
                envActions.addAll(Arrays.asList(environments.split(",")));
            }
            if (!TextUtils.isEmpty(actions)) {
                envActions.addAll(Arrays.asList(actions.split(",")));
            }

            // With more than one condition, when every id has recorded apps, the detail becomes
            // the names of the apps present under all of them. Example: lists {p1, p2} and {p2,
            // p3} give the name of p2. An empty intersection keeps the incoming detail.
            if (envActions.size() > 1) {
                List<List<AppEntry>> apps = new ArrayList<>();
                for (String envAction : envActions) {
                    if (matchedAppsByRisk.containsKey(envAction)) {
                        apps.add(matchedAppsByRisk.get(envAction));
                    }
                }

                // The sizes are equal only when every id had an entry in matchedAppsByRisk,
                // including ids whose list is empty.
                if (apps.size() == envActions.size()) {
                    List<String> commonNames = commonAppNames(apps);
                    if (commonNames != null && commonNames.size() > 0){
                        riskDetail = StringUtils.join(commonNames, SEPARATOR);
                    }
                }

            }

            // Whatever remains after removing the hit ids are conditions not yet met. The config
            // is then skipped for now and can fire on a later hit once they are met.
            envActions.removeAll(hitRisks);

            if (!envActions.isEmpty()) {
                Logger.debug("ruleengine", "processEvent:envActions:" + (new JSONArray(envActions.toString())));
                continue;
            }

            // The config is reported only here, once its blacklist test and every condition have
            // passed.
            broadcastEvent(event, context, eventConfig, risk, riskDetail);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Builds the "riskevent" message for one config and hands it to EventReporter. The response
     * stored for the config key, if any, supplies responseType and texts; otherwise the config's
     * own fields are used. Any missing required field throws, and the catch drops the whole
     * report.
     */
    private void broadcastEvent(JSONObject event, RiskContext context, JSONObject eventdetection, String risk, String riskDetail) {
        Logger.debug("ruleengine", "broadcastEvent:");
        JSONObject dataObj = new JSONObject();
        String configKey = eventdetection.optString("configKey");
        try {
            String environments = eventdetection.getString("environments");
            String actions = eventdetection.getString("actions");
            Logger.debug("ruleengine", "environments:" + environments);
            Logger.debug("ruleengine", "actions:" + actions);

            List<String> envActions = new ArrayList<>();
            if (!TextUtils.isEmpty(environments)) {
                envActions.addAll(Arrays.asList(environments.split(",")));
            }
            if (!TextUtils.isEmpty(actions)) {
                envActions.addAll(Arrays.asList(actions.split(",")));
            }

            // New ids are joined in front of the ones already stored, and ids repeated across
            // reports are kept.
            String events = context.data.optString("ironsky_event_risks", "");
            if (!TextUtils.isEmpty(events)) {
                envActions.addAll(Arrays.asList(events.split(",")));
            }
            context.data.put("ironsky_event_risks", StringUtils.join(envActions, ","));

            // The udid feeds both the eventId and the udid placeholders in the alert texts.
            String udid = event.optString("udid", "");


            dataObj.put("datatype", "riskevent");
            dataObj.put("requestId", context.getRequestId());
            dataObj.put("key", configKey);
            // getLong throws when start_id or msg_id is missing, which cancels the report.
            // Example: appId "a", udid "u", start_id 7, msg_id 9 and key "K" give
            // "a###u###7###9###K".
            dataObj.put("eventId", String.format("%s###%s###%d###%d###%s", AppContext.getInstance().appId, udid, event.getLong("start_id"), event.getLong("msg_id"), eventdetection.getString("configKey")));
            dataObj.put("name", eventdetection.getString("name"));
            // client_time is parsed as a long; a non-numeric value throws and drops the report.
            dataObj.put("time", Long.parseLong(event.getString("client_time")));
            dataObj.put("desc", eventdetection.getString("name"));
            dataObj.put("riskLevel", eventdetection.getString("riskLevel"));


            // A response chosen by loadRules for this config key replaces the config's own
            // response type and texts.
            if (responses.containsKey(configKey)) {
                JSONObject response = responses.get(configKey);
                dataObj.put("responseType", response.getInt("responseType"));
                dataObj.put("responseI18n", buildResponseI18n(response, riskDetail, udid));

                // Both branches render the message the same way: localized text, then the app list
                // template when a detail exists, then udid placeholders, which
                // replaceUdidPlaceholders applies even when riskDetail is empty.
                String alertmsg = getLocalizedField(response, "alertmsg");
                if (!TextUtils.isEmpty(riskDetail)) {
                    alertmsg = renderTemplate(alertmsg, riskDetail);
                }
                alertmsg = replaceUdidPlaceholders(alertmsg, udid);
                dataObj.put("alertmsg", alertmsg);
                String alerttitle = getLocalizedField(response, "alerttitle");
                dataObj.put("alerttitle", alerttitle);
            } else {
                dataObj.put("responseType", eventdetection.getInt("responseType"));
                String alertmsg = getLocalizedField(eventdetection, "alertmsg");

                dataObj.put("responseI18n", buildResponseI18n(eventdetection, riskDetail, udid));
                Logger.debug("ruleengine", "processTmpl,alertmsg:" + alertmsg + ",riskDetail:" + riskDetail);
                if (!TextUtils.isEmpty(riskDetail)) {
                    alertmsg = renderTemplate(alertmsg, riskDetail);
                }
                alertmsg = replaceUdidPlaceholders(alertmsg, udid);
                dataObj.put("alertmsg", alertmsg);
                String alerttitle = getLocalizedField(eventdetection, "alerttitle");
                dataObj.put("alerttitle", alerttitle);
            }

            // The type is read back from dataObj, so it reflects whichever source was used above.
            int responseType = dataObj.optInt("responseType", 0);
            String entries = context.data.optString("ironsky_events", "");

            if (!TextUtils.isEmpty(entries)) {
                List<String> entryList = Arrays.asList(entries.split(","));

                // Each distinct key, type and detail triple is appended once. Example:
                // "K::3::A:::B" is added the first time and skipped after that.
                if (!entryList.contains(configKey + "::" + responseType + "::" + riskDetail)) {
                    entries = entries + "," + configKey + "::" + responseType + "::" + riskDetail;
                }
            } else {
                entries = configKey + "::" + responseType + "::" + riskDetail;
            }
            context.data.put("ironsky_events", entries);


            // Only response types 5 and 3 trigger the task scheduler; the report is sent either
            // way.
            if (responseType == 5 || responseType == 3) {
                TaskScheduler.getInstance().trigger();
            }

            // The key is recorded only after report returns, so a report that throws leaves it out
            // of reportedConfigKeys.
            EventReporter.getInstance().report(dataObj);
            reportedConfigKeys.add(configKey);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Returns true when some entry in list fits the app. An entry fits when it names at least one
     * of packageName, md5 and certMd5, and every field it does name equals the app's value.
     * Example: an entry with packageName "p" and certMd5 "c" fits app p signed with c whatever its
     * md5. A null or empty list gives false.
     */
    public static boolean matchesAppInfo(JSONArray list, String packageName, String md5, String certmd5) {
        if (list == null) return false;
        if (list.length() == 0) return false;
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.optJSONObject(i);
            String jPackageName = obj.optString("packageName");
            String jCertMd5 = obj.optString("certMd5");
            String jMd5 = obj.optString("md5");

            // An entry whose three fields are all empty is skipped, so it cannot match every app.
            if (!TextUtils.isEmpty(jPackageName) || !TextUtils.isEmpty(jMd5) || !TextUtils.isEmpty(jCertMd5)) {
                if (!TextUtils.isEmpty(jPackageName) && !jPackageName.equals(packageName)) {
                    continue;
                }
                if (!TextUtils.isEmpty(jMd5) && !jMd5.equals(md5)) {
                    continue;
                }
                if (!TextUtils.isEmpty(jCertMd5) && !jCertMd5.equals(certmd5)) {
                    continue;
                }

            } else {
                continue;
            }
            // Reaching here means every non-empty field matched, so the first fitting entry
            // decides.
            return true;
        }
        return false;
    }

    /**
     * Reads the rule's json-path from the info and applies its operator. Array results support
     * empty, notempty, contains, notcontains, equal and notequal; string results add substring
     * contains and notcontains; any other result supports only equal and notequal. An unknown
     * operator, a missing path or any exception gives false.
     */
    private boolean evaluateRule(JSONObject rule, JSONObject jsonObject) {

        try {
            String path = rule.optString("path", "");
            if (TextUtils.isEmpty(path)) {
                return false;
            }
            String operator = rule.optString("operator");

            //contains|notcontains|equal|notequal|notempty|empty
            Object value = rule.opt("value");

            // The info is serialized and parsed again for each rule. With no options in the
            // defaults, a definite path that does not exist makes read throw, and the catch below
            // turns that into false.
            Object pathValue = JsonPath.parse(jsonObject.toString()).read(path);

            if (pathValue == null) {
                return false;
            }
            // The org.json provider returns lists as JSONArray, which is what this test relies on.
            if (pathValue instanceof JSONArray) {
                JSONArray array = (JSONArray) pathValue;
                if ("notempty".equalsIgnoreCase(operator)) {
                    return array.length() != 0;
                }

                if ("empty".equalsIgnoreCase(operator)) {
                    return array.length() == 0;
                }

                // An empty array makes every remaining operator false, including the negated ones.
                if (array.length() == 0) {
                    return false;
                }

                // The negated operators reuse the positive checks, and notop flips each outcome.
                boolean notop = false;
                if ("notcontains".equalsIgnoreCase(operator)) {
                    operator = "contains";
                    notop = true;
                } else if ("notequal".equalsIgnoreCase(operator)) {
                    notop = true;
                    operator = "equal";
                }

                if ("contains".equalsIgnoreCase(operator)) {
                    if (value instanceof JSONArray) {
                        JSONArray valueArray = (JSONArray) value;
                        // Every value element must occur in the array. Example: array
                        // ["a","b","c"] with value ["a","c"] gives true for contains; value
                        // ["a","d"] reaches the last index for "d" without a match and returns
                        // notop. An empty value array gives !notop.
                        for (int i = 0; i < valueArray.length(); i++) {
                            Object currentValue = valueArray.get(i);
                            for (int j = 0; j < array.length(); j++) {
                                if (array.get(j).equals(currentValue)) {
                                    break;
                                } else if (j == array.length() - 1) {
                                    return notop;
                                }
                            }

                        }
                        return !notop;
                    } else {
                        // With a single value, one equal element is enough; elements are compared
                        // with the value's toString, so only string elements can equal it.
                        for (int i = 0; i < array.length(); i++) {
                            Object currentValue = array.get(i);
                            // Object equals is used, so type counts: the String "1" does not equal
                            // the Integer 1.
                            if (currentValue.equals(value.toString())) {
                                return !notop;
                            }
                        }
                        return notop;
                    }
                } else if ("equal".equals(operator)) {
                    if (value instanceof JSONArray) {
                        JSONArray valueArray = (JSONArray) value;
                        // Equal arrays need the same length and every value element present, in
                        // any order. Example: array ["b","a"] is equal to value ["a","b"].
                        if (valueArray.length() != array.length()) {
                            return notop;
                        }
                        for (int i = 0; i < valueArray.length(); i++) {
                            Object currentValue = valueArray.get(i);
                            for (int j = 0; j < array.length(); j++) {
                                if (array.get(j).equals(currentValue)) {
                                    break;
                                } else if (j == array.length() - 1) {
                                    return notop;
                                }
                            }

                        }

                        return !notop;
                    } else {
                        // Against a single value, every element must equal it. Example: ["x","x"]
                        // with "x" gives true; ["x","y"] gives false.
                        for (int i = 0; i < array.length(); i++) {
                            Object currentValue = array.get(i);
                            if (!currentValue.equals(value)) {
                                return notop;
                            }
                        }

                        return !notop;
                    }
                }

            } else {
                // The string operators work on substrings. Example: path value "abc" contains "b"
                // and does not contain "d".
                if (pathValue instanceof String) {

                    String strValue = (String) pathValue;

                    if ("notempty".equalsIgnoreCase(operator)) {
                        return !TextUtils.isEmpty(strValue);
                    }

                    if ("empty".equalsIgnoreCase(operator)) {
                        return TextUtils.isEmpty(strValue);
                    }

                    if ("contains".equalsIgnoreCase(operator)) {
                        return strValue.contains(value.toString());
                    }

                    if ("notcontains".equalsIgnoreCase(operator)) {
                        return !strValue.contains(value.toString());
                    }
                }

                // equal and notequal fall back to Object equals for strings, numbers and booleans
                // alike.
                if ("equal".equalsIgnoreCase(operator)) {
                    return pathValue.equals(value);
                }

                if ("notequal".equalsIgnoreCase(operator)) {
                    return !pathValue.equals(value);
                }
            }


        } catch (Exception e) {
            Logger.error(e);
        }

        // Reached after a caught exception or when no operator applies to the result type.
        return false;

    }

    /**
     * Reports "MAPP100001" when any app in info's "data" array matches the app blacklist and is
     * not whitelisted; the detail is the matched app names joined by SEPARATOR. It returns true
     * only when at least one app was found.
     */
    private boolean checkBlackApps(JSONObject info, JSONObject event, RiskContext context) {
        if (appBlacklist == null) return false;
        if (appBlacklist.length() == 0) return false;
        // Without a config listing this id there is nothing to report, so the scan is skipped.
        List<JSONObject> itemValue = eventConfigMap.get("MAPP100001");
        if (itemValue == null) return false;

        JSONArray apps = info.optJSONArray("data");
        List<String> blackApps = new ArrayList<>();
        if (apps != null && apps.length() > 0) {
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.optJSONObject(i);
                if (app == null) {
                    continue;
                }
                String app_name = app.optString("app_name");
                String pkg_name = app.optString("pkg_name");
                String certmd5 = app.optString("cert_md5");
                String md5 = app.optString("md5");

                Logger.debug("ruleengine", app_name + " isBlackApp check");
                // The whitelist wins: an app on both lists is not counted.
                if (matchesAppInfo(appBlacklist, pkg_name, md5, certmd5) && !matchesAppInfo(appWhitelist, pkg_name, md5, certmd5)) {
                    Logger.debug("ruleengine", app_name + "  isBlackApp");
                    blackApps.add(app_name);
                }
            }

        }
        // The id goes into hitRisks before processRisk runs, so configs that need this id can
        // already count it as met.
        if (blackApps.size() > 0) {
            Logger.debug("ruleengine", "risk:" + "MAPP100001");
            hitRisks.add("MAPP100001");
            processRisk(event, context, "MAPP100001", StringUtils.join(blackApps, SEPARATOR));
        } else {
            return false;
        }

        return true;
    }

    /**
     * Reports riskId for apps that did not come from a listed installer and are not whitelisted;
     * with checkAccessibleEnable only apps whose accessibility flag is 1 are counted. Matching
     * apps are tagged in place with "sideapprisk" "1", which changes the info inside the context
     * data.
     */
    private boolean checkSideApps(JSONObject info, JSONObject event, RiskContext context, String riskId, boolean checkAccessibleEnable) {
        List<JSONObject> itemValue = eventConfigMap.get(riskId);
        if (itemValue == null) return false;

        JSONArray apps = info.optJSONArray("data");
        List<String> sideApps = new ArrayList<>();
        List<AppEntry> appEntries = new ArrayList<>();

        if (apps != null && apps.length() > 0) {
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.optJSONObject(i);
                if (app == null) {
                    continue;
                }
                String app_name = app.optString("app_name");
                String pkg_name = app.optString("pkg_name");
                String certmd5 = app.optString("cert_md5");

                // Example: checkRules calls this once with the flag set for "MSIDEAPP100001" and
                // once without it for "MSIDEAPP100002".
                if (checkAccessibleEnable) {
                    int isAccessible = app.optInt("accessibility", 0);
                    if (isAccessible != 1) {
                        continue;
                    }
                }


                String app_installer = app.optString("app_installer");
                String md5 = app.optString("md5");
                Logger.debug("ruleengine", app_name + " isSideApp check");
                // An empty installer counts as not from a listed installer, as does any installer
                // when the list is absent or empty.
                if (isNotFromInstaller(app_installer) && !matchesAppInfo(appWhitelist, pkg_name, md5, certmd5)) {

                    try {
                        app.put("sideapprisk", "1");
                    } catch (JSONException e) {
                        Logger.error("ruleengine", e);
                    }
                    Logger.debug("ruleengine", app_name + "  isSideApp");
                    sideApps.add(app_name);
                    appEntries.add(new AppEntry(pkg_name, app_name));
                }
            }

        }

        // The list is stored even when empty and overwrites any earlier one. processRisk then
        // counts this id as having apps, and an empty list gives an empty intersection.
        matchedAppsByRisk.put(riskId, appEntries);
        if (sideApps.size() > 0) {
            Logger.debug("ruleengine", "risk:" + riskId);
            hitRisks.add(riskId);
            processRisk(event, context, riskId, StringUtils.join(sideApps, SEPARATOR));
            return true;
        }

        return false;
    }

    /**
     * Returns the shared INSTANCE, so the engine's caches and hit lists are the same for all its
     * callers.
     */
    public static synchronized RuleEngine getInstance() {
        synchronized (LOCK) {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            return new RuleEngine();
        }
    }

    /**
     * Removes one leading comparison operator and trims the rest. Example: ">= 2.1" gives "2.1",
     * "=3" gives "3", and "2.0 " gives "2.0". An empty input gives "".
     */
    public static String stripVersionOperator(String version) {

        if (TextUtils.isEmpty(version)) {
            return "";
        }
        // Two-character operators are tested first so that ">=" is not cut as ">" and left
        // starting with "=".
        if (version.startsWith(">=") || version.startsWith("<=")) {
            version = version.substring(2).trim();
        } else if (version.startsWith(">") || version.startsWith("<") || version.startsWith("=")) {
            version = version.substring(1).trim();
        } else {
            version = version.trim();
        }
        return version;
    }

    /**
     * Like buildBlackIpResponse, this scans the listed blacklist items. WiFi items match when
     * contents contains the current BSSID, and device items when it contains the event's udid. The
     * result is a small JSON object for the first hit, or "".
     */
    private String matchBlacklist(String blacklists, JSONObject event, JSONObject eventdetection) throws Exception {
        if (TextUtils.isEmpty(blacklists)) return "";
        String[] items = blacklists.split(",");

        for (String bid : items) {
            if (TextUtils.isEmpty(bid)) continue;
            JSONObject blackitem = getBlacklistItem(bid.trim());
            if (blackitem == null) {
                continue;
            }
            boolean deleted = blackitem.optBoolean("deleted", false);
            if (deleted) {
                continue;
            }
            int status = blackitem.optInt("status", 0);
            if (status == 1) {
                continue;
            }
            int type = blackitem.getInt("type");
            String contents = blackitem.getString("contents");
            if (TextUtils.isEmpty(contents)) {
                continue;
            }
            // Unlike the IP check, these are plain substring tests on contents, not whole-token
            // matches.
            if (type == TYPE_WIFI) {
                WifiInfo wifi = WifiUtil.getWifiInfo();
                String bssid = null;
                if (wifi != null) {
                    bssid = wifi.getBSSID();
                }

                // When WiFi information or its BSSID is missing, WiFi items are skipped and later
                // items are still checked.
                if (TextUtils.isEmpty(bssid)) continue;

                if (contents.contains(bssid))
                    return String.format("{\"blackWIFI\":\"%s\"}", bssid);
            } else if (type == TYPE_DEVICE) {
                // getString throws when the event has no udid, and the exception reaches the
                // caller.
                String udid = event.getString("udid");
                if (contents.contains(udid)) {
                    return String.format("{\"blackDevice\":\"%s\"}", udid);
                }
            }
        }

        return "";
    }

    /**
     * A group is an object with exactly one key, "and" or "or", whose array holds leaf rules or
     * nested groups. "and" fails on the first false member and otherwise gives true; "or" succeeds
     * on the first true member and otherwise gives false. An empty array therefore gives true for
     * "and" and false for "or". Example: {"or":[rule1,{"and":[rule2,rule3]}]} holds if rule1 holds
     * or both rule2 and rule3 hold.
     */
    private boolean evaluateRuleGroup(JSONObject rule, JSONObject info) {
        // An object with any other number of keys is not a valid group and gives false.
        if (rule.length() == 1) {
            String op = "and";
            // Any single key other than "and" is read as "or".
            boolean and = rule.has("and");
            if (!and) {
                op = "or";
            }
            JSONArray rules = rule.optJSONArray(op);
            for (int i = 0; i < rules.length(); i++) {
                try {
                    JSONObject eachrule = rules.getJSONObject(i);
                    if (eachrule == null)
                        return false;

                    boolean baseRule = true;
                    // A member is a nested group only when "and" or "or" is its sole key; any
                    // other object is treated as a leaf rule.
                    if (eachrule.length() == 1 && (eachrule.has("and") || eachrule.has("or"))) {
                        baseRule = false;
                    }

                    if (baseRule) {
                        boolean ret = evaluateRule(eachrule, info);
                        if (and) {
                            if (!ret)
                                return false;
                        } else {
                            if (ret)
                                return true;
                        }
                    } else {
                        boolean ret = evaluateRuleGroup(eachrule, info);
                        if (and) {
                            if (!ret)
                                return false;
                        } else {
                            if (ret)
                                return true;
                        }
                    }


                } catch (JSONException e) {
                    return false;
                }

            }
            // Reaching the end means no member decided early: all passed for "and", or none passed
            // for "or".
            return and;
        }
        return false;

    }

    /**
     * Tests appVersion against a condition such as ">=2.0", "<3" or "1.5"; no operator, or "=",
     * means equality. Example: app "3.1" with "<3.2" compares to -1, so it matches. An empty
     * condition never matches.
     */
    public static boolean versionMatches(String appVersion, String condition) {
        if (TextUtils.isEmpty(condition)) {
            return false;
        }
        // The two-character operators must be tested before ">" and "<", which are also their
        // prefixes.
        if (condition.startsWith(">=")) {

            return compareVersion(appVersion, stripVersionOperator(condition)) >= 0;
        } else if (condition.startsWith("<=")) {
            return compareVersion(appVersion, stripVersionOperator(condition)) <= 0;
        } else if (condition.startsWith(">")) {
            return compareVersion(appVersion, stripVersionOperator(condition)) > 0;
        } else if (condition.startsWith("<")) {

            return compareVersion(appVersion, stripVersionOperator(condition)) < 0;
        } else {
            return compareVersion(appVersion, stripVersionOperator(condition)) == 0;
        }
    }

    /**
     * Expands the first "<#list apps as x>...</#list>" block once per name in appStr, replacing
     * "${x}" in its body. Example: "Found: <#list apps as a>[${a}]</#list>" with "A:::B" gives
     * "Found: [A][B]". A template without a block comes back unchanged.
     */
    private static String renderTemplate(String template, String appStr) {
        // split treats SEPARATOR as a regex, but colons have no special meaning there, so ":::" is
        // matched literally.
        String[] apps = appStr.split(SEPARATOR);

        // Without DOTALL, ".+?" stops at line ends, so a block whose body spans lines is not
        // matched and stays as written.
        Pattern pattern = Pattern.compile("<#list\\sapps\\s+as\\s+(\\w+)>(.+?)</#list>");
        Matcher matcher = pattern.matcher(template);

        Logger.debug("ruleengine", "processTmpl:" + template + ",appStr:" + appStr);
        if (matcher.find()) {
            String templateToReplace = matcher.group(0); // Entire matched string
            String loopPart = "";
            if (matcher.groupCount() >= 2) {
                String loopVar = matcher.group(1).trim(); // Loop variable (e.g., "app")
                loopPart = matcher.group(2); // Content inside <#list> tags

                // split never returns null, and it gives one entry even for an empty string, so
                // this branch is reached only through the null check.
                if (apps == null || apps.length == 0)
                    return template.replace(templateToReplace, "");

                StringBuffer processed = new StringBuffer();

                // The rendered copies are joined with nothing in between; any separator has to sit
                // inside the loop body.
                for (String app : apps) {
                    String replaced = loopPart.replace("${" + loopVar + "}", app);
                    processed.append(replaced);
                }

                // replace swaps every occurrence of the matched block text, including identical
                // later copies.
                return template.replace(templateToReplace, processed.toString());


            }
            return template.replace(templateToReplace, "");
        } else {
            return template;
        }

    }

    /**
     * Returns the field itself, not a copy; checkRules clears it when the config version changes.
     */
    public List<String> getReportedConfigKeys() {
        return reportedConfigKeys;
    }

    /**
     * Runs one event through the engine and returns true when any risk was found or reported. The
     * load steps run here, so the first call pays for loading. Per-config state is reset when the
     * stored config version changes, before any rule runs.
     */
    public boolean checkRules(RiskContext context) {

        Logger.debug("ruleengine", "checkerMsg:" + context.getCheckerMsg());
        // Without a valid license no rule runs and no state changes.
        if (true != LicenseManager.getInstance().isLicenseValid()) {
            Logger.debug("ruleengine", "isLicenseValid false");
            return false;
        }

        // The config is taken once; after it is set, later calls do not read ConfigStore again.
        if (this.config == null) {
            this.config = ConfigStore.getInstance().getConfig();
            if (this.config != null) {
                loadRules(config);
            }
        }

        // Stored preferences are the fallback when no config, or a config without rules, left
        // rules unset.
        if (this.rules == null) {
            loadRules(null);
        }

        JSONObject event = context.event;

        if (event == null) {
            return false;
        }

        // The first call has lastVersion 0 and clears nothing; any later change of version clears
        // the hits, reported keys, matched apps and both one-time flags.
        long ver = PrefsUtil.getConfigVersion();
        if (lastVersion != 0 && ver != lastVersion) {
            hitRisks.clear();
            reportedConfigKeys.clear();
            matchedAppsByRisk.clear();
            ipChecked = false;
            startInfoHandled = false;
        }

        // The version is stored before the rules check, so a change is acted on only once.
        this.lastVersion = ver;
        if (rules == null) return false;
        boolean matchedRisk = false;
        try {


            // Once per config version, on the first start_info event, configs that have blacklists
            // but no environment or action ids are reported on a WiFi or device hit, with the
            // blacklist snippet as the detail.
            if (!startInfoHandled && "start_info".equalsIgnoreCase(event.optString("protol_type"))) {
                startInfoHandled = true;
                for (int i = 0; eventConfigs != null && i < eventConfigs.length(); i++) {
                    JSONObject eventdetection = eventConfigs.getJSONObject(i);
                    try {
                        // Each config is tried on its own; a missing field is logged and the next
                        // config is checked.
                        String blacklists = eventdetection.getString("blacklists");
                        if (!TextUtils.isEmpty(blacklists)) {
                            String environments = eventdetection.getString("environments");
                            String actions = eventdetection.getString("actions");
                            if (TextUtils.isEmpty(environments) && TextUtils.isEmpty(actions)) {
                                String inBlack = matchBlacklist(blacklists, event, eventdetection);
                                if (!TextUtils.isEmpty(inBlack)) {
                                    broadcastEvent(event, context, eventdetection, "", inBlack);
                                    matchedRisk = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }


            // The IP pass runs once per config version, but only after an address is known, so it
            // waits for the first event that follows.
            if (!ipChecked && !TextUtils.isEmpty(RuntimeState.ipAddress)) {
                ipChecked = true;
                for (int i = 0; eventConfigs != null && i < eventConfigs.length(); i++) {
                    JSONObject eventdetection = eventConfigs.getJSONObject(i);
                    try {
                        String blacklists = eventdetection.getString("blacklists");
                        if (!TextUtils.isEmpty(blacklists)) {
                            String environments = eventdetection.getString("environments");
                            String actions = eventdetection.getString("actions");
                            if (TextUtils.isEmpty(environments) && TextUtils.isEmpty(actions)) {
                                String blackIp = buildBlackIpResponse(blacklists, event, eventdetection);
                                if (!TextUtils.isEmpty(blackIp)) {
                                    broadcastEvent(event, context, eventdetection, "", blackIp);
                                    matchedRisk = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }

            // Events without a type get "", which still takes part in the split below.
            String eventType = event.optString("protol_type", "");
            JSONObject data = context.data;
            if (data == null) {
                return matchedRisk;
            }

            List<JSONObject> events = new ArrayList<>();
            JSONArray dataArr = null;
            // apkinfo and credential data are always tested whole. For other types, each "data"
            // element with its own type becomes a separate info, and the first element without one
            // adds the whole data object, tagged with the event type, once. Example:
            // [{protol_type:"x"},{a:1},{b:2}] gives the first element and the data object.
            if (!"apkinfo".equalsIgnoreCase(eventType) && !"credential".equalsIgnoreCase(eventType)) {
                dataArr = data.optJSONArray("data");
            }

            if (dataArr != null) {
                boolean oriDataAdded = false;
                for (int i=0;i<dataArr.length();i++) {
                    JSONObject obj = dataArr.getJSONObject(i);
                    if (!obj.has("protol_type")) {
                        // Later untyped elements add nothing more, because the whole data object
                        // is already in the list.
                        if (!oriDataAdded){
                            if (!data.has("protol_type")) {
                                data.put("protol_type", eventType);
                            }
                            events.add(data);
                            oriDataAdded = true;
                        }
                        continue;
                    }
                    events.add(obj);
                }
            } else {
                // Data that is not split keeps its own type if it has one; otherwise it takes the
                // event's type.
                if (!data.has("protol_type")) {
                    data.put("protol_type", eventType);
                }
                events.add(data);
            }

            // Infos without a type are skipped, since every rule compares types.
            for (JSONObject info : events) {
                if (!info.has("protol_type")) {
                    continue;
                }

                String protocolType = info.getString("protol_type");

                // apkinfo returns right after the app checks, so the json-path rules and any
                // remaining infos are not evaluated for it.
                if ("apkinfo".equalsIgnoreCase(protocolType)) {
                    boolean r = checkBlackApps(info, event, context);
                    boolean r2 = checkSideApps(info, event, context, "MSIDEAPP100001", true);
                    boolean r3 = checkSideApps(info, event, context, "MSIDEAPP100002", false);
                    return r || r2 || r3 || matchedRisk;
                }

                // Every rule is tried against every info, so several rules can fire on one event.
                for (int i = 0; i < this.rules.length(); i++) {
                    // A failing rule is logged and skipped
                    try {
                        JSONObject rule = rules.getJSONObject(i);
                        String risk = matchRiskRule(event, context, info, rule);
                        if (TextUtils.isEmpty(risk)) {
                            continue;
                        }
                        String riskDetail = "";
                        // For these two risks the detail becomes the names of the accessibility
                        // services with the given event type or capability, and the list is stored
                        // for processRisk's intersection.
                        if ("MAS100003".equals(risk)) {
                            List<AppEntry> list = collectAccessibilityApps("eventTypes", "TYPE_VIEW_TEXT_CHANGED", info);
                            matchedAppsByRisk.put(risk, list);
                            riskDetail = joinAppNames(list);

                        }
                        if ("MAS100002".equals(risk)) {
                            List<AppEntry> list = collectAccessibilityApps("capabilities", "CAPABILITY_CAN_PERFORM_GESTURES", info);
                            riskDetail = joinAppNames(list);
                            matchedAppsByRisk.put(risk, list);
                        }

                        Logger.debug("ruleengine", "risk:" + risk);

                        // A detail after "/" replaces any detail set above. Example: "R/A:::B"
                        // becomes risk "R" with detail "A:::B".
                        if (risk.contains("/")) {
                            int firstSlash = risk.indexOf("/");
                            String r = risk.substring(0, firstSlash);
                            riskDetail = risk.substring(firstSlash + 1);
                            risk = r;
                        }

                        // Each hit is appended, repeats included, and the list is kept until the
                        // config version changes.
                        hitRisks.add(risk);

                        try {
                            if (rule != null) {
                                // noupload 1 turns upload off and any other value turns it on;
                                // rules without the key leave the setting alone, so the last rule
                                // that has the key decides.
                                if (rule.has("noupload")) {
                                    int u = rule.optInt("noupload");
                                    if (u == 1) {
                                        context.setUpload(false);
                                    } else {
                                        context.setUpload(true);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The risk is already in hitRisks, so configs that list only this id can
                        // fire right away.
                        processRisk(event, context, risk, riskDetail);
                        matchedRisk = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error(e);
                    }

                }
            }

        } catch (Exception e) {
            Logger.error(e);

        }

        return matchedRisk;
    }

    /**
     * Returns the app names whose packages appear in every list. Example: lists {p1, p2} and {p2,
     * p3} give the name of p2. Null or empty input gives null, and the result order follows
     * HashSet iteration.
     */
    public List<String> commonAppNames(List<List<AppEntry>> apps) {
        if (apps == null || apps.isEmpty()) {
            return null;
        }

        List<List<String>> arrayLists = new ArrayList<>();

        // Names are keyed by package, so when one package has several names across lists, the last
        // one seen is used.
        Map<String, String> appNames = new HashMap<>();
        for (int i = 0; i < apps.size(); i++) {

            List<AppEntry> data = apps.get(i);
            List<String> innerList = new ArrayList<>();
            for (AppEntry entry : data) {
                innerList.add(entry.getPackageName());
                appNames.put(entry.getPackageName(), entry.getAppName());
            }
            arrayLists.add(innerList);
        }


        // 使用set求多个列表的交集
        HashSet<String> set = new HashSet<>(arrayLists.get(0));
        // retainAll keeps only packages also in each later list; an empty first list yields an
        // empty result.
        for (int i = 1; i < apps.size(); i++) {
            set.retainAll(new HashSet<>(arrayLists.get(i)));
        }

        List<String> results = new ArrayList<>();
        if (!set.isEmpty()){
            for (String packageName : set) {
                results.add(appNames.get(packageName));
            }
        }

        return results;
    }

    /**
     * Returns false only when the installer equals the packageName of an entry in appInstaller.
     * Example: with entries for installers P and Q, installer Q gives false and installer R gives
     * true. An empty installer, an absent list or an empty list gives true.
     */
    public boolean isNotFromInstaller(String appInstaller) {
        if (TextUtils.isEmpty(appInstaller)) {
            return true;
        }

        if (this.appInstaller != null) {
            if (this.appInstaller.length() == 0) {
                return true;
            }

            // Entries without packageName give "" from optString, which cannot equal the non-empty
            // installer here.
            for (int i = 0; i < this.appInstaller.length(); i++) {
                String packageName = this.appInstaller.optJSONObject(i).optString("packageName");
                if (packageName != null) {
                    if (packageName.equals(appInstaller)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }


    private final static Object LOCK = new Object();
    /**
     * Built when the class is initialized; getInstance hands it out.
     */
    private static final RuleEngine INSTANCE = new RuleEngine();
    /**
     * Stays null until rules are loaded; checkRules evaluates nothing while it is null.
     */
    private JSONArray rules = null;
    /**
     * Maps each environment or action id to the Android event configs that list it; processRisk
     * looks configs up by risk id.
     */
    private Map<String, List<JSONObject>> eventConfigMap = new HashMap<>();
    /**
     * Blacklist items by id, without those marked deleted "1" at load.
     */
    private Map<Long, JSONObject> blacklistItems = new HashMap<>();
    /**
     * The response chosen for each config key after version matching; broadcastEvent prefers it
     * over the config's own texts.
     */
    private Map<String, JSONObject> responses = new HashMap<>();
    private JSONObject config = null;
    private JSONArray appBlacklist = null;
    private JSONArray appWhitelist = null;
    private JSONArray appInstaller = null;
    private JSONArray eventConfigs = null;
    /**
     * Zero means no config version has been seen yet.
     */
    private long lastVersion = 0L;
    /**
     * Set after the first start_info pass; cleared on a version change so the pass can run again.
     */
    private boolean startInfoHandled = false;
    /**
     * Set after the IP blacklist pass; cleared on a version change.
     */
    private boolean ipChecked = false;
    /**
     * Risk ids hit since the last version change; processRisk reports a config only when all its
     * ids are here.
     */
    private List<String> hitRisks = new ArrayList<>();
    /**
     * The apps behind each risk id, used to build the common-app detail for configs with several
     * conditions.
     */
    private Map<String, List<AppEntry>> matchedAppsByRisk = new ConcurrentHashMap<>();
    /**
     * Config keys already reported since the last version change.
     */
    private List<String> reportedConfigKeys = new ArrayList<>();

    /**
     * Values of a blacklist item's type field: IP items are checked by buildBlackIpResponse, WiFi
     * and device items by matchBlacklist.
     */
    private static final int TYPE_IP = 0;
    private static final int TYPE_WIFI = 1;
    private static final int TYPE_DEVICE = 2;

    /**
     * Joins app names in risk details; renderTemplate and the alert texts split on it.
     */
    private static final String SEPARATOR = ":::";
}
