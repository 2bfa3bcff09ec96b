/*
 * Shows live readings from the BLE devices passed in the launching intent, with one row per device
 * and a shared line chart holding one line per device. onCreate reads the device list and builds
 * the drawer menu and chart. It then checks each row's connect toggle on a staggered delay, and
 * the toggle's listener clears the chart and subscribes to that device's notify characteristic
 * through BleManager. Each notification is decoded by getDatas, mapped through that device's
 * calibration in correct_values, turned into a raw or difference value by getPoint, and appended
 * to the device's line with x in seconds since mStart; the chart redraws at most every DELAY ms.
 * All per-device arrays share the device's index in myBleDevices, and ObserverManager callbacks
 * find a row by MAC to enable or disable it.
 */
package com.clj.ble.operation;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.clj.ble.R;
import com.clj.ble.adapter.MyAdapter;
import com.clj.ble.com.CommonUtils;
import com.clj.ble.com.Item;
import com.clj.ble.com.MyBleDevice;
import com.clj.ble.com.Observer;
import com.clj.ble.com.ObserverManager;
import com.clj.ble.com.SharePreferenceUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.linheimx.app.library.adapter.DefaultValueAdapter;
import com.linheimx.app.library.adapter.IValueAdapter;
import com.linheimx.app.library.charts.LineChart;
import com.linheimx.app.library.data.Entry;
import com.linheimx.app.library.data.Line;
import com.linheimx.app.library.data.Lines;
import com.linheimx.app.library.model.HighLight;
import com.linheimx.app.library.model.XAxis;
import com.linheimx.app.library.model.YAxis;
import com.linheimx.app.library.utils.RectD;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CharacterActivity extends AppCompatActivity implements Observer {
    public static final String KEY_DATA = "key_data";
    /**
     * Milliseconds, used both as the step between the staggered notification opens in initView and
     * as the minimum gap between chart refreshes in onCharacteristicChanged.
     */
    private static final long DELAY = 100;
    public static final String DEVICE_NAME = "dev_name";
    Toolbar mToolbar;

    DrawerLayout mDrawerLayout;

    ListView mList_left_drawer;

    LineChart mLineChart;

    private LinearLayout mContainer;
    RadioGroup mRadioGroup;
    TextView mRightText;

    private Handler mHandler = new Handler();

    /**
     * Time origin for chart x values, reset by clearLines so every line restarts at x = 0 after a
     * mode change or a new subscription.
     */
    private long mStart = 0;
    /**
     * mBegin is the time of the latest notification and mEnd the time of the last chart refresh on
     * the UI thread; their gap decides whether init() is posted.
     */
    private long mBegin = 0;
    private long mEnd = 0;

    MyAdapter<Item> myAdapter = null;
    private Boolean mValueType = false; //为false表示实时， 为true表示差值
    private double last_values[] = null; //记录上一刻的值，用来计算差值-速度
    /**
     * Per device, index 0 is before_max, 1 before_min, 2 after_max and 3 after_min; the defaults
     * 90, 0, 90, 0 make computeCorrectValue return its input unchanged.
     */
    private double correct_values[][] = null; //记录两组数据，用以校准         before_max  before_min  after_max   after_min
    Line[] mLines = null;
    /**
     * Each entry is set true by initDefaultData, and setDrawLines builds and adds a line only for
     * true entries.
     */
    boolean[] checkFlag = null;
    /**
     * When an entry is true, computeCorrectValue applies that device's calibration to every
     * incoming value.
     */
    boolean[] correctFlag = null;
    /**
     * 蓝牙设备
     */
    private List<MyBleDevice> myBleDevices;

    private ArrayList<Item> mMenuLists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawerlayout_main);

        // initData has to run first because initView and every listener index the per-device
        // arrays it allocates.
        initData();
        // initData has finished the activity when no device list arrived.
        if (isFinishing()) return;
        initBar();
        initView();
        initBle();
        // Registration lets ReConnected and disConnected reach this activity; onDestroy removes
        // it.
        ObserverManager.getInstance().addObserver(this);
    }

    //初始化蓝牙设备
    private void initBle() {
        // Repeats the empty-list check from initData, so a missing list finishes the activity
        // whichever path reaches it.
        if (myBleDevices == null || myBleDevices.size() == 0) {
            CommonUtils.toast(this, getString(R.string.bluetooth_device_fail));
            finish();
        }
    }

    private void initBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.mipmap.ic_drawer);  //设置navigationIcon
        initListMenu();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        mToolbar.setTitle(getResources().getString(R.string.angle_list));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The navigation icon opens the START drawer that holds the menu list built in
        // initListMenu.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });
    }

    /**
     * The listeners below read mDrawerLayout only when clicked, so it may still be unassigned
     * while this method runs. initBar assigns it right after this call.
     */
    private void initListMenu() {
        mMenuLists = new ArrayList<>();
        mList_left_drawer = (ListView) findViewById(R.id.list_left_drawer);
        mRightText = (TextView) findViewById(R.id.right_child_btn);
        mRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(GravityCompat.END);
            }
        });
        mMenuLists.add(new Item(R.mipmap.iv_menu_realtime, "first"));
        mMenuLists.add(new Item(R.mipmap.iv_menu_alert, "second"));
        mMenuLists.add(new Item(R.mipmap.iv_menu_trace, "third"));
        mMenuLists.add(new Item(R.mipmap.iv_menu_settings, "four"));
        // The anonymous adapter binds each Item's icon and name into the item_list row layout.
        myAdapter = new MyAdapter<Item>(mMenuLists, R.layout.item_list) {
            @Override
            public void bindView(MyAdapter.ViewHolder holder, Item obj) {
                holder.setImageResource(R.id.img_icon, obj.getIconId());
                holder.setText(R.id.txt_content, obj.getIconName());
            }
        };
        mList_left_drawer.setAdapter(myAdapter);
        // A menu click opens the END drawer and shows the chosen item's name in mRightText;
        // tapping that text closes the drawer again.
        mList_left_drawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.openDrawer(GravityCompat.END);
                mRightText.setText(mMenuLists.get(position).getIconName());
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The exit item goes through onBackPressed, and the super call still runs, so its result
        // is what gets returned.
        if (id == R.id.menu_exit) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        //初始化图表
        mLineChart = (LineChart) findViewById(R.id.suit_line);
        setChartData(mLineChart);
        mContainer = (LinearLayout) findViewById(R.id.container);
        //所有设备的值
        for (int i = 0; i < myBleDevices.size(); i++) {
            View deviceView = initDeviceViews(null, this, i);
            // This replaces the ViewHolder tag set in initDeviceViews with the MAC that
            // childViewEnable matches against. Rows are always built with a null convertView here,
            // so the holder is never read back from the tag.
            deviceView.setTag(myBleDevices.get(i).getDevice().getMac());
            mContainer.addView(deviceView);
            mContainer.addView(getDivider());

            final ToggleButton btn_connect = (ToggleButton) deviceView.findViewById(R.id.toggleButton_connect);
            // open the notifications one device after another
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checking the toggle runs its listener, which resets the time origin, rebuilds
                    // the lines and opens the notification once.
                    btn_connect.setChecked(true);
                }
            }, DELAY * i + DELAY / myBleDevices.size());

        }
        mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // Selecting btn_zero switches to difference mode and any other button switches back to raw
        // values. Either change empties all lines and restarts the time origin, so old and new
        // kinds of values never share a line.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.btn_zero) {
                    mValueType = true;
                } else {
                    mValueType = false;
                }
                clearLines();
            }
        });
    }


    private TextView getDivider() {
        TextView divider = new TextView(this);
        divider.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        divider.setHeight(2);
        divider.setBackgroundColor(Color.GRAY);
        return divider;
    }

    /**
     * Builds the row for device po and wires its toggles to the subscription and calibration
     * logic. When a convertView is given, its ViewHolder is taken from the tag and no views are
     * inflated.
     */
    private View initDeviceViews(View convertView, Context context, final int po) {
        ViewHolder holder = null;

        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(context, R.layout.device_item_list, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.txt_name = (TextView) convertView.findViewById(R.id.device_name);
            holder.txt_value = (TextView) convertView.findViewById(R.id.device_value);
            holder.btn_connect = (ToggleButton) convertView.findViewById(R.id.toggleButton_connect);
            holder.btn_correct = (ToggleButton) convertView.findViewById(R.id.toggleButton_correct);
            // The correction toggle is hidden, but its listeners are still attached below.
            holder.btn_correct.setVisibility(View.GONE);
        }
        final ViewHolder holder2 = holder;

        final MyBleDevice myBleDevice = myBleDevices.get(po);
        if (myBleDevice != null) {
            String name = myBleDevice.getName();
            holder2.txt_name.setText(name);
            // po % 7 picks the same colour index that setDrawLines gives the chart line, so a
            // row's text matches its line, and devices 0 and 7 share a colour.
            holder2.txt_name.setTextColor(getResources().getIntArray(R.array.colors)[po % 7]);
            // The correction toggle's listener parses this text with Double.valueOf, so it must
            // always hold a plain number. Locale.CHINA formatting writes '.' as the decimal
            // separator, which that parse accepts.
            holder2.txt_value.setText("0");
            holder2.txt_value.setTextColor(getResources().getIntArray(R.array.colors)[po % 7]);
        }
        holder2.txt_value.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });
        // Checking the toggle clears every device's line and restarts time before subscribing;
        // unchecking stops this device's notification.
        holder2.btn_connect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    clearLines();
                    OpenBleNotify(myBleDevice.getDevice(), context, holder2.btn_connect, holder2.txt_value, true, po);
                } else {
                    OpenBleNotify(myBleDevice.getDevice(), context, holder2.btn_connect, holder2.txt_value, false, po);
                }
            }
        });
        // The long press stops the device's notification first, which freezes the shown value
        // while the dialog's min and max views store it.
        holder2.btn_correct.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                OpenBleNotify(myBleDevice.getDevice(), context, holder2.btn_connect, holder2.txt_value, false, po);
                InputCorrectValue(context, holder2.btn_correct, holder2.txt_value, myBleDevice.getSn());
                return false;
            }
        });
        // Switching calibration on or off converts the value already shown, and empties all lines
        // so calibrated and uncalibrated points are not mixed.
        holder2.btn_correct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                clearLines();
                correctFlag[po] = isChecked;
                // Double.valueOf throws NumberFormatException if the shown text is not a number.
                double newValue = Double.valueOf(holder2.txt_value.getText().toString());
                if (isChecked) {
                    // Example: stored before_max 80 and before_min 10 with after defaults 90 and 0
                    // turn a shown 24 into 0 + (24 - 10) / 70 * 90 = 18.0.
                    getCorrectValue(myBleDevice.getSn(), po);
                    newValue = computeCorrectValue(newValue, po);
                    holder2.txt_value.setText(String.format(Locale.CHINA, "%.1f", newValue));
                } else {
                    // The reset runs before backSrcValue, so the inverse uses the default 90, 0,
                    // 90, 0 values and gives back the shown number unchanged.
                    clearCorrectFlag(po);
                    newValue = backSrcValue(newValue, po);
                    holder2.txt_value.setText(String.format(Locale.CHINA, "%.1f", newValue));
                }
            }
        });
        return convertView;
    }

    /**
     * Finds the notify characteristic in two passes: first the service that holds one, then the
     * characteristic inside that service. Returns null for a null device, a missing gatt or no
     * match.
     */
    private BluetoothGattCharacteristic getCharacteristic(BleDevice bleDevice, Context context) {
        if (bleDevice == null) {
            CommonUtils.toast(context, context.getResources().getString(R.string.bluetooth_device_fail));
            return null;
        }
        BluetoothGattService mBluetoothGattService = null;
        BluetoothGattCharacteristic mCharacteristic = null;
        // BleManager returns no gatt for a device it holds no connection to, which leaves the
        // service null and the result null.
        BluetoothGatt mBleGatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
        if (mBleGatt != null) {
            // pick the service holding a notify-only characteristic
            for (BluetoothGattService service : mBleGatt.getServices()) {
                for (BluetoothGattCharacteristic tempCharacteristic : service.getCharacteristics()) {
                    // The match is an exact compare, so only a characteristic whose sole property
                    // is notify qualifies. When several services hold one, the last service
                    // in the list wins.
                    if (tempCharacteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                        mBluetoothGattService = service;
                    }
                }
            }
        }
        if (mBluetoothGattService == null) {
            return null;
        }
        // Within the chosen service, the last characteristic whose properties equal exactly
        // PROPERTY_NOTIFY is returned.
        for (BluetoothGattCharacteristic tempCharacteristic : mBluetoothGattService.getCharacteristics()) {
            if (tempCharacteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                mCharacteristic = tempCharacteristic;
            }
        }
        return mCharacteristic;
    }

    /**
     * Subscribes to or unsubscribes from the device's notify characteristic and keeps the toggle
     * in step with the outcome. po selects the device's line, calibration and last value.
     */
    private void OpenBleNotify(final BleDevice bleDevice, final Context context, final ToggleButton button, final TextView textView, boolean isOpen, final int po) {
        final BluetoothGattCharacteristic mCharacteristic = getCharacteristic(bleDevice, context);
        // Unchecking here runs the toggle's listener once more. That call lands in this same
        // branch and stops, because the toggle is already unchecked.
        if (bleDevice == null || mCharacteristic == null) {
            button.setChecked(false);
            return;
        }
        if (isOpen) {
            // The subscription is keyed by the service and characteristic UUID strings, which are
            // the same pair that stopNotify and closeAllBle pass to end it.
            BleManager.getInstance().notify(bleDevice, mCharacteristic.getService().getUuid().toString(),
                    mCharacteristic.getUuid().toString(),
                    new BleNotifyCallback() {

                        @Override
                        public void onNotifySuccess() {
                            CommonUtils.toast(CharacterActivity.this, getResources().getString(R.string.connect_success));
                            // Every open starts with the toggle checked, so this runs no listener.
                            button.setChecked(true);
                        }

                        @Override
                        public void onNotifyFailure(final BleException exception) {
                            CommonUtils.toast(CharacterActivity.this, getResources().getString(R.string.connect_fail));
                            button.setChecked(false);
                        }

                        @Override
                        public void onCharacteristicChanged(byte[] data) {
                            // Each notification is decoded, calibrated, run through getPoint and
                            // stored before the throttled redraw. A frame that getDatas rejects
                            // returns before any state changes except mBegin.
                            mBegin = System.currentTimeMillis();
                            double srcValue = getDatas(mCharacteristic.getValue());
                            if (Double.isNaN(srcValue)) return;
                            double newValue = computeCorrectValue(srcValue, po);
                            newValue = getPoint(newValue, po);
                            // x is seconds since mStart, for example 2.5 for a notification 2500
                            // ms after the last clearLines.
                            mLines[po].addEntry(new Entry(getFormatMMSS(System.currentTimeMillis()), newValue));
                            textView.setText(String.format(Locale.CHINA, "%.1f", newValue));
                            // refresh the chart at most every DELAY ms
                            if (mBegin - mEnd > DELAY) {
                                // init() touches chart views, so it is posted to the UI thread.
                                // mEnd is only updated once that post runs, so several quick
                                // notifications can each post a refresh before it does.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        init();
                                        mEnd = System.currentTimeMillis();
                                    }
                                });

                            }
                        }
                    });
        } else {
            // Unsubscribing leaves the line's entries in place; only a later clearLines empties
            // them.
            BleManager.getInstance().stopNotify(bleDevice,
                    mCharacteristic.getService().getUuid().toString(), mCharacteristic.getUuid().toString());
            button.setChecked(false);
        }
    }

    /**
     * InputCorrectValue 数值校准
     *
     * @param context
     * @param button
     * @param textValue
     * @param sn
     */
    public void InputCorrectValue(Context context, ToggleButton button, final TextView textValue, String sn) {
        View view = LayoutInflater.from(context).inflate(R.layout.correct_layout, null);
        TextView dialog_title = (TextView) view.findViewById(R.id.dialog_title);
        dialog_title.setText(sn + "   " + context.getResources().getString(R.string.correct));
        LinearLayout value_layout = (LinearLayout) view.findViewById(R.id.correct_value);
        final TextView minValueTextView = (TextView) value_layout.findViewById(R.id.min);
        final TextView maxValueTextView = (TextView) value_layout.findViewById(R.id.max);
        // Stored values are read back as strings, with "90" and "0" as defaults, and
        // Double.valueOf below throws NumberFormatException if a stored string is not numeric.
        String max = String.valueOf(SharePreferenceUtils.get(context, sn, "bluetooth_before_max", "90"));
        String min = String.valueOf(SharePreferenceUtils.get(context, sn, "bluetooth_before_min", "0"));
        if (Math.abs(Double.valueOf(max) - 90) > 0.01) {
            maxValueTextView.setBackgroundColor(context.getResources().getColor(R.color.button_checked_color));
        }
        if (Math.abs(Double.valueOf(min) - 0) > 0.01) {
            minValueTextView.setBackgroundColor(context.getResources().getColor(R.color.button_checked_color));
        }
        AlertDialog.Builder alterDialog = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        alterDialog.setView(view);
        alterDialog.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                boolean max_saved = false;
                boolean min_saved = false;
                boolean isSetCorrect = false;
                String max = String.valueOf(SharePreferenceUtils.get(context, sn, "bluetooth_before_max", "90"));
                String min = String.valueOf(SharePreferenceUtils.get(context, sn, "bluetooth_before_min", "0"));
                if (Math.abs(Double.valueOf(max) - 90) > 0.01) {
                    max_saved = true;
                }
                if (Math.abs(Double.valueOf(min) - 0) > 0.01) {
                    min_saved = true;
                }
                if (Double.valueOf(max) > Double.valueOf(min)) {
                    isSetCorrect = true;
                }
                if (max_saved && min_saved && isSetCorrect) {
                    CommonUtils.toast(context, context.getString(R.string.after_correct));
                }
            }
        });
        alterDialog.setNeutralButton(context.getResources().getString(R.string.clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clear removes every stored value for sn and unchecks the correction toggle. If
                // that toggle was checked, its listener resets this device's correct_values to the
                // defaults.
                SharePreferenceUtils.clear(context, sn);
                button.setChecked(false);
                CommonUtils.toast(context, context.getResources().getString(R.string.has_clear));
            }
        });
        alterDialog.setCancelable(true);
        final AlertDialog dialog = alterDialog.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Dialog buttons can only be fetched after show(), which is why the colours are set here.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(context.getResources().getColor(R.color.main_text_color));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.main_text_color));

        // Tapping stores the currently shown value for this sn as before_max, and highlights the
        // view once it holds a value.
        maxValueTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String value = textValue.getText().toString();
                SharePreferenceUtils.put(context, sn, "bluetooth_before_max", value);
                maxValueTextView.setBackgroundColor(context.getResources().getColor(R.color.button_checked_color));
            }
        });
        // Tapping stores the currently shown value as before_min.
        minValueTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String value = textValue.getText().toString();
                SharePreferenceUtils.put(context, sn, "bluetooth_before_min", value);
                minValueTextView.setBackgroundColor(context.getResources().getColor(R.color.button_checked_color));
            }
        });
    }

    /**
     * Every per-device array gets one slot per device, and their shared index is the device's
     * position in the intent's list.
     */
    private void initData() {
        myBleDevices = getIntent().getParcelableArrayListExtra(KEY_DATA);
        if (myBleDevices == null || myBleDevices.size() == 0) {
            CommonUtils.toast(this, getString(R.string.bluetooth_device_fail));
            finish();
        } else {
            last_values = new double[myBleDevices.size()];
            correct_values = new double[myBleDevices.size()][4]; //两组数据  最大值最小值，最大值最小值
            mLines = new Line[myBleDevices.size()];
            checkFlag = new boolean[myBleDevices.size()];
            correctFlag = new boolean[myBleDevices.size()];
            initDefaultData(myBleDevices.size());
        }
    }

    /**
     * Even columns (the max values) get 90 and odd columns (the min values) get 0, which makes the
     * calibration an identity map. Every line starts visible and uncalibrated.
     */
    private void initDefaultData(int size) {
        for (int i = 0; i < size; i++) {
            last_values[i] = 0;
            mLines[i] = new Line();
            checkFlag[i] = true;
            correctFlag[i] = false;
            for (int j = 0; j < correct_values[i].length; j++) {
                if (j % 2 == 0) {
                    correct_values[i][j] = 90;
                } else {
                    correct_values[i][j] = 0;
                }

            }
        }
    }

    /**
     * Empties each line's entries and restarts the time origin. setDrawLines then replaces every
     * flagged Line object with a new one anyway.
     */
    private void clearLines() {
        for (Line item : mLines) {
            if (item != null && item.getEntries() != null) {
                item.getEntries().clear();
            }
        }
        mStart = System.currentTimeMillis();
        setDrawLines(checkFlag);

    }

    /**
     * getPoint
     * 判断该显示什么值
     *
     * @param newValue
     * @return
     */
    private double getPoint(double newValue, int po) {
        if (mValueType) {   //返回差值
            newValue = newValue - last_values[po];
        } else {    //返回示数
            last_values[po] = newValue;
        }
        return newValue;
    }

    /**
     * 格式化分秒
     *
     * @param timeMillis
     * @return
     */
    public double getFormatMMSS(Long timeMillis) {
        return (timeMillis - mStart) * 0.001;
    }

    /**
     * 图表配置
     *
     * @param lineChart
     */
    private void setChartData(LineChart lineChart) {

        // highLight 点击显示
        HighLight mHighLight = lineChart.get_HighLight1();
        mHighLight.setHighLightColor(getResources().getColor(R.color.highlight_color));
        mHighLight.setEnable(true);
        mHighLight.setxValueAdapter(new IValueAdapter() {
            @Override
            public String value2String(double value) {
                return String.format(Locale.CHINA, "X: %.1f", value);
            }
        });
        mHighLight.setyValueAdapter(new IValueAdapter() {
            @Override
            public String value2String(double value) {
                return String.format(Locale.CHINA, "Y: %.1f", value);
            }
        });
        mHighLight.setHintColor(getResources().getColor(R.color.main_text_color));

        // XAxis 属性设置
        XAxis mXAxis = lineChart.get_XAxis();

        mXAxis.set_unit(getResources().getString(R.string.time));
        mXAxis.set_ValueAdapter(new DefaultValueAdapter(1));
        mXAxis.setLabelColor(getResources().getColor(R.color.main_text_color));
        mXAxis.setAxisColor(Color.GRAY);
        mXAxis.setUnitColor(getResources().getColor(R.color.button_checked_color));

        // YAxis 属性设置
        YAxis mYAxis = lineChart.get_YAxis();
        mYAxis.set_unit(getResources().getString(R.string.angle));
        mYAxis.set_ValueAdapter(new DefaultValueAdapter(2));
        mYAxis.setLabelColor(getResources().getColor(R.color.main_text_color));
        mYAxis.setAxisColor(Color.GRAY);
        mYAxis.setUnitColor(getResources().getColor(R.color.button_checked_color));
    }

    /**
     * Builds a new Line for each flagged index, replacing the entry in mLines, so callbacks add to
     * the new objects. Colours use i % 7 to match the row text.
     */
    public void setDrawLines(boolean flag[]) {
        mLineChart.notifyDataChanged();
        Lines lines = new Lines();
        for (int i = 0; i < flag.length; i++) {
            if (flag[i]) {
                mLines[i] = new Line();
                mLines[i].setLineColor(getResources().getIntArray(R.array.colors)[i % 7]);
                mLines[i].setDrawCircle(true);
                mLines[i].setCircleR(2);
                mLines[i].setLineWidth(1);
                lines.addLine(mLines[i]);
            }
        }
        mLineChart.invalidate();
        mLineChart.clearData();
        mLineChart.setLines(lines);
    }

    /**
     * Redraws the chart when it has lines. Once x passes 10 s, the viewport slides to show the
     * latest 10 seconds; for example, an mXMax of 14.3 shows 4.3 to 14.3.
     */
    public void init() {

        if (mLineChart == null || mLineChart.getlines() == null || mLineChart.getlines().getLines() == null)
            return;

        if (mLineChart.getlines().getLines().size() > 0) {
            {
                mLineChart.notifyDataChanged();
                // keep the last 10 seconds in view
                if (mLineChart.getlines().getmXMax() > 10) {
                    RectD rect = mLineChart.get_currentViewPort();
                    rect.right = mLineChart.getlines().getmXMax();
                    rect.left = rect.right - 10;
                    mLineChart.set_currentViewPort(rect);
                }
            }

            mLineChart.invalidate();

        }
    }

    /**
     * getData 获取信息
     *
     * @param datas
     * @return
     */
    public double getDatas(byte[] datas) {
        ArrayList<Double> result = new ArrayList<>();

        float[] resultValues = new float[9];
        if (datas != null && datas.length == 20 && datas[1] == 0x61) {

            int j = 0;
            for (int i = 0; i < resultValues.length; i++) {
                // 位运算
                resultValues[i] = (datas[j + 3] << 8) | (datas[j + 2] & 0xFF);
                j += 2;
            }
            // ax
            for (int i = 0; i < 3; i++) {
                resultValues[i] /= 32768d;
                resultValues[i] *= 16d;
            }
            // wx
            for (int i = 3; i < 6; i++) {
                resultValues[i] /= 32768d;
                resultValues[i] *= 2000d;
            }
            // Scaled by 180 / 32768, so a raw 16384 becomes 90.0 and -16384 becomes -90.0. Only
            // these last three values reach result.
            for (int i = 6; i < 9; i++) {
                resultValues[i] /= 32768d;
                resultValues[i] *= 180d;
            }

            result.add((double) resultValues[6]);
            result.add((double) resultValues[7]);
            result.add((double) resultValues[8]);
        }
        // Index 1 of the result is resultValues[7], taken from bytes 16 and 17. A rejected frame
        // gives NaN.
        return result.isEmpty() ? Double.NaN : result.get(1);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeAllBle();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ObserverManager.getInstance().deleteObserver(this);
    }

    /**
     * Looks up each device's characteristic again and skips any device for which none is found,
     * such as one with no gatt.
     */
    public void closeAllBle() {
        for (int i = 0; i < myBleDevices.size(); i++) {
            BluetoothGattCharacteristic mCharacteristic = getCharacteristic(myBleDevices.get(i).getDevice(), this);
            if (mCharacteristic != null)
                BleManager.getInstance().stopNotify(myBleDevices.get(i).getDevice(),
                        mCharacteristic.getService().getUuid().toString(),
                        mCharacteristic.getUuid().toString());
        }
    }

    /**
     * Marks every line as hidden for the next setDrawLines call.
     */
    private void clearCheckFlag() {
        for (int i = 0; i < checkFlag.length; i++) {
            checkFlag[i] = false;
        }
    }

    /**
     * Restores the default 90, 0, 90, 0 values for one device, making its calibration an identity
     * map.
     */
    private void clearCorrectFlag(int po) {

        for (int i = 0; i < correct_values[po].length; i++) {
            if (i % 2 == 0) {
                correct_values[po][i] = 90;
            } else {
                correct_values[po][i] = 0;
            }
        }
    }

    /**
     * Maps src_value linearly from [before_min, before_max] onto [after_min, after_max]. Example:
     * before 10..80 and after 0..90 turn 24 into 0 + 14 / 70 * 90 = 18.
     */
    private double computeCorrectValue(double src_value, int po) {
        double newValue = src_value;
        if (correctFlag[po]) {

            newValue = correct_values[po][3] + (src_value - correct_values[po][1])
                    / (correct_values[po][0] - correct_values[po][1])
                    * (correct_values[po][2] - correct_values[po][3]);
        }
        return newValue;
    }

    /**
     * Inverse of computeCorrectValue using the same four values; for example, 18 with before
     * 10..80 and after 0..90 gives 10 + 18 / 90 * 70 = 24.
     */
    private double backSrcValue(double src_value, int po) {
        double newValue = src_value;
        newValue = correct_values[po][1] + (src_value - correct_values[po][3])
                / (correct_values[po][2] - correct_values[po][3])
                * (correct_values[po][0] - correct_values[po][1]);
        return newValue;

    }

    /**
     * Loads the stored calibration only when before_max or before_min differs from its default by
     * more than 0.01; otherwise correct_values keeps its current contents. The after values
     * default to 90 and 0.
     */
    public void getCorrectValue(String sn, int po) {
        double before_max = Double.valueOf(SharePreferenceUtils.get(this, sn, "bluetooth_before_max", "90").toString());
        double before_min = Double.valueOf(SharePreferenceUtils.get(this, sn, "bluetooth_before_min", "0").toString());
        double after_max = Double.valueOf(SharePreferenceUtils.get(this, sn, "bluetooth_after_max", "90").toString());
        double after_min = Double.valueOf(SharePreferenceUtils.get(this, sn, "bluetooth_after_min", "0").toString());
        if (Math.abs(before_max - 90) > 0.01 || Math.abs(before_min - 0) > 0.01) {
            correct_values[po][0] = before_max;
            correct_values[po][1] = before_min;
            correct_values[po][2] = after_max;
            correct_values[po][3] = after_min;

        }
    }

    @Override
    public void ReConnected(BleDevice bleDevice) {
        childViewEnable(true, bleDevice);
    }


    @Override
    public void disConnected(BleDevice bleDevice) {
        childViewEnable(false, bleDevice);
    }

    /**
     * Finds rows whose tag equals the device's MAC exactly, then finds the device's index in
     * myBleDevices with a case-insensitive compare. A row is disabled or enabled even when no
     * index matches.
     */
    private void childViewEnable(boolean enable, BleDevice bleDevice) {
        if (mContainer != null) {
            for (int i = 0; i < mContainer.getChildCount(); i++) {
                boolean bl = bleDevice.getMac().equals(mContainer.getChildAt(i).getTag());
                if (bl) {
                    View childAt = mContainer.getChildAt(i);
                    ToggleButton button = (ToggleButton) childAt.findViewById(R.id.toggleButton_connect);
                    TextView value = (TextView) childAt.findViewById(R.id.device_value);
                    mContainer.getChildAt(i).setEnabled(enable);

                    for (int j = 0; j < myBleDevices.size(); j++) {
                        if (bleDevice.getMac().equalsIgnoreCase(myBleDevices.get(j).getDevice().getMac())) {
                            if (value != null && button != null) {
                                // Reconnection checks the toggle, whose listener reopens
                                // notification; disconnection stops it, using the device's index
                                // in myBleDevices.
                                if (enable) button.setChecked(true);
                                else OpenBleNotify(bleDevice, this, button, value, false, j);
                            }
                        }
                    }

                }
            }
        }
    }

    private void changeAllCheckButtonStatus() {
    }

    /**
     * Holds a row's four views so that a reused row's views can be taken from its tag without
     * looking them up again.
     */
    static class ViewHolder {
        TextView txt_name;
        TextView txt_value;
        ToggleButton btn_connect;
        ToggleButton btn_correct;
    }
}
