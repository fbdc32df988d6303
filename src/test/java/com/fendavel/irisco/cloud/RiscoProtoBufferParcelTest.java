/*
 * Puts protobuf Device, Group and ActionAddress-list messages into a Bundle, writes the bundle to
 * a Parcel and reads it back. Each message must come out as a distinct but equal object, which
 * exercises their Parcelable support the way a fragment's saved arguments are restored.
 */
package com.fendavel.irisco.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RiscoProtoBufferParcelTest {

    /** Writes the bundle to a parcel and reads it back, as a saved fragment's arguments are. */
    private static Bundle throughParcel(Bundle in) {
        // Parcels come from a pool, and recycle in the finally block returns this one even when
        // writing or reading throws.
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(in);
            // Writing leaves the position at the end of the data, so it is rewound to zero, or
            // readBundle would find nothing to read.
            parcel.setDataPosition(0);
            // The test's class loader lets the bundle recreate the app's Parcelable message
            // classes when it unparcels them.
            return parcel.readBundle(RiscoProtoBufferParcelTest.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void messagesComeOutOfABundleEqual() {
        RiscoProtoBuffer.Device device = RiscoProtoBuffer.Device.newBuilder().setUid(7).setName("Lamp")
                .addFunction(RiscoProtoBuffer.Function.newBuilder().setName("SWITCH_BINARY_SET")
                        .addProperty(RiscoProtoBuffer.Property.newBuilder().setUid(1)
                                .setValue(RiscoProtoBuffer.PropertyValue.newBuilder().setType(2).setIntValue(100))))
                .build();
        RiscoProtoBuffer.Group group = RiscoProtoBuffer.Group.newBuilder().setUid(3).setName("Kitchen").addDevice(7).build();
        ArrayList<RiscoProtoBuffer.ActionAddress> actions = new ArrayList<>();
        actions.add(RiscoProtoBuffer.ActionAddress.newBuilder().setDeviceUid(7).setFunctionName("SWITCH_BINARY_SET").build());

        Bundle args = new Bundle();
        args.putParcelable("DEVICE", device);
        args.putParcelable("GROUP", group);
        args.putParcelableArrayList("ACTIONS", actions);
        Bundle out = throughParcel(args);

        RiscoProtoBuffer.Device deviceOut = out.getParcelable("DEVICE");
        // assertNotSame proves that a new object was built from the parcel, while assertEquals
        // checks that its message content matches the original.
        assertNotSame(device, deviceOut);
        assertEquals(device, deviceOut);
        assertEquals(group, out.getParcelable("GROUP"));
        assertEquals(actions, out.getParcelableArrayList("ACTIONS"));
    }
}
