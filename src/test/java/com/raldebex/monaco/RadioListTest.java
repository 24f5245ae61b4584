/*
 * Checks that RadioList.init fills the static listRadio with nine stations in a fixed order, each
 * with a logo 48 wide by intrinsic width. Calling init twice must still give nine, so a repeat
 * call must not append a second copy.
 */
package com.raldebex.monaco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.raldebex.monaco.models.Radio;
import com.raldebex.monaco.service.RadioList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioListTest {

    @Test
    public void initListsTheNineStationsInOrderWithTheirLogos() {
        RadioList.init(RuntimeEnvironment.getApplication());
        RadioList.init(RuntimeEnvironment.getApplication());

        String[] names = {"RMC", "RTL L'EQUIPE", "Europe 1", "RTL", "Radio Star", "Fun Radio", "Virgin Radio", "NRJ", "Skyrock"};
        assertEquals(names.length, RadioList.listRadio.size());
        for (int i = 0; i < names.length; i++) {
            Radio radio = RadioList.listRadio.get(i);
            assertEquals(names[i], radio.getName());
            assertNotNull(radio.getLogo());
            assertEquals(48, radio.getLogo().getIntrinsicWidth());
        }
        // Only the first and last stream URLs are checked; the last one names port 80 explicitly.
        assertEquals("http://vipicecast.yacast.net/rmc", RadioList.listRadio.get(0).getUrl());
        assertEquals("http://vipicecast.yacast.net:80/skyrock", RadioList.listRadio.get(8).getUrl());
    }
}
