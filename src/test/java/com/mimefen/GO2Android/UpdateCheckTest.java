package com.mimefen.GO2Android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The update check against stubs/PortalStandIn.java, which the hosts file in src/test/resources points the portal at. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private TaskManagerActivity.JavaScriptInterface jsi;

    @Before
    public void launch() {
        jsi = Robolectric.buildActivity(TaskManagerActivity.class).setup().get().jsi;
    }

    @Test
    public void portalAnswersWhetherTheEntityHasUpdates() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process portal = new ProcessBuilder(java, "stubs/PortalStandIn.java", "4711").inheritIO().start();
        try {
            for (int tries = 0; ; tries++) {
                try (Socket listening = new Socket("127.0.0.1", 80)) {
                    break;
                } catch (java.io.IOException notYet) {
                    if (tries == 300 || !portal.isAlive()) throw notYet;
                    Thread.sleep(100);
                }
            }
            assertTrue(jsi.updatesAvailable("4711", "g1", "u1"));
            assertFalse(jsi.updatesAvailable("4712", "g1", "u1"));
        } finally {
            portal.destroy();
            // Waiting for the process to exit means port 80 is released before this test returns.
            portal.waitFor();
        }
    }

    @Test
    public void unreachablePortalGivesFalse() {
        assertFalse(jsi.updatesAvailable("4711", "g1", "u1"));
    }
}
