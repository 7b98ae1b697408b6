/*
 * Runs the MiscAne extension's device_info functions through AirHost.run with a zero wait, and
 * asserts on the printed "name -> value" lines. Phone tests set the shadow SIM number and
 * subscriber id; build tests set shadow Build fields before the run.
 */
package com.meldelix.miscaneextension;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.meldelix.AirHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/** MiscAne's functions, called as the example host calls them. */
@RunWith(RobolectricTestRunner.class)
public class MiscAneTest {
    /**
     * A null number leaves both sim.* properties unset, so the shadow SIM values are null. Wait 0
     * makes each settle a single pass.
     */
    private static List<String> run(String number, String subscriber, String... calls) throws Exception {
        Properties props = new Properties();
        props.setProperty("wait", "0");
        if (number != null) {
            props.setProperty("sim.number", number);
            props.setProperty("sim.subscriber", subscriber);
        }
        return AirHost.run(MiscAneExtension.class.getName(), Arrays.asList(calls), props);
    }

    private static String phone(String number, String subscriber) throws Exception {
        // Only the first printed line, the function's return value, is kept.
        return run(number, subscriber, "{\"fn\": \"device_info_getPhoneNumber\"}").get(0);
    }

    private static String build(String arg) throws Exception {
        return run(null, null, "{\"fn\": \"device_info_getBuildInfo\", \"args\": [" + arg + "]}").get(0);
    }

    @Test
    public void getPhoneNumberGivesTheNumberAndProvider() throws Exception {
        // The result joins the number and the provider name with "&&".
        assertEquals("device_info_getPhoneNumber -> 13800138000&&China Mobile", phone("13800138000", "460001234567890"));
    }

    @Test
    public void providerComesFromTheSubscriberPrefix() throws Exception {
        // The provider follows from the start of the subscriber id alone, whatever the number.
        // Known prefixes give a name; an unlisted one, as in the last case, leaves the part after
        // "&&" empty.
        assertEquals("device_info_getPhoneNumber -> 1&&China Mobile", phone("1", "460021234567890"));
        assertEquals("device_info_getPhoneNumber -> 2&&China Unicom", phone("2", "460011234567890"));
        assertEquals("device_info_getPhoneNumber -> 3&&China Telecom", phone("3", "460031234567890"));
        assertEquals("device_info_getPhoneNumber -> 4&&", phone("4", "310261234567890"));
    }

    @Test
    public void noSimGivesNullAndNoProvider() throws Exception {
        // With no SIM, the number prints as null and the provider is empty.
        assertEquals("device_info_getPhoneNumber -> null&&", phone(null, null));
    }

    @Test
    public void getBuildInfoGivesEachKeysValue() throws Exception {
        // These shadow values are what the extension reads from Build during the same test.
        ShadowBuild.setModel("Pixel 9");
        ShadowBuild.setManufacturer("Acme");
        // A lower-case "manufacturer" still returns the manufacturer, and VERSION_SDK returns
        // Build.VERSION.SDK.
        assertEquals(Arrays.asList("device_info_getBuildInfo -> Pixel 9",
                "device_info_getBuildInfo -> Acme",
                "device_info_getBuildInfo -> " + Build.VERSION.SDK),
                run(null, null, "{\"fn\": \"device_info_getBuildInfo\", \"args\": [\"MODEL\"]}",
                        "{\"fn\": \"device_info_getBuildInfo\", \"args\": [\"manufacturer\"]}",
                        "{\"fn\": \"device_info_getBuildInfo\", \"args\": [\"VERSION_SDK\"]}"));
    }

    @Test
    public void hardwardGivesTheHardwareAndUnknownKeysNothing() throws Exception {
        ShadowBuild.setHardware("tensor");
        // The key HARDWARD returns the hardware value, while HARDWARE is not recognised and gives
        // an empty string.
        assertEquals("device_info_getBuildInfo -> tensor", build("\"HARDWARD\""));
        assertEquals("device_info_getBuildInfo -> ", build("\"HARDWARE\""));
    }

    @Test
    public void badArgumentsGiveNullOrThrow() throws Exception {
        // A number argument arrives as a double, and the function returns null for it.
        assertEquals("device_info_getBuildInfo -> null", build("7"));
        // An empty args array reaches the function as zero arguments. AirHost catches what it
        // throws and prints its class and message.
        assertEquals("device_info_getBuildInfo threw java.lang.ArrayIndexOutOfBoundsException: "
                + "Index 0 out of bounds for length 0", build(""));
    }
}
