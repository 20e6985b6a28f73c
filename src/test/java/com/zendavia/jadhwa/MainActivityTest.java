/*
 * Checks that both plugins were registered and are callable by name. No recognition service was
 * added here, so available resolves false, and stop on an idle QuranAsr resolves with empty data.
 */
package com.zendavia.jadhwa;

import static org.junit.Assert.assertEquals;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersBothPluginsAndCallsReachThem() {
        WebSide web = new WebSide(false);
        web.call("Speech", "available", new JSObject());
        web.call("QuranAsr", "stop", new JSObject());
        assertEquals(List.of("Speech.available resolve {\"available\":false}", "QuranAsr.stop resolve {}"), web.log);
    }
}
