/*
 * Checks that ServiceManager.betXmlService delivers the bet reply to the betXml method of whatever
 * context it is given. The reply must come with a 200 status and the links in reply order.
 */
package com.raldebex.monaco;

import static org.junit.Assert.assertEquals;

import android.content.ContextWrapper;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;
import com.raldebex.monaco.service.ServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: the bet links reach betXml on the context that asked. */
@RunWith(RobolectricTestRunner.class)
public class BetLinksTest {

    /** A context with the callback that ServiceManager names. */
    public static class Receiver extends ContextWrapper {
        final List<String> links = new ArrayList<>();
        /**
         * Stays 0 until the callback runs; the test waits on this field.
         */
        int code;

        public Receiver() {
            super(RuntimeEnvironment.getApplication());
        }

        /**
         * Has the same signature as MainActivity.betXml, so the call reaches this receiver
         * instead.
         */
        public void betXml(String url, XmlDom xml, AjaxStatus status) {
            code = status.getCode();
            for (XmlDom link : xml.tags("link")) {
                links.add(link.text());
            }
        }
    }

    @Test
    public void theLinksArriveAtBetXml() throws Exception {
        Stubs.start();
        Receiver receiver = new Receiver();
        ServiceManager.betXmlService(receiver);
        Stubs.waitFor(() -> receiver.code != 0, 10000);

        assertEquals(200, receiver.code);
        // List equality also checks order, so the two links must arrive in the order the reply
        // lists them.
        assertEquals(Arrays.asList("http://bet-links.example/paris/asm-psg", "http://bet-links.example/paris/asm-lyon"), receiver.links);
    }
}
