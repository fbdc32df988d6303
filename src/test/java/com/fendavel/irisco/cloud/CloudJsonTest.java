/*
 * Feeds fixed JSON to SiteGetAll and ControlPanelGetState and checks the parsed models. It also
 * checks that zones and partitions are written back under the keys they were read from. Before
 * each test, reflection attaches a hand-built RiscoApplication to the Robolectric application and
 * stores it in that class's static instance field. After each test the field is cleared, so every
 * test depends on that set-up and tear-down order.
 */
package com.fendavel.irisco.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.model.ArmFailSource;
import com.fendavel.irisco.cloud.model.ControlPanelStatus;
import com.fendavel.irisco.cloud.model.Partition;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.cloud.model.Zone;
import com.fendavel.irisco.cloud.response.ControlPanelGetState;
import com.fendavel.irisco.cloud.response.SiteGetAll;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Because the config names a plain Application, the app's class is never created by the runner and
 * is built in setUp instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudJsonTest {

    /**
     * SiteGetAll asks RiscoPay whether the app bills, which reads the package name of
     * RiscoApplication.getCurrentInstance(); the test application is a plain Application.
     */
    @Before
    public void setCurrentApplication() throws Exception {
        // The new object has no base context. attachBaseContext is protected on ContextWrapper, so
        // reflection calls it to give the object the test application as its base, and context
        // calls such as the package name then answer through it.
        RiscoApplication app = new RiscoApplication();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, RuntimeEnvironment.getApplication());
        setInstance(app);
    }

    @After
    public void clearCurrentApplication() throws Exception {
        // Clearing the static field keeps the hand-built object from leaking into later tests in
        // the same JVM.
        setInstance(null);
    }

    private static void setInstance(RiscoApplication app) throws Exception {
        // This depends on a static field named instance. If it is renamed, getDeclaredField throws
        // NoSuchFieldException and every test fails in set-up.
        Field instance = RiscoApplication.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, app);
    }

    @Test
    public void parsesTheSiteList() throws Exception {
        // Home carries billing and flag fields, while Shop has only an id and a name, so it
        // exercises the defaults.
        SiteGetAll siteGetAll = new SiteGetAll(new JSONObject("{\"status\":200,\"result\":0,"
                + "\"currentLoginAttempt\":1,\"maxLoginAttempts\":5,\"response\":{\"sites\":["
                + "{\"id\":7,\"name\":\"Home\",\"requirePin\":true,\"siteDetailsMissing\":false,"
                + "\"userGrandMaster\":true,\"siteBillingDetails\":{\"classVersion\":1,"
                + "\"basicAccess\":{\"siteSubscriptionState\":1,\"productId\":\"basic\"}}},"
                + "{\"id\":9,\"name\":\"Shop\"}],\"endUserBillingContext\":{\"state\":0}}}"));

        assertEquals(200, siteGetAll.getResponseState().getStatus());
        assertEquals(5, siteGetAll.getMaxLoginAttempts());
        assertNotNull(siteGetAll.getEndUserBillingContext());
        assertEquals(2, siteGetAll.getSites().size());
        Site home = siteGetAll.getSites().get(0);
        assertEquals(7, home.getId());
        assertEquals("Home", home.getName());
        assertTrue(home.isRequirePin());
        assertTrue(home.isUserGrandMaster());
        // The subscription state and product id sit two objects deep, under siteBillingDetails and
        // then basicAccess.
        assertEquals(1, home.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState());
        assertEquals("basic", home.getSiteBillingDetails().getBasicAccess().getProductId());
        Site shop = siteGetAll.getSites().get(1);
        assertEquals(9, shop.getId());
        // A missing requirePin reads as false.
        assertFalse(shop.isRequirePin());
    }

    @Test
    public void parsesThePanelStateWithPartitionsAndZones() throws Exception {
        ControlPanelGetState getState = new ControlPanelGetState();
        // isOnline sits under response.state, while haEnabled, partitions and zones sit one level
        // deeper under status; haEnabled is still read from the top-level object.
        getState.fromJson(new JSONObject("{\"status\":200,\"result\":0,\"response\":{\"id\":7,"
                + "\"cpid\":\"cp-7\",\"isAcomEnabled\":false,\"state\":{\"isOnline\":true,"
                + "\"status\":{\"systemStatus\":1,\"haEnabled\":true,\"partitions\":["
                + "{\"id\":1,\"armedState\":3,\"alarmState\":0,\"readyState\":1,\"exitDelayTO\":0,"
                + "\"groups\":[{\"id\":1,\"state\":2}],\"lastArmFailReasons\":[{\"source\":\"Sensor\","
                + "\"id\":2,\"reasonCodes\":[\"ZoneOpen\"]}]},{\"id\":2,\"armedState\":1}],"
                + "\"zones\":[{\"zoneID\":1,\"zoneName\":\"Front door\",\"zoneType\":1,\"status\":0,"
                + "\"partAssocCSV\":\"1\"},{\"zoneID\":2,\"zoneName\":\"Hall\",\"zoneType\":1,"
                + "\"status\":2,\"partAssocCSV\":\"1,2\",\"pirCam\":{\"camId\":5}}]}}}}"));

        assertEquals("cp-7", getState.getCpid());
        assertTrue(getState.getState().isOnline());
        assertTrue(getState.isHaEnabled());
        ControlPanelStatus status = getState.getState().getStatus();
        assertEquals(1, status.getSystemStatus());

        assertEquals(2, status.getPartitions().size());
        Partition first = status.getPartitions().get(0);
        assertEquals(3, first.getArmedState());
        // The group state comes from the nested groups array of the first partition.
        assertEquals(2, first.getGroups().get(0).getState());
        // The source string Sensor maps to an enum constant, and each reason code maps to an enum
        // whose name gives the JSON string back.
        assertEquals(ArmFailSource.Sensor, first.getLastArmFailReasons().get(0).getSource());
        assertEquals("ZoneOpen", first.getLastArmFailReasons().get(0).getReasonCodes().get(0).name());
        // The second partition has only an id and armedState, and it still parses.
        assertEquals(1, status.getPartitions().get(1).getArmedState());

        assertEquals(2, status.getZones().size());
        Zone hall = status.getZones().get(1);
        assertEquals("Hall", hall.getZoneName());
        assertEquals(2, hall.getStatus());
        assertEquals("1,2", hall.getPartAssocCSV());
        // Only the Hall zone has pirCam; its camId of 5 survives toJson, while Front door has none
        // and reads as null.
        assertEquals(5, hall.getPirCam().toJson().getInt("camId"));
        assertEquals(null, status.getZones().get(0).getPirCam());

        // A request body carries the zone back under the names it was read from.
        JSONObject sent = Zone.toJsonArray(status.getZones()).getJSONObject(1);
        // Index 1 is Hall, whose zoneID 2 and status 2 come back unchanged.
        assertEquals(2, sent.getInt("zoneID"));
        assertEquals(2, sent.getInt("status"));
        // The first partition's armedState of 3 comes back under the same key it was read from.
        assertEquals(3, Partition.toJsonPartitions(status.getPartitions()).getJSONObject(0).getInt("armedState"));
    }
}
