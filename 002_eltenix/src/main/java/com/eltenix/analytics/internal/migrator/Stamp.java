/*
 * Collects the migrated user's id, level, tracking flag, tutorial steps, order ids and profile
 * card, validating each value as it arrives. Lists are accepted only when every element has the
 * expected type, and card entries are limited to the keys in `UserCardKeys`. `getAllData` turns
 * the collected state into one JSONObject. The results use the keys userId, level,
 * trackingAvailable, tutorCompletedSteps, userCard and transactionIds.
 */
package com.eltenix.analytics.internal.migrator;

import com.eltenix.analytics.internal.logger.Logger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stamp implements IStamp {

    /**
     * Whitelist of card keys; containsKey compares them case-sensitively against the constant
     * names.
     */
    public enum UserCardKeys{
        name,
        age,
        email,
        gender,
        cheater,
        phone,
        photo
    }

    private String activeUser = null;
    private String userId = null;
    private Integer userLevel = null;
    private Integer trackingAvailable = null;

    private JSONArray tutorialJson = new JSONArray();
    private JSONArray ordersJson = new JSONArray();
    private final JSONObject userCard = new JSONObject();

    private boolean containsKey(String key) {
        for (UserCardKeys field: UserCardKeys.values()) {
            if (field.name().equals(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void takeActiveUser(Object data) {
        // Takes the text before the first "\n\t" and then its second ":"-separated segment,
        // dropping one leading space: "activeUser: alice\n\t..." gives "alice", while "a:b:c"
        // gives "b".
        String[] activeUserString = data.toString().split("\n\t");
        if (activeUserString.length > 0) {
            String[] parts = activeUserString[0].split(":");
            if (parts.length > 1) {
                String activeUserTemp = parts[1];
                String firstString = activeUserTemp.substring(0, 1);
                if (firstString.equals(" ")) {
                    activeUser = activeUserTemp.substring(1);
                } else {
                    activeUser = activeUserTemp;
                }
            }
        }
    }

    @Override
    public boolean activeUserIsNull() {
        return activeUser == null;
    }

    @Override
    public String getActiveUser() {
        return activeUser;
    }

    @Override
    public Boolean UserIdIsNull() {
        return userId == null;
    }

    @Override
    public void takeUserId(String dataStorageText, Object userId) {
        // Only a non-blank String is accepted, and only if it occurs inside the DataStorage text;
        // other types are ignored.
        if (userId == null) return;
        if (userId instanceof String) {
            if (userId.toString().trim().equals("")) return;
            if (dataStorageText.contains(userId.toString())) this.userId = userId.toString();
        }
    }

    @Override
    public void takePeopleCard(Object peopleCardGson) {
        try {
            // A key that is not a String fails when it is read from the enumeration; that
            // exception is logged, and the entries copied before it remain.
            ConcurrentHashMap<String, ?> peopleCard = (ConcurrentHashMap<String, ?>) peopleCardGson;
            for (Enumeration<String> e = peopleCard.keys(); e.hasMoreElements(); ) {
                String key = e.nextElement();
                if (containsKey(key)) {
                    Object o = peopleCard.get(key);
                    // Because accumulate turns a repeated key into an array, two maps that both
                    // hold name "a" and "b" give the card name ["a","b"].
                    userCard.accumulate(key, o);
                }
            }
        } catch (Exception e) {
            Logger.INSTANCE.error("[Migration] ", e);
        }
    }

    @Override
    public Boolean UserCardIsEmpty() {
        return userCard.length() == 0;
    }

    @Override
    public void takeLevel(String dataStorageText) {
        try {
            // Splits on single spaces: "Level 7 ..." gives 7, since the first token must contain
            // "level" in any case; a non-numeric second token is logged and leaves the level
            // unchanged.
            String[] activeUserString = dataStorageText.split(" ");
            if (activeUserString.length >= 2
                    && activeUserString[0].toLowerCase().contains("level")) {
                userLevel = Integer.parseInt(activeUserString[1].trim());
            }
        } catch (Exception e) {
            Logger.INSTANCE.error("[Migration] ", e);
        }
    }

    @Override
    public Boolean tutorialJsonIsEmpty() {
        return tutorialJson.length() == 0;
    }

    @Override
    public void takeTutorialData(ArrayList<?> tutorialData) {
        // All or nothing: [1, 2, "x"] discards the steps already added and leaves the array empty.
        for (int i = 0; i < tutorialData.size(); i++) {
            Object o = tutorialData.get(i);
            if (o instanceof Integer) tutorialJson.put(((Integer) o).intValue());
            else {
                tutorialJson = new JSONArray();
                break;
            }
        }
    }

    @Override
    public void takeTrackingStatus(Integer trackingAvailable) {
        if (trackingAvailable == 0) {
            this.trackingAvailable = 0;
        } else if(trackingAvailable == 1){
            this.trackingAvailable = 1;
        }else {
            Logger.INSTANCE.error("[Migration] trackingStatus not found!", null);
        }
    }

    @Override
    public Boolean trackingStatusIsNull() {
        return trackingAvailable == null;
    }

    @Override
    public Boolean ordersJsonIsEmpty() {
        return ordersJson.length() == 0;
    }

    /**
     * As with tutorial data, any non-String element resets the orders to an empty array.
     */
    @Override
    public void takeOrderData(ArrayList<?> orderData) {
        for (int i = 0; i < orderData.size(); i++) {
            Object o = orderData.get(i);
            if (o instanceof String) ordersJson.put(o);
            else {
                ordersJson = new JSONArray();
                break;
            }
        }
    }

    @NotNull
    @Override
    public JSONObject getAllData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("userId", userId);
            jsonObject.accumulate("level", this.userLevel);

            // The stored flag is inverted on output: 0 becomes trackingAvailable true and 1
            // becomes false, and a null status omits the key.
            if (trackingAvailable != null && trackingAvailable == 0) {
                jsonObject.accumulate("trackingAvailable", true);
            } else if(trackingAvailable != null && trackingAvailable == 1){
                jsonObject.accumulate("trackingAvailable", false);
            }

            // These three entries are added even when empty.
            jsonObject.accumulate("tutorCompletedSteps", tutorialJson);
            jsonObject.accumulate("userCard", userCard);
            jsonObject.accumulate("transactionIds", ordersJson);
        } catch (JSONException e) {
            Logger.INSTANCE.error("", e);
            return new JSONObject();
        }
        return jsonObject;
    }
}
