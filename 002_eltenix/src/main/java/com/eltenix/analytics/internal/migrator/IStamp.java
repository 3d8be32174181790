/*
 * Contract for the collector that `IOUtils` fills during its reflective walk. Each "take" method
 * offers a candidate value, and the matching null/empty query lets the caller stop offering once a
 * slot is filled. `getAllData` then assembles everything collected into one JSON object.
 */
package com.eltenix.analytics.internal.migrator;

import java.util.ArrayList;

import org.json.JSONObject;

interface IStamp {
    void takeActiveUser(Object dataSession);

    boolean activeUserIsNull();

    String getActiveUser();

    Boolean UserIdIsNull();

    void takeUserId(String dataStorageText, Object userId);

    void takePeopleCard(Object peopleCard);

    Boolean UserCardIsEmpty();

    void takeLevel(String dataStorageText);

    Boolean tutorialJsonIsEmpty();

    void takeTutorialData(ArrayList<?> tutorialData);

    void takeTrackingStatus(Integer trackingAvailable);

    Boolean trackingStatusIsNull();

    Boolean ordersJsonIsEmpty();

    void takeOrderData(ArrayList<?> orderData);

    JSONObject getAllData();
}
