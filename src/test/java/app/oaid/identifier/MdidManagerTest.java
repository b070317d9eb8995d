package app.oaid.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import app.boot.AppInitializer;

import com.brilavan.core.common.utils.PrefsUtil;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.brilavan.core.kinetic.common.param.Utils;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MdidManagerTest {
    @Before
    public void setUp() {
        // Utils gets the application context before any identifier code runs.
        Utils.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void appStartHandsTheMsaOaidToMdidManager() {
        MdidSdkHelper.oaid = "msa-oaid-1";
        AppInitializer.getInstance().init(RuntimeEnvironment.getApplication());
        // The stored id is the name-based UUID of the oaid's bytes, not the oaid itself.
        assertEquals(UUID.nameUUIDFromBytes("msa-oaid-1".getBytes()).toString(), MdidManager.getInstance().getOaid());
    }

    @Test
    public void fallbackChainGivesStableId() {
        MdidManager manager = new MdidManager();
        manager.handleOaid("", true);
        // A second fallback call must keep the id that the first one made.
        manager.handleOaid("", true);
        String id = PrefsUtil.getString("", "");
        assertFalse(id.isEmpty());
        // A new manager reads back the same persisted id.
        assertEquals(id, new MdidManager().getOaid());
    }

    @Test
    public void realOaidIsUsedButAllZeroOaidIsNot() {
        String zeros = "00000000-0000-0000-0000-000000000000";
        MdidManager manager = new MdidManager();
        manager.handleOaid("", true);
        manager.handleOaid(zeros, true);
        // The stored id must not be derived from an all-zero oaid.
        assertNotEquals(UUID.nameUUIDFromBytes(zeros.getBytes()).toString(), PrefsUtil.getString("", ""));

        PrefsUtil.putString("", "");
        new MdidManager().handleOaid("a1b2c3", true);
        // A real oaid is stored as UUID.nameUUIDFromBytes of its bytes, which is an MD5-based
        // version 3 UUID.
        assertEquals(UUID.nameUUIDFromBytes("a1b2c3".getBytes()).toString(), PrefsUtil.getString("", ""));
    }
}
