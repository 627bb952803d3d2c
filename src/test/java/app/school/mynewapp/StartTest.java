/*
 * Checks MainActivity's start-up under Robolectric: opening the welcome page, leaving the app when
 * the phone has no Bluetooth LE, asking to turn Bluetooth on, and the About and Quit menu items.
 * launch() sets up the phone's features and permissions and returns the activity not yet started.
 * This lets a test change the environment, as the Bluetooth test does by denying location, before
 * setup() runs the lifecycle. BoosterTest reuses launch() for its own setup.
 */
package app.school.mynewapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 3 and 9: start, welcome page, Bluetooth on, menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Granted and denied as a pair.
     */
    private static final String[] LOCATION = {
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /** MainActivity as Android starts it, on a phone with location granted. */
    static ActivityController<MainActivity> launch(boolean bluetoothLe, boolean bluetoothOn) {
        // These shadows are set before setup(), so the activity sees them from onCreate.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // Returned unbuilt so the caller chooses when and how far the lifecycle runs.
        return Robolectric.buildActivity(MainActivity.class);
    }

    private MainActivity start(boolean bluetoothLe, boolean bluetoothOn) {
        return launch(bluetoothLe, bluetoothOn).setup().get();
    }

    @Test
    public void startOpensWelcomePageOverHiddenReadouts() {
        // Until a device is connected, the readouts stay hidden and Get Data and Boost stay
        // disabled, while the welcome page is opened over the activity.
        MainActivity activity = start(true, true);
        assertEquals(Welcome_page.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        for (int id : new int[] {R.id.textView1, R.id.battery_bars, R.id.solar_image, R.id.boost_button}) {
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        }
        assertFalse(activity.findViewById(R.id.get_data).isEnabled());
        assertFalse(activity.findViewById(R.id.boost_button).isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void phoneWithoutBluetoothLeEndsTheApp() {
        // This message, unlike no_bt, is checked as literal text.
        assertTrue(start(false, true).isFinishing());
        assertEquals("BLE Not Supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void welcomePageShowsItsTextAndBackLeavesIt() {
        // The page is started with the same intent the main activity sent.
        Intent welcome = shadowOf(start(true, true)).getNextStartedActivity();
        Welcome_page page = Robolectric.buildActivity(Welcome_page.class, welcome).setup().get();
        // The layout root's second child is taken to be the welcome text, so reordering that
        // layout breaks this check.
        ViewGroup shown = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(page.getString(R.string.welcome), ((TextView) shown.getChildAt(1)).getText().toString());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndARefusalEndsTheApp() {
        ActivityController<MainActivity> controller = launch(true, false);
        // Denied after launch() granted them, so the activity asks for fine location during setup.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        MainActivity activity = controller.setup().get();
        Intent request = shadowOf(activity).getNextStartedActivity(); // the newest first
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Refusing the request to turn Bluetooth on must show no_bt and end the app.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.no_bt), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuOpensAboutAndQuits() {
        MainActivity activity = start(true, true);
        // About opens its page and leaves the main activity running, while Quit finishes it.
        shadowOf(activity).clickMenuItem(R.id.About);
        assertEquals(About_Page.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(R.id.Quit);
        assertTrue(activity.isFinishing());
    }
}
