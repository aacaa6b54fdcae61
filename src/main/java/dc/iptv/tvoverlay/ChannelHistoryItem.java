/*
 * Holds one history entry's name, link and channel number, and converts it to and from a JSON
 * object with the keys "name", "url" and "number".
 */
package dc.iptv.tvoverlay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One channel of the watch history, as the overlay shows it and the preferences keep it.
 */
public class ChannelHistoryItem {
    private String name = "";
    private String url = "";
    private int number = 0;

    public ChannelHistoryItem() {
    }

    /**
     * Throws JSONException if any key is absent or cannot be read as its type, so a partly filled
     * entry is never returned.
     */
    public ChannelHistoryItem(JSONObject json) throws JSONException {
        name = json.getString("name");
        url = json.getString("url");
        number = json.getInt("number");
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("name", name).put("url", url).put("number", number);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
