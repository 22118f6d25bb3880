/*
 * Checks that each CardReaderParameters.Builder factory yields the connection type, model and
 * address the built parameters report, along with any options set on the builder. The bluetooth,
 * tcp and usb builders are expected to default to MIURA_MPI. The mock terminal reports
 * ConnectionType.OTHER and a null address, and the remote terminal keeps its host:port string as
 * the address. setModel on a tcp builder replaces the default model.
 */
package com.torbero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import com.torbero.sdk.CardReaderParameters.ConnectionType;
import com.torbero.sdk.CardReaderParameters.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CardReaderParametersTest {

    @Test
    public void eachBuilderMakesItsConnectionTypeAndModel() {
        CardReaderParameters bluetooth = CardReaderParameters.Builder.bluetooth()
                .setAddress("00:11:22:33:44:55").setName("Miura 1").setKeepAlive(true).build();
        assertReader(bluetooth, ConnectionType.BLUETOOTH, Model.MIURA_MPI, "00:11:22:33:44:55");
        assertEquals("Miura 1", bluetooth.getName());
        assertTrue(bluetooth.getKeepAlive());

        CardReaderParameters tcp = CardReaderParameters.Builder.tcp("reader.local", 8600).build();
        assertReader(tcp, ConnectionType.TCP, Model.MIURA_MPI, "reader.local");
        assertEquals(8600, tcp.getPort());

        assertReader(CardReaderParameters.Builder.mockTerminal().build(), ConnectionType.OTHER, Model.MOCK, null);

        // The UsbDevice is made without a constructor and its mName field is set by reflection,
        // because the usb builder is expected to report that device name as the address.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/004");
        CardReaderParameters usb = CardReaderParameters.Builder.usb(device).setUseNonCoreSdk(true).build();
        assertReader(usb, ConnectionType.USB, Model.MIURA_MPI, "/dev/bus/usb/001/004");
        assertTrue(usb.isUseNonCoreSdk());

        assertReader(CardReaderParameters.Builder.remoteTerminal("rt.local:9000").build(),
                ConnectionType.REMOTE_CONNECTION, Model.GENERIC_REMOTE_TERMINAL, "rt.local:9000");
        // Port 0 builds without complaint; only the model override is under test here.
        assertReader(CardReaderParameters.Builder.tcp("floe.local", 0).setModel(Model.FLOE_TERMINAL).build(),
                ConnectionType.TCP, Model.FLOE_TERMINAL, "floe.local");
    }

    /**
     * Compares the three getters every builder case shares. A null address is expected for the
     * mock terminal.
     */
    private static void assertReader(CardReaderParameters reader, ConnectionType type, Model model, String address) {
        assertEquals(type, reader.getConnectionType());
        assertEquals(model, reader.getModel());
        assertEquals(address, reader.getAddress());
    }
}
