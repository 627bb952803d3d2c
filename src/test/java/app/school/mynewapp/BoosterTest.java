/*
 * Drives MainActivity under Robolectric against a Booster object that answers the app's reads with
 * the values it holds, keeps the values the app writes, and notifies the app when a test sets a
 * value. Each test begins in start() with a resumed activity that has Bluetooth LE on. Most tests
 * then call connect(), which clicks Connect, advertises the booster to the running scan and idles
 * the main looper so the posted connection and the app's replies to it complete. Labels and
 * progress bars are checked through assertReadout, and the values the app writes are read back
 * with Booster.get.
 */
package app.school.mynewapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import arduino101.Booster;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 8 and 10: connect to the booster, readouts, signal reply, auto, boost, pause and close. */
@RunWith(RobolectricTestRunner.class)
public class BoosterTest {
    /**
     * Kept so tests can drive the lifecycle themselves with pause, resume, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BluetoothLeScanner scanner;
    /**
     * Built as a field, so it exists before the Connect click. Its constructor hooks the device's
     * connection, so connectGatt on this address reaches the booster.
     */
    private final Booster booster = new Booster(Booster.ADDRESS);

    @Before
    public void start() {
        // Both flags true gives a phone with Bluetooth LE that is switched on. setup() runs the
        // activity up to resumed.
        controller = StartTest.launch(true, true).setup();
        activity = controller.get();
        // The scan callbacks the app registers are recorded on this scanner's shadow, and that is
        // where advertise delivers the scan result.
        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }

