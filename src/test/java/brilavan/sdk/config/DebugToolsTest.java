package brilavan.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import app.sdk.core.CoreManager;

import com.brilavan.core.common.log.Logger;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.game.yx.YXHelper;
import com.libLocalScreen.LocalScreen;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugToolsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CoreManager.getInstance2().applicationAttachBaseContext(app, app);
    }

    @Test
    public void localClientConfigIsReadAndTurnsLogsOn() throws Exception {
        // The file is written before the singleton is reset, so the fresh instance reads it.
        try (FileWriter w = new FileWriter(new File(Utils.get_ext_path(), "clientupdate_server.cfg"))) {
            w.write("DBflag=1\ntestCity=Shenzhen\ntestProvince=Guangdong\n");
        }
        // Clearing the cached instance makes getInstance() read the file just written instead of
        // state from an earlier test.
        Field instance = ClientConfigLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Logging starts off. Reading DBflag=1 is what must switch it back on, or AdLogReporter's
        // line would not appear.
        Logger.getInstance().setEnabled(false);
        ClientConfigLoader loader = ClientConfigLoader.getInstance();
        assertEquals(1, loader.getDbFlag());
        assertEquals("Shenzhen", loader.getTestCity());
        assertEquals("Guangdong", loader.getTestProvince());

        HashMap<String, String> ad = new HashMap<>();
        ad.put("type", "banner");
        ad.put("agent", "vivo");
        AdLogReporter.logAdInfo(ad);
        boolean found = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DNSDK-AdLogReporter")) {
            // The agent value is expected under the label "plamform", spelled exactly as logged.
            found |= item.msg.startsWith("type = banner") && item.msg.contains("plamform = vivo");
        }
        assertTrue(found);
    }

    @Test
    public void yxDebugDialogReachesTheHostScreen() {
        // The activity is built without setup(), so no lifecycle callbacks have run when the debug
        // dialog is shown for it.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        YXHelper.getInstance().setActivity(activity);
        YXHelper.getInstance().showDebugDialog();
        assertSame(activity, LocalScreen.shownFor);
    }
}
