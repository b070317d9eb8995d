package app.ads.splash.core.config;

import android.content.Context;
import android.text.TextUtils;

import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.PrefUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The splash-ad config the splash server answers (SplashAdManager caches its body):
 * {"entries":[{"name":"splash","type":"splash","weight":100,"key":"rate_a"}],
 *  "agents":[{"agent":"vivo","appid":"..","appkey":"..","items":[{"key":"k1","code":"..","type":"splash",
 *  "sid":"..","adsource_type":"splash","ecpm":10}]}],
 *  "rates":{"rate_a":{"weights":[60,40],"keys":["k1","k2"]}}}
 */
public class SplashConfig {
    private Entries entries = new Entries();
    private ArrayList<AgentConfig> agents = new ArrayList<>();
    private RateMap rates = new RateMap();

    /**
     * The cached server answer, or null when there is none or it does not parse.
     */
    public static SplashConfig load(Context context) {
        // Reads the body cached under store "vigame_adCfg2", key "config"; an absent value comes
        // back as "" and so gives null.
        return parse(PrefUtil.getString("vigame_adCfg2", "config", ""));
    }

    public static SplashConfig parse(String text) {
        // Null or empty text gives null, not an empty config, so callers can tell "no config" from
        // "config with nothing in it".
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            SplashConfig config = new SplashConfig();
            JSONArray entries = json.optJSONArray("entries");
            // optJSONArray gives null for a missing or non-array member, and the loop guard then
            // skips the section, leaving that part empty.
            for (int i = 0; entries != null && i < entries.length(); i++) {
                // getJSONObject throws on a non-object element, which makes the whole parse return
                // null instead of skipping that element.
                JSONObject e = entries.getJSONObject(i);
                // Entries are keyed by name, so a later entry with the same name replaces an
                // earlier one; missing fields become "" or 0.
                config.entries.map.put(e.optString("name"), new EntryMap(e.optString("type"), e.optInt("weight"), e.optString("key")));
            }
            JSONArray agents = json.optJSONArray("agents");
            for (int i = 0; agents != null && i < agents.length(); i++) {
                JSONObject a = agents.getJSONObject(i);
                AgentConfig agent = new AgentConfig(a.optString("agent"), a.optString("appid"), a.optString("appkey"));
                JSONArray items = a.optJSONArray("items");
                for (int j = 0; items != null && j < items.length(); j++) {
                    JSONObject it = items.getJSONObject(j);
                    // Items are keyed by "key", so the last of a duplicate key wins; each item
                    // keeps its agent's name.
                    agent.items.put(it.optString("key"), new SplashItem(agent.name, it.optString("code"), it.optString("type"),
                            it.optString("sid"), it.optString("adsource_type"), it.optInt("ecpm")));
                }
                // Agents stay a list in server order, so two agents with one name are both kept,
                // and findItem scans them in this order.
                config.agents.add(agent);
            }
            JSONObject rates = json.optJSONObject("rates");
            if (rates != null) {
                JSONArray names = rates.names();
                for (int i = 0; names != null && i < names.length(); i++) {
                    // A rate group that is not an object throws and fails the whole parse.
                    JSONObject r = rates.getJSONObject(names.getString(i));
                    RateGroup group = new RateGroup();
                    JSONArray weights = r.optJSONArray("weights");
                    // Weights pair with keys by index, e.g. rate_a gives k1 weight 60 and k2
                    // weight 40; the two lists are filled separately and their lengths are not
                    // compared.
                    for (int j = 0; weights != null && j < weights.length(); j++) {
                        group.weights.add(weights.getInt(j));
                    }
                    JSONArray keys = r.optJSONArray("keys");
                    for (int j = 0; keys != null && j < keys.length(); j++) {
                        group.agentKeys.add(keys.getString(j));
                    }
                    config.rates.groups.put(names.getString(i), group);
                }
            }
            return config;
        } catch (JSONException e) {
            LogUtil.e("SplashConfig", "parse error: " + e.getMessage());
            return null;
        }
    }

    public Entries getEntryMap() {
        return entries;
    }

    public ArrayList<AgentConfig> getAgentList() {
        return agents;
    }

    public RateMap getRateMap() {
        return rates;
    }

    /**
     * Drops the data; a released config finds nothing, while the entry, agents and rates already
     * handed out stay whole for their holders.
     */
    public void release() {
        // Fresh containers are swapped in rather than cleared, which is what keeps the objects
        // already handed out whole.
        entries = new Entries();
        agents = new ArrayList<>();
        rates = new RateMap();
    }

    /**
     * The item of the agent (case ignored) whose code is code, or null.
     */
    public SplashItem findItem(String agent, String code) {
        for (AgentConfig a : agents) {
            // The agent name is matched ignoring case, the code exactly; a null agent or code
            // matches nothing, since parsed names and codes are never null.
            if (a.name.equalsIgnoreCase(agent)) {
                // HashMap order is unspecified, so if two items of one agent share a code, which
                // one is returned is not fixed.
                for (SplashItem item : a.items.values()) {
                    if (TextUtils.equals(item.code, code)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    public static class Entries {
        private final HashMap<String, EntryMap> map = new HashMap<>();

        public int size() {
            return map.size();
        }

        /**
         * Null for an unknown name.
         */
        public EntryMap lookup(String name) {
            return map.get(name);
        }
    }

    /**
     * One entry: its type, the percent of starts it shows on, and the rate group it draws from.
     */
    public static class EntryMap {
        private final String type;
        private final int weight;
        private final String key;

        EntryMap(String type, int weight, String key) {
            this.type = type;
            this.weight = weight;
            this.key = key;
        }

        public String getType() {
            return type;
        }

        public int getWeight() {
            return weight;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * One agent's ids and its items keyed by the rate-group key.
     */
    public static class AgentConfig {
        private final String name;
        private final String appId;
        private final String appKey;
        private final HashMap<String, SplashItem> items = new HashMap<>();

        AgentConfig(String name, String appId, String appKey) {
            this.name = name;
            this.appId = appId;
            this.appKey = appKey;
        }

        /**
         * Null when the agent has no item under that key.
         */
        public SplashItem findItem(String key) {
            return items.get(key);
        }

        public String getAdAgentName() {
            return name;
        }

        public String getAppId() {
            return appId;
        }

        public String getAppKey() {
            return appKey;
        }
    }

    public static class SplashItem {
        private final String agent;
        private final String code;
        private final String type;
        private final String sid;
        private final String adSourceType;
        private final int ecpm;

        SplashItem(String agent, String code, String type, String sid, String adSourceType, int ecpm) {
            this.agent = agent;
            this.code = code;
            this.type = type;
            this.sid = sid;
            this.adSourceType = adSourceType;
            this.ecpm = ecpm;
        }

        public String getAgent() {
            return agent;
        }

        public String getCode() {
            return code;
        }

        public String getType() {
            return type;
        }

        public String getSid() {
            return sid;
        }

        public String getAdSourceType() {
            return adSourceType;
        }

        public int getEcpm() {
            return ecpm;
        }
    }

    /**
     * Rate groups keyed by the name an entry's key refers to.
     */
    public static class RateMap {
        private final HashMap<String, RateGroup> groups = new HashMap<>();

        public RateGroup get(String key) {
            return groups.get(key);
        }
    }

    public static class RateGroup {
        private final List<Integer> weights = new ArrayList<>();
        private final List<String> agentKeys = new ArrayList<>();

        /**
         * These are the live lists, not copies; a caller's change shows to every later reader.
         */
        public List<Integer> getWeights() {
            return weights;
        }

        public List<String> getAgentKeys() {
            return agentKeys;
        }
    }
}
