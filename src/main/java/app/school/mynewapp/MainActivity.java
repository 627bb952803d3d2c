package app.school.mynewapp;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
    private BluetoothAdapter mBluetoothAdapter;
    private int REQUEST_ENABLE_BT = 1;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private Handler mHandler;
    private List<ScanFilter> filters;
    private BluetoothDevice Arduino101;
    private BluetoothGatt mGatt;
    private TextView signal;
    private TextView battery;
    private TextView solar;
    private Button get_data;
    private Button connect;
    private int batteryValue;
    private int solarValue;
    /**
     * signalPercent holds the phone's signal as a percentage and is also written back to the
     * device. batteryValue and solarValue hold the last battery and solar values.
     */
    private int signalPercent;
    private ToggleButton auto_button;
    private ToggleButton boost_button;
    private TelephonyManager TM; //Telephony service used to read the cell signal level
    /**
     * Pending GATT requests. The head of each queue is the request in flight, and only its
     * completion callback removes it. GATT callbacks come on other threads, so the queues are used
     * under this activity's lock.
     */
    private Queue<BluetoothGattCharacteristic> readCharacteristicQueue = new LinkedList<>();
    private Queue<BluetoothGattDescriptor> descriptorWriteQueue = new LinkedList<>();
    private Queue<BluetoothGattCharacteristic> writeCharacteristicQueue = new LinkedList<>();
    private Queue<Integer> writeValueQueue = new LinkedList<>(); //The byte that each queued write sends
    private Intent DataPasser;
    private ConstraintLayout signal_bars;
    private ConstraintLayout battery_bars;
    private ConstraintLayout solar_bars;
    private ImageView signal_img;
    private ImageView battery_img;
    private ImageView solar_img;
    private ProgressBar sigprog1;
    private ProgressBar sigprog2;
    private ProgressBar sigprog3;
    private ProgressBar sigprog4;
    private ProgressBar batprog1;
    private ProgressBar batprog2;
    private ProgressBar batprog3;
    private ProgressBar batprog4;
    private ProgressBar solprog1;
    private ProgressBar solprog2;
    private ProgressBar solprog3;
    private ProgressBar solprog4;

    //Stop Scanning after 10 seconds
    private static final long SCAN_PERIOD = 10000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The device is fixed by its hardware address, and scan results are compared against it.
        Arduino101 = mBluetoothAdapter.getRemoteDevice("98:4F:EE:0F:9C:D9");
        // Buttons defined
        signal = findViewById(R.id.textView1);
        battery = findViewById(R.id.textView2);
        solar = findViewById(R.id.textView3);
        connect = findViewById(R.id.connect_button); //Connect Button
        auto_button = findViewById(R.id.auto_button); //Auto-Brightness Button
        get_data = findViewById(R.id.get_data); //Get data Button
        get_data.setEnabled(false); //Get Data Button should always be disabled until device connected.
        signalPercent = 0;
        batteryValue = 0;
        solarValue = 0;
        boost_button = findViewById(R.id.boost_button);
        boost_button.setEnabled(false); // Boost Button should always be disabled until device connected.
        // This intent is not started here. It serves as a string map filled in
        // onCharacteristicRead and read back in readAndSet.
        DataPasser = new Intent(this, MainActivity.class); //Holds the values read from the device
        TM = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        signal_bars = findViewById(R.id.signal_bars);
        battery_bars = findViewById(R.id.battery_bars);
        solar_bars = findViewById(R.id.solar_bars);
        signal_img = findViewById(R.id.signal_image);
        battery_img = findViewById(R.id.battey_image);
        solar_img = findViewById(R.id.solar_image);
        sigprog1 = findViewById(R.id.sigprog1);
        sigprog2 = findViewById(R.id.sigprog2);
        sigprog3 = findViewById(R.id.sigprog3);
        sigprog4 = findViewById(R.id.sigprog4);
        batprog1 = findViewById(R.id.batprog1);
        batprog2 = findViewById(R.id.batprog2);
        batprog3 = findViewById(R.id.batprog3);
        batprog4 = findViewById(R.id.batprog4);
        solprog1 = findViewById(R.id.solprog1);
        solprog2 = findViewById(R.id.solprog2);
        solprog3 = findViewById(R.id.solprog3);
        solprog4 = findViewById(R.id.solprog4);
        showWelcomePage(); //Show the opening screen at start-up
        mHandler = new Handler();
        // use this to check if BLE is supported on the device

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE Not Supported", Toast.LENGTH_SHORT).show();
            finish();
        }
        connect_listener();
        setColors();
        boostlistener();
        autobuttonlistener();
        makeInvisible();
    }

    //Switches auto mode on the connected device on or off
    public void autobuttonlistener() {
        auto_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Requires mGatt to be connected with its services discovered, and does nothing
                // once the connection is lost. Characteristic 0
                // holds the mode: auto writes 2 and off writes 0. Boost is disabled while auto is
                // on, so the two modes are not set together.
                if (mGatt == null) return;
                BluetoothGattService service = mGatt.getService(UUID.fromString("19B10010-E8F2-537E-4F6C-D104768A1214"));
                BluetoothGattCharacteristic C = service.getCharacteristics().get(0);
                if (isChecked) {
                    Toast.makeText(MainActivity.this,R.string.autoOn, Toast.LENGTH_SHORT).show();
                    auto_button.setTextColor(Color.GREEN);
                    boost_button.setEnabled(false);
                    writeGattCharacteristic(C, 2);
                } else {
                    Toast.makeText(MainActivity.this,R.string.autoOff, Toast.LENGTH_SHORT).show();
                    auto_button.setTextColor(Color.WHITE);
                    boost_button.setEnabled(true);
                    writeGattCharacteristic(C, 0);
                }
            }
        });
    }

    //Switches boost mode on the connected device on or off
    public void boostlistener() {
        boost_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes 1 or 0 to the same characteristic the auto button uses, so whichever
                // write is sent last decides the mode. Nothing is written once the connection is lost.
                if (mGatt == null) return;
                BluetoothGattService service = mGatt.getService(UUID.fromString("19B10010-E8F2-537E-4F6C-D104768A1214"));
                BluetoothGattCharacteristic C = service.getCharacteristics().get(0);
                if(isChecked) {
                    writeGattCharacteristic(C, 1);
                } else {
                    writeGattCharacteristic(C,0);
                }
            }
        });
    }


    //Creates the welcome screen
    public void showWelcomePage(){
        Intent pageIntent = new Intent(this,Welcome_page.class);
        // Opens over this activity. The setup below in onCreate still runs.
        startActivity(pageIntent);
    }

    //When the connect button is hit, this listener will help initiate the process of finding a device to connect to.
    public void connect_listener()
    {
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanLeDevice(true); //Looks for devices
            }
        });
    }

    //This will enable the necessary interface tools in the application once the arduino has connected to the device.
    public void get_your_data() {
        signal_bars.setVisibility(View.VISIBLE);
        battery_bars.setVisibility(View.VISIBLE);
        solar_bars.setVisibility(View.VISIBLE);
        signal.setVisibility(View.VISIBLE);
        battery.setVisibility(View.VISIBLE);
        solar.setVisibility(View.VISIBLE);
        signal_img.setVisibility(View.VISIBLE);
        battery_img.setVisibility(View.VISIBLE);
        solar_img.setVisibility(View.VISIBLE);
        boost_button.setVisibility(View.VISIBLE);
        auto_button.setVisibility(View.VISIBLE);
        connect.setVisibility(View.INVISIBLE);
        get_data.setVisibility(View.INVISIBLE);
        readAndSet();
    }


    //This function will read all 4 characteristics in order along with signal level.
    public void readAndSet(){
        BluetoothGattService service = mGatt.getService(UUID.fromString("19B10010-E8F2-537E-4F6C-D104768A1214"));
        //Reading all four characteristics from the service
        readCharacteristic(service.getCharacteristics().get(0).getUuid().toString());
        readCharacteristic(service.getCharacteristics().get(1).getUuid().toString());
        readCharacteristic(service.getCharacteristics().get(2).getUuid().toString());
        readCharacteristic(service.getCharacteristics().get(3).getUuid().toString());
        if(!SignalLevel().equals("")) {
            // The phone's level from 0 to 4 becomes a percentage by multiplying by 25. Level 0
            // gives 0 (no bars), 1 gives 25 (two bars), 2 gives 50 (three bars), and 3 and 4 give
            // 75 and 100 (four bars). SignalLevel is queried twice, and the second answer is the
            // one used.
            signalPercent = (Integer.valueOf(SignalLevel().trim())) * 25;
            valueToBars(signalPercent, 1);
        }
        if(DataPasser.getStringExtra("battery_value") != null){
            // Battery and solar values are single unsigned bytes, 0 to 255. Values above 100 match
            // no range in valueToBars and change nothing.
            batteryValue = Integer.valueOf(DataPasser.getStringExtra("battery_value").trim());
            valueToBars(batteryValue, 2);
        }
        if(DataPasser.getStringExtra("solar_value") != null) {
            solarValue = Integer.valueOf(DataPasser.getStringExtra("solar_value").trim());
            valueToBars(solarValue, 3);
        }
    }


    //Note: SignalLevel only will return a number value from 0 to 4. This needs to be manipulated in order to represent a percentage.
    //This is what is requesting the level of signal that a user has in order to interpret this data.
    public String SignalLevel(){
        List<CellInfo> cellInfo;
        try {
            cellInfo = TM.getAllCellInfo(); //This instance will get the list of cells that the telephone services can handle at any time
        } catch (SecurityException e) {
            return ""; //Location permission refused: no level, as with no LTE cell
        }
        if (cellInfo == null) {
            return ""; //Many phones give no cell list
        }
        for (int i = 0; i < cellInfo.size(); i++) {
            if (cellInfo.get(i).isRegistered() && cellInfo.get(i) instanceof CellInfoLte) {
                CellInfoLte cellInfoLte = (CellInfoLte) cellInfo.get(i);
                CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
                return String.valueOf(cellSignalStrengthLte.getLevel());
            }
        }
        return "";
    }

    /**
     * Ranges: 0 gives no bars, 1 to 24 one bar, 25 to 49 two, 50 to 74 three, 75 to 100 four.
     * choice_number 1 is signal, 2 battery, 3 solar. Negative values, values over 100 and other
     * choice numbers leave the display unchanged.
     */
    public void valueToBars(int Value, int choice_number){
        if(Value == 0){
            NoBar(choice_number);
        }
        if(Value > 0 && Value < 25){
            oneBar(choice_number);
        }
        if(Value >= 25 && Value < 50){
            twoBar(choice_number);
        }
        if(Value >= 50 && Value < 75){
            threeBar(choice_number);
        }
        if(Value >= 75 && Value <= 100) {
            fourBar(choice_number);
        }
    }

    //Shows a value on the bars from a GATT callback, which is not on the main thread.
    private void postValueToBars(final int value, final int choice_number) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                valueToBars(value, choice_number);
            }
        });
    }

    /**
     * Each bar method sets the label text and colour of one readout and fills its four bars. A bar
     * is either full (100) or empty (0). This one shows the label in red with every bar empty.
     */
    public void NoBar(int S){
        switch(S){
            case 1:
                signal.setText(R.string.bad);
                signal.setTextColor(Color.RED);
                sigprog1.setProgress(0);
                sigprog2.setProgress(0);
                sigprog3.setProgress(0);
                sigprog4.setProgress(0);
                break;

            case 2:
                battery.setText(R.string.bad);
                battery.setTextColor(Color.RED);
                batprog1.setProgress(0);
                batprog2.setProgress(0);
                batprog3.setProgress(0);
                batprog4.setProgress(0);
                break;

            case 3:
                solar.setText(R.string.bad);
                solar.setTextColor(Color.RED);
                solprog1.setProgress(0);
                solprog2.setProgress(0);
                solprog3.setProgress(0);
                solprog4.setProgress(0);
                break;
        }
    }

    /**
     * First bar full, label in the theme gold.
     */
    public void oneBar(int S){
        switch(S){
            case 1:
                signal.setText(R.string.bad);
                signal.setTextColor(getResources().getColor(R.color.BeaconGold));
                sigprog1.setProgress(100);
                sigprog2.setProgress(0);
                sigprog3.setProgress(0);
                sigprog4.setProgress(0);
                break;

            case 2:
                battery.setText(R.string.bad);
                battery.setTextColor(getResources().getColor(R.color.BeaconGold));
                batprog1.setProgress(100);
                batprog2.setProgress(0);
                batprog3.setProgress(0);
                batprog4.setProgress(0);
                break;

            case 3:
                solar.setText(R.string.bad);
                solar.setTextColor(getResources().getColor(R.color.BeaconGold));
                solprog1.setProgress(100);
                solprog2.setProgress(0);
                solprog3.setProgress(0);
                solprog4.setProgress(0);
                break;
        }
    }
    /**
     * Two bars full, label in the theme gold.
     */
    public void twoBar(int S){
        switch(S){
            case 1:
                signal.setText(R.string.poor);
                signal.setTextColor(getResources().getColor(R.color.BeaconGold));
                sigprog1.setProgress(100);
                sigprog2.setProgress(100);
                sigprog3.setProgress(0);
                sigprog4.setProgress(0);
                break;

            case 2:
                battery.setText(R.string.poor);
                battery.setTextColor(getResources().getColor(R.color.BeaconGold));
                batprog1.setProgress(100);
                batprog2.setProgress(100);
                batprog3.setProgress(0);
                batprog4.setProgress(0);
                break;

            case 3:
                solar.setText(R.string.poor);
                solar.setTextColor(getResources().getColor(R.color.BeaconGold));
                solprog1.setProgress(100);
                solprog2.setProgress(100);
                solprog3.setProgress(0);
                solprog4.setProgress(0);
                break;
        }
    }

    /**
     * Three bars full, label in dark grey.
     */
    public void threeBar(int S){
        switch(S){
            case 1:
                signal.setText(R.string.good);
                signal.setTextColor(Color.DKGRAY);
                sigprog1.setProgress(100);
                sigprog2.setProgress(100);
                sigprog3.setProgress(100);
                sigprog4.setProgress(0);
                break;

            case 2:
                battery.setText(R.string.good);
                battery.setTextColor(Color.DKGRAY);
                batprog1.setProgress(100);
                batprog2.setProgress(100);
                batprog3.setProgress(100);
                batprog4.setProgress(0);
                break;

            case 3:
                solar.setText(R.string.good);
                solar.setTextColor(Color.DKGRAY);
                solprog1.setProgress(100);
                solprog2.setProgress(100);
                solprog3.setProgress(100);
                solprog4.setProgress(0);
                break;
        }
    }

    /**
     * All four bars full, label in dark grey.
     */
    public void fourBar(int S){
        switch(S){
            case 1:
                signal.setText(R.string.excellent);
                signal.setTextColor(Color.DKGRAY);
                sigprog1.setProgress(100);
                sigprog2.setProgress(100);
                sigprog3.setProgress(100);
                sigprog4.setProgress(100);
                break;

            case 2:
                battery.setText(R.string.excellent);
                battery.setTextColor(Color.DKGRAY);
                batprog1.setProgress(100);
                batprog2.setProgress(100);
                batprog3.setProgress(100);
                batprog4.setProgress(100);
                break;

            case 3:
                solar.setText(R.string.excellent);
                solar.setTextColor(Color.DKGRAY);
                solprog1.setProgress(100);
                solprog2.setProgress(100);
                solprog3.setProgress(100);
                solprog4.setProgress(100);
                break;
        }
    }

    public void setColors(){
        int BG = getResources().getColor(R.color.BeaconGold); // General Beacon Theme Color

        // MULTIPLY tints each bar's drawable with the theme colour and keeps its shading.
        sigprog1.getProgressDrawable().setColorFilter(BG, PorterDuff.Mode.MULTIPLY);
        sigprog2.getProgressDrawable().setColorFilter(BG, PorterDuff.Mode.MULTIPLY);
        sigprog3.getProgressDrawable().setColorFilter(BG, PorterDuff.Mode.MULTIPLY);
        sigprog4.getProgressDrawable().setColorFilter(BG, PorterDuff.Mode.MULTIPLY);
        batprog1.getProgressDrawable().setColorFilter(BG, PorterDuff.Mode.MULTIPLY);
        batprog2.getProgressDrawable().setColorFilter(BG, PorterDuff.Mode.MULTIPLY);
        batprog3.getProgressDrawable().setColorFilter(BG, PorterDuff.Mode.MULTIPLY);
        batprog4.getProgressDrawable().setColorFilter(BG, PorterDuff.Mode.MULTIPLY);
        solprog1.getProgressDrawable().setColorFilter(BG, PorterDuff.Mode.MULTIPLY);
        solprog2.getProgressDrawable().setColorFilter(BG, PorterDuff.Mode.MULTIPLY);
        solprog3.getProgressDrawable().setColorFilter(BG, PorterDuff.Mode.MULTIPLY);
        solprog4.getProgressDrawable().setColorFilter(BG, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Hides the readouts until get_your_data shows them after service discovery. The auto button
     * and the connect and get data buttons are left as they are.
     */
    public void makeInvisible(){
        signal_bars.setVisibility(View.INVISIBLE);
        battery_bars.setVisibility(View.INVISIBLE);
        solar_bars.setVisibility(View.INVISIBLE);
        signal.setVisibility(View.INVISIBLE);
        battery.setVisibility(View.INVISIBLE);
        solar.setVisibility(View.INVISIBLE);
        boost_button.setVisibility(View.INVISIBLE);
        signal_img.setVisibility(View.INVISIBLE);
        battery_img.setVisibility(View.INVISIBLE);
        solar_img.setVisibility(View.INVISIBLE);
    }
    @Override
    protected void onResume() {
        super.onResume();

        // check the permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //Permission requests here
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    1);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //Permission requests here
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    2);
        }
        // check if the bluetooth adapter is enabled
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent,REQUEST_ENABLE_BT); // result is handled in onActivityResult
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                filters = new ArrayList<ScanFilter>();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            scanLeDevice(false); // ends the scan process if it is running.
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // close releases the GATT client. Clearing mGatt lets connectToDevice open a new
        // connection.
        if (mGatt == null) {
            return;
        }
        mGatt.close();
        mGatt = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only refusing the Bluetooth enable request ends the activity; every other result goes to
        // the superclass.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            // the user must have said no ... so this kills the app
            Toast.makeText(this, R.string.no_bt, Toast.LENGTH_LONG).show();
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_menu, menu);
        return true;
    }

    //Allows the app to show and control the Actions on the Menu Bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledIt = true;
        switch (item.getItemId()) {
            case R.id.About:{
                Intent i = new Intent(this,About_Page.class); //Opens the About page
                startActivity(i);
                break;
            }
            case R.id.Quit: {
                finish();

                break;
            }
            default:
                handledIt = super.onOptionsItemSelected(item);
        }
        return handledIt;
    }

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.i("callbackType", String.valueOf(callbackType)); //The type of callback that was reported
            Log.i("result", result.toString()); //Print out the returned device information.
            BluetoothDevice btDevice = result.getDevice();
            // Devices are matched by their address string against the fixed device looked up in
            // onCreate.
            if(btDevice.toString().equals(Arduino101.toString())){
                connectToDevice(btDevice);
                get_data.setEnabled(true);
                boost_button.setEnabled(true);
                Toast.makeText(MainActivity.this,"Device Has Been Connected",Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                Log.i("ScanResult - Results", result.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Runs on the main thread so that connectToDevice's check and set of mGatt happen on
            // one thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("onLeScan", device.toString());
                    connectToDevice(device);
                }
            });
        }
    };

    /*
     * Starts or stops the BLE scan; a started scan is stopped again after SCAN_PERIOD
     */

    private void scanLeDevice(final boolean enable) {
        // Each start posts its own stop 10 seconds later. A stop from connectToDevice or onPause
        // comes earlier, and the delayed stop still runs afterwards. On API 21 and above this uses
        // mLEScanner, settings and filters, which onResume sets only when Bluetooth was already
        // enabled.
        if (enable) {
            // set a timer that executes after the specified time has expired
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    } else {
                        mLEScanner.stopScan(mScanCallback);
                    }
                }
            }, SCAN_PERIOD);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                // The filter list is empty, so every advertising device is reported. onScanResult
                // picks out the wanted device by address.
                mLEScanner.startScan(filters, settings, mScanCallback);// starts searching for devices
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } else {
                mLEScanner.stopScan(mScanCallback);
            }
        }
    }

    
    // callback methods from the gatt object -- called off the main UI thread
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {

                //Callback functionality after our Connection State changes
                //status: is a success code for our GATT API if we need for more details
                //newState: is the new state we are moving into
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // Service discovery is started once connected, and onServicesDiscovered
                    // carries on from there.
                    Log.i("onConnectionStateChange", "Status: " + status);
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            Log.i("gattCallback", "STATE_CONNECTED");
                            gatt.discoverServices();
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            Log.e("gattCallback", "STATE_DISCONNECTED");
                            // The lost connection is closed, and mGatt and the requests left for it
                            // are cleared on the main thread, so that Connect can connect again.
                            gatt.close();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (MainActivity.this) {
                                        mGatt = null;
                                        readCharacteristicQueue.clear();
                                        descriptorWriteQueue.clear();
                                        writeCharacteristicQueue.clear();
                                        writeValueQueue.clear();
                                    }
                                }
                            });
                            break;
                        default:
                            Log.e("gattCallback", "STATE_OTHER");
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // Characteristics are addressed by their position in getCharacteristics(), so
                    // this relies on the order the device reports them in. Index 0 is also the one
                    // the auto and boost buttons write to.
                    BluetoothGattService service = gatt.getService(UUID.fromString("19B10010-E8F2-537E-4F6C-D104768A1214"));
                    Log.i("onServicesDiscovered", service.toString());

                    // Notifications need two steps. setCharacteristicNotification makes Android
                    // pass them to onCharacteristicChanged, and writing ENABLE_NOTIFICATION_VALUE
                    // to the characteristic's first descriptor asks the device to send them. Only
                    // the first of these four descriptor writes starts immediately; the other
                    // three wait in the queue.
                    gatt.setCharacteristicNotification(service.getCharacteristics().get(0), true);
                    BluetoothGattDescriptor notificationDescriptor1 = service.getCharacteristics().get(0).getDescriptors().get(0);
                    notificationDescriptor1.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    writeGattDescriptor(notificationDescriptor1);

                    gatt.setCharacteristicNotification(service.getCharacteristics().get(1), true);
                    BluetoothGattDescriptor notificationDescriptor2 = service.getCharacteristics().get(1).getDescriptors().get(0);
                    notificationDescriptor2.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    writeGattDescriptor(notificationDescriptor2);

                    gatt.setCharacteristicNotification(service.getCharacteristics().get(2), true);
                    BluetoothGattDescriptor notificationDescriptor3 = service.getCharacteristics().get(2).getDescriptors().get(0);
                    notificationDescriptor3.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    writeGattDescriptor(notificationDescriptor3);

                    gatt.setCharacteristicNotification(service.getCharacteristics().get(3), true);
                    BluetoothGattDescriptor notificationDescriptor4 = service.getCharacteristics().get(3).getDescriptors().get(0);
                    notificationDescriptor4.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    writeGattDescriptor(notificationDescriptor4);

                    //Reading all four characteristics from the service in order
                    readCharacteristic(service.getCharacteristics().get(0).getUuid().toString());
                    readCharacteristic(service.getCharacteristics().get(1).getUuid().toString());
                    readCharacteristic(service.getCharacteristics().get(2).getUuid().toString());
                    readCharacteristic(service.getCharacteristics().get(3).getUuid().toString());
                    // This callback is not on the main thread, and views may only be changed
                    // there. get_your_data then queues four more reads through readAndSet, which
                    // run after these.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            get_your_data();
                        }
                    });
                }

                // The finished descriptor is popped whatever the status, so a failed write does
                // not stall the chain. The next request is taken from descriptor writes first,
                // then reads, then writes. This lets onServicesDiscovered enable all four
                // notifications before its reads run.
                @Override
                public void onDescriptorWrite(BluetoothGatt gatt,
                                              BluetoothGattDescriptor descriptor, int status) {
                    // check status for outcome of of GATT based WRITE DESCRIPTOR success or failures.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.i("TAG", "Callback: Wrote GATT Descriptor successfully.");
                    } else {
                        Log.i("TAG", "Callback: Error writing GATT Descriptor: " + status);
                    }
                    synchronized (MainActivity.this) {
                        descriptorWriteQueue.remove(); //pop the item that we just finishing writing
                        //if there is more to write, do it!
                        if (descriptorWriteQueue.size() > 0)
                            mGatt.writeDescriptor(descriptorWriteQueue.element());
                        //If there is nothing left to write, try and see if there is something that needs to be read.
                        else if (readCharacteristicQueue.size() > 0)
                            mGatt.readCharacteristic(readCharacteristicQueue.element());
                        else if (writeCharacteristicQueue.size() > 0) {
                            startNextWrite();

                        }
                    }
                }
                //Check to see if we were able to successfully write our characteristic or not.
                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic, int status) 
                {
                    // Pops the finished write even when it failed. The next request is taken from
                    // writes first, then descriptor writes, then reads.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.i("Write Successful", "TRUE");
                    } else {
                        Log.i("Write Successful", "FALSE");
                    }
                    synchronized (MainActivity.this) {
                        writeCharacteristicQueue.remove(); //pop the characteristic that we just finished writing
                        writeValueQueue.remove();
                        if (writeCharacteristicQueue.size() > 0) startNextWrite();
                        else if (descriptorWriteQueue.size() > 0)
                            mGatt.writeDescriptor(descriptorWriteQueue.element());
                        else if (readCharacteristicQueue.size() > 0)
                            mGatt.readCharacteristic(readCharacteristicQueue.element());
                    }
                }
                //When this device receives a value from the arduino to change the value, this function will be called.
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) 
                {
                    Log.i("What happened?","Values have changed!");
                    //Read everything again and refresh the bars
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            readAndSet();
                        }
                    });
                }
                //Stores the value read from each characteristic in the DataPasser intent, and shows battery and solar.
                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    // The finished read is popped before the value is handled. A reply queued
                    // below therefore waits only for the reads still pending.
                    synchronized (MainActivity.this) {
                        readCharacteristicQueue.remove(); //pop it off the queue.
                    	// These are compared with getUuid().toString(), which gives lowercase hex, so
                    	// they must stay lowercase. The service UUID elsewhere can be uppercase
                    	// because UUID.fromString accepts either case.
                    	String booster_string = "19b10001-e8f2-537e-4f6c-d104768a1214";//Booster Characteristic UUID
                        String battery_string = "19b10002-e8f2-537e-4f6c-d104768a1214";//Battery Characteristic UUID
                        String solar_string = "19b10003-e8f2-537e-4f6c-d104768a1214";//Solar Panel Characteristic UUID
                        String signal_string = "19b10004-e8f2-537e-4f6c-d104768a1214";//Signal Characteristic UUID

                        // Every characteristic is taken as one unsigned byte at offset 0, so values
                        // run from 0 to 255.
                        Log.i("Characteristic Value", String.valueOf(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0)));

                    	if(characteristic.getUuid().toString().trim().equals(booster_string)) {
                    		//Test to see if the string matches the UUID of the booster characteristic.
                    		Log.i("RESPONSE","Booster Characteristic UUID Found");

                            // Values are stored as decimal strings. readAndSet parses them back with
                            // Integer.valueOf.
                            DataPasser.putExtra("booster_value",String.valueOf(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0)));
                    	}
                    	if(characteristic.getUuid().toString().trim().equals(battery_string)){
                    		//Test to see if the string matches the UUID of the battery characteristic.
                    		Log.i("RESPONSE","Battery Characteristic UUID Found");
                    		DataPasser.putExtra("battery_value",String.valueOf(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)));
                    		// The bars show the value once it is read, as readAndSet shows the one read before.
                    		postValueToBars(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0), 2);
                    	}
                    	if(characteristic.getUuid().toString().trim().equals(solar_string)){
                    		//Test to see if the string matches the UUID of the solar characteristic.
                    		Log.i("RESPONSE","Solar Characteristic UUID Found");
                    		DataPasser.putExtra("solar_value",String.valueOf(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)));
                    		postValueToBars(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0), 3);

                    	}
                    	if(characteristic.getUuid().toString().trim().equals(signal_string)){
                    		//Test to see if the string matches the UUID of the signal characteristic and send the phone's signal level.
                    		Log.i("RESPONSE","Signal Characteristic UUID Found");
                            // A read of the signal characteristic is answered by writing back signalPercent,
                            // the phone's last signal percentage. It is 0 until readAndSet has computed
                            // it. The write waits in its queue until the remaining reads and
                            // descriptor writes finish.
                            writeGattCharacteristic(characteristic,signalPercent);
                    	}

                        // Remaining reads are drained before descriptor writes, and those before
                        // writes.
                        if(readCharacteristicQueue.size()>0)
                            gatt.readCharacteristic(readCharacteristicQueue.element());
                        else if (descriptorWriteQueue.size() > 0)
                            mGatt.writeDescriptor(descriptorWriteQueue.element());
                        else if (writeCharacteristicQueue.size() > 0)
                            startNextWrite();
                    }
                }
            };

    /**
     * Only the first call opens a connection. Once mGatt is set, later scan results are ignored
     * until the connection is lost or onDestroy clears it. autoConnect is false, so Android tries a direct connection rather
     * than waiting in the background.
     */
    public void connectToDevice(BluetoothDevice device) {
        if (mGatt == null) {
            mGatt = device.connectGatt(this, false, gattCallback);
            scanLeDevice(false);// will stop after first device detection
        }
    }

    /**
     * Queues a one-byte write. The head of each queue is the request in flight, so this write
     * starts at once only when it is the only queued write and no descriptor write or read is
     * pending. Otherwise it waits until a completion callback pops the current head and starts it.
     * The value waits with it and is set on the characteristic only when the write starts, so a read
     * of that characteristic answered meanwhile does not replace it. The device receives the value
     * as one unsigned byte at offset 0.
     */
    public synchronized void writeGattCharacteristic(BluetoothGattCharacteristic C, int value) {
        writeCharacteristicQueue.add(C);
        writeValueQueue.add(value);
        if((writeCharacteristicQueue.size() == 1) && (descriptorWriteQueue.size() == 0) && (readCharacteristicQueue.size() == 0))
        {
        	startNextWrite();
        }
    }

    //Starts the write at the head of the queue with the value queued for it.
    private void startNextWrite() {
        BluetoothGattCharacteristic C = writeCharacteristicQueue.element();
        C.setValue(writeValueQueue.element(),BluetoothGattCharacteristic.FORMAT_UINT8,0);
        mGatt.writeCharacteristic(C);
    }
    
    public synchronized void writeGattDescriptor(BluetoothGattDescriptor d){
        descriptorWriteQueue.add(d);
        // Same rule as the other queues: this descriptor write starts now only when nothing else
        // is queued.
        if((descriptorWriteQueue.size() == 1) && (readCharacteristicQueue.size() == 0) && (writeCharacteristicQueue.size() == 0)){
            mGatt.writeDescriptor(d);
        } 
    }

    /**
     * Queues a read of one characteristic of the service. Calls made before a GATT connection
     * exists return without queuing, so they are lost. Android's GATT client handles one request
     * at a time, which is why reads, writes and descriptor writes wait in queues instead of being
     * issued together.
     */
    public synchronized void readCharacteristic(String characteristicName){
        if (mBluetoothAdapter == null || mGatt == null) {
            Log.i("", "BluetoothAdapter not initialized");
            return;
        }
        //Looks up the characteristic in the service and queues it for reading.
        BluetoothGattService s = mGatt.getService(UUID.fromString("19B10010-E8F2-537E-4F6C-D104768A1214"));
        BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString(characteristicName));
        readCharacteristicQueue.add(c);
        if((readCharacteristicQueue.size() == 1) && (descriptorWriteQueue.size() == 0) && (writeCharacteristicQueue.size() == 0))
            mGatt.readCharacteristic(c);
    }
}