    /** The phone's registered LTE cell; Android gives level 3 for an RSRP of -90 dBm, 2 for -100. */
    static void setLteRsrp(int rsrp) {
        // Only this one cell is reported, so the app's signal readout depends on this RSRP alone.
        CellInfo cell = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build()).build();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setAllCellInfo(Collections.singletonList(cell));
    }

    /**
     * The order matters. The click starts the scan that advertise reports to, and the connection
     * is only posted to the main looper, so nothing is connected until idle() runs.
     */
    private void connect() {
        activity.findViewById(R.id.connect_button).performClick();
        booster.advertise(scanner);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the label's text and colour, then maps the readout's four bars to a string. A bar at
     * progress 100 is '|' and any other value is '.', so "|||." means the first three bars are
     * full.
     */
    private void assertReadout(int label, String bars, int text, int colour) {
        TextView view = activity.findViewById(label);
        assertEquals(activity.getString(text), view.getText().toString());
        assertEquals(colour, view.getCurrentTextColor());
        // textView1 means the signal bars and textView2 the battery bars; any other label is taken
        // as the solar readout.
        String prefix = label == R.id.textView1 ? "sigprog" : label == R.id.textView2 ? "batprog" : "solprog";
        StringBuilder shown = new StringBuilder();
        for (int i = 1; i <= 4; i++) {
            // Bars are looked up by resource name, prefix plus 1 to 4, for example "batprog3".
            int id = activity.getResources().getIdentifier(prefix + i, "id", activity.getPackageName());
            shown.append(((ProgressBar) activity.findViewById(id)).getProgress() == 100 ? '|' : '.');
        }
        assertEquals(bars, shown.toString());
    }

    @Test
    public void connectFindsTheBoosterOnlyAndShowsTheReadouts() {
        // Another address on the same scan must be ignored. If the app had connected to it,
        // other.gatt() would be non-null.
        Booster other = new Booster("00:11:22:33:44:55");
        activity.findViewById(R.id.connect_button).performClick();
        other.advertise(scanner);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(other.gatt());
        assertFalse(activity.findViewById(R.id.get_data).isEnabled());

        // The expected toast text is the literal string, not a string resource.
        booster.advertise(scanner);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Device Has Been Connected", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.get_data).isEnabled());
        assertTrue(activity.findViewById(R.id.boost_button).isEnabled());
        // An empty callback list shows the app stopped scanning once it found the booster.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        assertTrue(shadowOf(booster.gatt()).isConnected());
        // Each characteristic's first descriptor holding the enable value shows the app asked for
        // notifications on all of them.
        for (BluetoothGattCharacteristic c : booster.gatt()
                .getService(UUID.fromString("19B10010-E8F2-537E-4F6C-D104768A1214")).getCharacteristics()) {
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, c.getDescriptors().get(0).getValue());
        }
        for (int id : new int[] {R.id.textView1, R.id.battery_bars, R.id.solar_image, R.id.auto_button}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.connect_button).getVisibility());
    }

    @Test
    public void readoutsFollowTheBoosterAndThePhoneAndRefreshOnNotification() {
        // Each value lands on a range shown in valueToBarsRangesAtTheirEdges: battery 60 falls in
        // 50 to 74, so "|||." good, and solar 10 in 1 to 24, so "|..." bad in gold.
        setLteRsrp(-90);
        booster.set(Booster.BATTERY, 60);
        booster.set(Booster.SOLAR, 10);
        connect();
        assertReadout(R.id.textView1, "||||", R.string.excellent, Color.DKGRAY);
        assertReadout(R.id.textView2, "|||.", R.string.good, Color.DKGRAY);
        int gold = activity.getResources().getColor(R.color.BeaconGold);
        assertReadout(R.id.textView3, "|...", R.string.bad, gold);

        // With notifications on, setting battery to 0 makes the app refresh. The signal readout
        // must stay at the excellent it got from -90 dBm even though the phone now gives no cell
        // list.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setAllCellInfo(null); // a phone that gives no cell list
        booster.set(Booster.BATTERY, 0);
        assertReadout(R.id.textView2, "....", R.string.bad, Color.RED);
        assertReadout(R.id.textView1, "||||", R.string.excellent, Color.DKGRAY);
    }

    @Test
    public void valueToBarsRangesAtTheirEdges() {
        int gold = activity.getResources().getColor(R.color.BeaconGold);
        // Each row is a value, then the expected bars, text and colour. The rows sit at both edges
        // of each range: 0 alone is red, 1 to 24 bad, 25 to 49 poor, 50 to 74 good, 75 and up
        // excellent. The 101 row shows values above 100 are not rejected.
        Object[][] cases = {
            {0, "....", R.string.bad, Color.RED}, {1, "|...", R.string.bad, gold},
            {24, "|...", R.string.bad, gold}, {25, "||..", R.string.poor, gold},
            {49, "||..", R.string.poor, gold}, {50, "|||.", R.string.good, Color.DKGRAY},
            {74, "|||.", R.string.good, Color.DKGRAY}, {75, "||||", R.string.excellent, Color.DKGRAY},
            {100, "||||", R.string.excellent, Color.DKGRAY}, {101, "||||", R.string.excellent, Color.DKGRAY},
        };
        for (Object[] c : cases) {
            // The second argument 2 selects the battery readout, which is why textView2 is
            // checked.
            activity.valueToBars((Integer) c[0], 2);
            assertReadout(R.id.textView2, (String) c[1], (Integer) c[2], (Integer) c[3]);
        }
    }

    @Test
    public void pauseStopsTheScanAndDestroyClosesTheConnection() {
        activity.findViewById(R.id.connect_button).performClick();
        assertFalse(shadowOf(scanner).getScanCallbacks().isEmpty());
        // Pausing while the scan runs must remove its callback.
        controller.pause();
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());

        controller.resume();
        connect();
        // Destroying after a connection must close the app's GATT connection.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(booster.gatt()).isClosed());
    }

    @Test
    public void signalReadIsAnsweredWithThePhonesSignal() {
        setLteRsrp(-100);
        connect();
        // The battery notification makes the app refresh, and its reply writes the phone's signal
        // into the signal characteristic. For -100 dBm the test expects 50 there.
        booster.set(Booster.BATTERY, 40); // the readouts refresh
        assertEquals(50, booster.get(Booster.SIGNAL));
    }

    @Test
    public void autoWritesTwoThenZeroAndLocksBoostWhileOn() {
        connect();
        ToggleButton auto = activity.findViewById(R.id.auto_button);
        View boost = activity.findViewById(R.id.boost_button);
        // Auto is a toggle: on writes mode 2, turns the text green and disables Boost, and off
        // writes 0, turns it white and enables Boost again.
        auto.performClick();
        assertEquals(2, booster.get(Booster.MODE));
        assertEquals(activity.getString(R.string.autoOn), ShadowToast.getTextOfLatestToast());
        assertEquals(Color.GREEN, auto.getCurrentTextColor());
        assertFalse(boost.isEnabled());
        auto.performClick();
        assertEquals(0, booster.get(Booster.MODE));
        assertEquals(activity.getString(R.string.autoOff), ShadowToast.getTextOfLatestToast());
        assertEquals(Color.WHITE, auto.getCurrentTextColor());
        assertTrue(boost.isEnabled());
    }

    @Test
    public void boostWritesOneThenZero() {
        connect();
        View boost = activity.findViewById(R.id.boost_button);
        // Boost toggles too, writing 1 and then 0.
        boost.performClick();
        assertEquals(1, booster.get(Booster.MODE));
        boost.performClick();
        assertEquals(0, booster.get(Booster.MODE));
    }

    @Test
    public void answersThatComeLaterSendTheValueAskedForAndShowTheValueRead() {
        connect();
        // The booster's own callback, kept so that held-back answers and passed-through writes
        // still reach it.
        BluetoothGattCallback device = shadowOf(booster.gatt()).getGattCallback();
        List<Runnable> answers = new ArrayList<>();
        shadowOf(booster.gatt()).setGattCallback(new BluetoothGattCallback() { // holds back read answers
            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int s) {
                answers.add(() -> device.onCharacteristicRead(g, c, v, s));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
                device.onCharacteristicWrite(g, c, s);
            }
        });
        booster.set(Booster.SOLAR, 30); // the app reads all four again
        // Auto is clicked while the reads are still unanswered. Mode staying 0 shows the app holds
        // its write back until those answers arrive.
        activity.findViewById(R.id.auto_button).performClick();
        assertEquals(0, booster.get(Booster.MODE));
        // Running one answer can lead the app to issue the next read, which is added to the list.
        // The loop therefore drains the list until it is empty rather than walking a fixed copy.
        while (!answers.isEmpty()) {
            answers.remove(0).run();
        }
        assertEquals(2, booster.get(Booster.MODE));
        int gold = activity.getResources().getColor(R.color.BeaconGold);
        // Solar 30 falls in 25 to 49, so "||.." poor in gold. This shows the readout uses the
        // value read once the answers arrive.
        assertReadout(R.id.textView3, "||..", R.string.poor, gold);
    }

    @Test
    public void aLostConnectionIsClosedAndConnectConnectsAgain() {
        activity.findViewById(R.id.connect_button).performClick();
        booster.advertise(scanner);
        // Available already, because the booster takes the connection inside connectGatt, before
        // idle() delivers the posted report.
        BluetoothGatt refused = booster.gatt();
        BluetoothGattCallback device = shadowOf(refused).getGattCallback();
        // Replaced before idle(), so the pending connection report arrives as a failed
        // disconnection instead of a connection.
        shadowOf(refused).setGattCallback(new BluetoothGattCallback() { // the booster is out of range
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                device.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // A refused connection must be closed, and a later Connect click must make a new
        // connection.
        assertTrue(shadowOf(refused).isClosed());

        connect();
        assertTrue(shadowOf(booster.gatt()).isConnected());
        // After the link drops, the Boost and Auto clicks below must not write, so mode stays 0.
        shadowOf(booster.gatt()).notifyDisconnection(Booster.ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.boost_button).performClick(); // no connection to write to
        activity.findViewById(R.id.auto_button).performClick();
        assertEquals(0, booster.get(Booster.MODE));
    }
}
