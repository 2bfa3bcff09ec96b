/*
 * Provides an on-screen editor for a game-controller layout: the user places key buttons, two
 * joysticks, macro-step buttons and pop-key halves, sets their properties, and saves the result to
 * a private file and to a connected BLE device. The BleDevice constructor looks up two GATT
 * characteristics, sends command 0xa1 and subscribes to notifications; the 0xa1 reply fills
 * dataModelkey, reads the local file and rebuilds the buttons from dataBuffer and macroBuffer.
 * Layout state lives in the shared byte arrays dataBuffer, macroBuffer and macro_key_step plus
 * arrayListKeyButton, which mirrors the buttons added to rl_container. Saving converts every
 * button into a 750 by 1334 reference grid, writes the file, then streams the arrays in 16-byte
 * chunks under command 0xa4, each write success sending the next chunk. startWriteData and
 * last_comd_ok block menu actions while an exchange is running, and static fields share screen
 * size, mode flags and save state with other code.
 */
package com.rennorix.assistant.widget;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.rennorix.assistant.MainActivity;
import com.rennorix.assistant.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ManagerPanelLayout extends RelativeLayout implements View.OnClickListener {

    /**
     * Display rotation from the last query of the default display; 0 is the natural orientation
     * and every other value is treated as rotated by each coordinate conversion in this class.
     */
    static public  int angleScreen=0;
    /**
     * Set whenever the layout is edited and cleared when the last 0xa4 chunk is written;
     * set_cur_save_state shows it on the save icon.
     */
    static public  boolean fg_need_save=false;

    private View ManagerPanelView;

    /**
     * Set by check_macro_key when the selected key's prop bits 4-6 hold the value 6 (prop & 0x70
     * == 0x60), which this class treats as the pop-window mode.
     */
    private boolean flag_pop_key=false;
    /**
     * Either 1 or 2, set right before createJoystick(4, ...) so the new pop-key half is labelled
     * "-D" or "-U" and stores that number as its macro step.
     */
    private byte set_pop_step=0;
    /**
     * Prop byte of the key being handled; disp_macro_check and close_macro_check read bits 4-6 of
     * it as a 1-based macro group number, 0 meaning no group.
     */
    private int fx_prop_bak=0;
    /**
     * True while the main menu is shown, false while it is collapsed to open_my_icon; closing a
     * property panel reopens the menu only when this is true.
     */
    private boolean open_close=true;

    /**
     * Static so the static set_cur_save_state can swap its image without an instance.
     */
    static public ImageView btn_save;
    private ImageView btn_close_key_porp,btn_close_macro_porp,btn_close_joy_porp,open_my_icon;
    private ImageView btn_open_close, btn_add,btn_leftjoystick,btn_rightjoystick,btn_zoomin,btn_zoomout;
    private ImageView btn_delete,deleteall,btn_prop_id,btn_test_id_open,btn_test_id,btn_close;
    public LinearLayout ll_prop_setting, macro_prop_setting;
    public RelativeLayout joy_prop_setting;
    private RelativeLayout rl_con_menu_main;
    private RelativeLayout rl_container;

    private RadioGroup rg_prop,rg_prop_joy,rg_prop_sen;
    private RadioButton rb_click,rb_batter,rb_key_dir,rb_pop_window,rb_key_dir_l;
    private RadioButton rb_joy_draw,rb_joy_round,rb_joy_sen_v1,rb_joy_sen_v2,rb_joy_sen_v3,rb_joy_sen_v4,rb_joy_sen_v5;
    private CheckBox rb_joy_center;
    /**
     * Every button made by createJoystick, in creation order; each removal here is paired with
     * removeView on rl_container. back_button_select_id and myviewid hold positions in this list,
     * so any removal before them shifts what they point at.
     */
    private List<KeyButton> arrayListKeyButton = new ArrayList<>();
    private KeyButton createdButtonView;
    private Button macro_add_count,macro_dec_count,macro_bt_save,macro_bt_cancel;
    private TextView marco_title_name,marco_delay_time,marco_hold_time;

    static private Context mContext;
    public TextView my_menu_key_name;
    private TextView menu_joy_name,macro_step_sum,save_title_x;
    private android.widget.CheckBox macro_loop_pr;
    private SeekBar seek_delay_time,seek_hold_time;
    /**
     * True when the file-loaded dataBuffer has 0x12 in byte 1; then disp_059_init_key and
     * disp_macro_check use stored coordinates directly instead of scaling them from the reference
     * grid.
     */
    private boolean cur_058_init=false;
    /**
     * Joystick type (0 left, 1 right) whose property panel is open; the joystick radio-group
     * listeners change only the first button of this type.
     */
    private byte cur_joy_flag=0;

    /**
     * Joystick size is kept in the button's idr byte and shown at scale (64 + idr) / 128, so 64
     * gives 1.0; zooming moves it by scale_step between scale_mix and scale_max, for example 64 +
     * 8 = 72 gives 136 / 128 = 1.0625.
     */
    private byte scaleXYLeft=64;
    private byte scaleXYRight=64;
    private byte scale_step=8;
    private byte scale_max=120;
    private byte scale_mix=32;
    /**
     * Longer screen side in pixels at the last save; kept in the file trailer.
     */
    private int real_lcd_max=1920;

    private RelativeLayout.LayoutParams joystickparams;
    private boolean fg_check_center=false;

    private boolean fg_lcd_dir_0 =true;
    /**
     * Test mode flag, static so other code can see it; while set, dispatchTouchEvent traces
     * touches and onDraw paints crosshairs.
     */
    public static  boolean my_test_mode_flag=false;
    /**
     * Command byte of the last write; the write and notify callbacks both switch on it to decide
     * what a reply means, so it must be set before writeBleData is called.
     */
    private int commond_writeValue=0;
    /**
     * Five bytes from the 0xa1 reply: byte 0 is the mode (0x39 to 0x3b set FG_MODE_059), bit 7 of
     * byte 4 enables the left joystick, bit 6 the right one, and its low two bits give
     * cur_ver_macro. They are also the first five bytes of the saved file.
     */
    private byte dataModelkey[]=new byte[5];
    /**
     * For key index 1 to 28, the 1-based macro group assigned by pre_macro_Data, or 0 when the key
     * has no macro steps; saveData uses it to find the macroBuffer slot of each step button.
     */
    private byte macro_id_add[]=new byte[32];
    /**
     * Last 0xa3 reply value; dataOneTime2 is the outgoing chunk packet built by save_one_data.
     */
    private byte dataOneTime[]=new byte[20];
    private byte dataOneTime2[]=new byte[20];
    /**
     * Layout record: byte 0 marker 0xa8, byte 1 rotation, bytes 2-5 short and long screen sides
     * little-endian, then 6-byte records (idr, prop, x low, x high, y low, y high) at offset
     * record*6, where record 1 is the left joystick, 2 the right one and idr+2 a key. Record 30
     * ends at byte 185; 200 bytes go to the file and 12 chunks of 16 bytes to the device.
     */
    private byte dataBuffer[]=new byte[250];
    /**
     * Five macro groups of 100 bytes, each up to 20 steps of 5 bytes (x low, x high, y low, y
     * high, prop); bytes 502 and 507 hold the down and up positions of the pop key. Sent to the
     * device only when cur_ver_macro is 1.
     */
    private byte macroBuffer[]= new byte[512];
    private final int INDEX_LEN = 6;    // 索引对应长度
    /**
     * Write state: 0 after a write is issued, 1 after the write succeeds, 2 after a failure
     * (immediately reset to 0 in that callback), 3 once a matching notification arrives. Menu
     * actions check startWriteData == 2 || last_comd_ok before sending.
     */
    private int startWriteData = 0;
    /**
     * Chunk number of a save transfer: 0-11 come from dataBuffer and 12-43 from macroBuffer.
     */
    private int index_writeValue = 0;
    private int pub_add_center_val=0;
    /**
     * Position in arrayListKeyButton of the button whose property panel was opened last; the panel
     * listeners in initView index the list with it, so they rely on my_prop_sdclick having run
     * first.
     */
    private int back_button_select_id=255;
    /**
     * Positions are stored as if the screen were 750 wide and 1334 tall; for example a stored x of
     * 375 on a 1080-pixel short side becomes 375 * 1080 / 750 = 540.
     */
    private final int SR_SCX_X = 750;   // 分辨率
    private final int SR_SCX_Y = 1334;   // 分辨率
    /**
     * GATT service holding both characteristics; 1001 is used for command writes and their
     * replies, 1002 only for key-press notifications.
     */
    private UUID sk_uuid = UUID.fromString("00001000-e619-419b-bc43-821e71a409b7");
    private UUID sk_uuid1001 = UUID.fromString("00001001-e619-419b-bc43-821e71a409b7");
    private UUID sk_uuid1002 = UUID.fromString("00001002-e619-419b-bc43-821e71a409b7");
    private BluetoothGattService mBluetoothGattService;
    /**
     * Index 0 is the command characteristic, index 1 the key-event characteristic; writeBleData
     * and notifyOpen dereference them, so initGetBleData must have filled them first.
     */
    private BluetoothGattCharacteristic characteristic[] = new BluetoothGattCharacteristic[2];
    private BleDevice mybleDevice;
    /**
     * Time of the last tap on any layout button, shared by all of them, so two taps on different
     * buttons within 300 ms also count as a double tap; a test-mode move resets it to 0.
     */
    private long lastClickTime = 0;
    private boolean bleStateConnect=false;
    /**
     * False while an 0xa3 download or 0xa4 upload is in flight; wite_cmd_over polls it.
     */
    private boolean last_comd_ok=true;
    private int myviewid=100;

    /**
     * Device mode byte; 0x39 to 0x3b cap macro steps at 10 instead of 20.
     */
    private int cur_data_mode=0;
    static public boolean my_center_mode_flag=false;
    /**
     * Step count per key index 1-28, stored in the file; index 0 is forced to 0 by createJoystick.
     * disp_macro_check temporarily counts it up while rebuilding step buttons so each gets the
     * right label.
     */
    private byte macro_key_step[]= new byte[32];
    /**
     * Low two bits of dataModelkey[4]; value 1 extends a save from 12 to 44 chunks so macroBuffer
     * is sent as well.
     */
    public int cur_ver_macro=0;
    public boolean FG_MODE_059=false;

    int  pub_add_center_val_bak=0xff;

    private int paintColor = 0xFFFFFFFF;
    /**
     * Pointer index to the latest touch position in test mode; onDraw paints one crosshair per
     * entry.
     */
    private Map<Integer, TouchPoint> pointMap;
    private Paint line_paint;
    private Toast mToast;

    /**
     * Width and height for the current rotation, refreshed by get_cur_screensize from
     * MainActivity.main_lcd_x and main_lcd_y.
     */
    static public int Screen_Width,Screen_Height;
    /**
     * Position used to place new key buttons, macro steps and pop halves; add_key staggers it,
     * check_macro_key(true) and pop_key_add_check overwrite it with a button position.
     */
    public int fx_buttonX=0;
    public int fx_buttonY=0;
    static public Rect  Screen_Rect = new Rect();

    /**
     * Unlike the BleDevice constructor, this and the next constructor do not inflate the panel or
     * create pointMap and line_paint, which onDraw and the listeners use.
     */
    public ManagerPanelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ManagerPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Order matters: the characteristics are looked up before the write and notifications, which
     * dereference them, and commond_writeValue is 0xa1 before writing so the reply is parsed as a
     * layout handshake. If initGetBleData drops the device, the view is still inflated but the
     * write and notify calls return at once.
     */
    public ManagerPanelLayout(Context context, BleDevice bleDevice) {
        super(context);
        mContext=context;
        if (bleDevice == null ) return;
        this.mybleDevice = bleDevice;
        bleStateConnect=false;
        this.characteristic[0] = null;
        this.characteristic[1] = null;

        // View ids for created buttons restart at 1 for each panel.
        my_btn_falg_id=1;
        this.initGetBleData(bleDevice,sk_uuid1001);
        int rennorix_command=0xa1;
        commond_writeValue=rennorix_command;
        fg_need_save=false;
        startWriteData=0;
        last_comd_ok=true;
        ManagerPanelLayout.set_cur_save_state();
        initView(mContext);
        wite_rennorix_cmd(rennorix_command);
        notifyOpen(bleDevice);
        notifyOpen_1(bleDevice);
    }


    /**
     * Sends the two-byte packet 0xb5 followed by the command and records the command so the
     * callbacks interpret the reply; does nothing without a device.
     */
    private void wite_rennorix_cmd(int Command) {
        if(mybleDevice!=null){
            byte[] writeValue = new byte[]{(byte) 0xb5, (byte) Command};
            startWriteData = 0;
            commond_writeValue=Command;
            writeBleData(mybleDevice, writeValue);
        }
    }



    /**
     * The file name is a fixed prefix plus cur_config_select + 1, so selection 0 writes file 1.
     * Layout is 5 bytes dataModelkey, 200 bytes dataBuffer, 512 bytes macroBuffer, 32 bytes
     * macro_key_step, then a 5-byte trailer, 754 bytes in total, replacing any old file. Errors
     * are only printed.
     */
    private void myfilewrite(){
        String name=  "mocutecfg"+Integer.toString(MainActivity.cur_config_select+1);
        FileOutputStream outStream=null;
        byte defaultbuffer[]=new byte[10];
        // Trailer: marker 0x29, then pub_add_center_val and real_lcd_max little-endian; for
        // example 1920 = 0x0780 is written as 0x80, 0x07.
        defaultbuffer[0]=(byte)(0x29);
        defaultbuffer[1]=(byte)(pub_add_center_val & 0xff);
        defaultbuffer[2]=(byte)(pub_add_center_val >> 8 & 0xff);
        defaultbuffer[3]=(byte)(real_lcd_max & 0xff);
        defaultbuffer[4]=(byte)(real_lcd_max >> 8 & 0xff);

        try {
            outStream = getContext().openFileOutput(name,Context.MODE_PRIVATE);
            outStream.write( dataModelkey,0,5); //前5个是 标识。
            outStream.write( dataBuffer,0,200);
            outStream.write( macroBuffer,0,512);
            outStream.write( macro_key_step,0,32);
            outStream.write( defaultbuffer,0,5);
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the file written by myfilewrite. macro_key_step is zeroed first and dataBuffer[0] set
     * to 0, so when the file is missing, unreadable, or from a different mode the caller sees no
     * layout marker and clears the buttons.
     */
    private void myfileread(){
        String name=  "mocutecfg"+Integer.toString(MainActivity.cur_config_select+1);
        FileInputStream inStream=null;
        byte defaultbuffer[]=new byte[10];

        for(int i=0;i<32;i++) macro_key_step[i] =0;
        try {
            inStream = getContext().openFileInput(name);
            defaultbuffer[0]=0;
            dataBuffer[0]=0;
            inStream.read(defaultbuffer,0,5);
            // The file is accepted only when its first byte equals the current device mode in
            // dataModelkey[0] or is 0x33.
            if(dataModelkey[0]==defaultbuffer[0]||defaultbuffer[0]==0x33){
                inStream.read(dataBuffer,0,200);
                inStream.read( macroBuffer,0,512);
                inStream.read( macro_key_step,0,32);
                inStream.read( defaultbuffer,0,5);
                // Without the 0x29 trailer marker the defaults are Screen_Width and 0.
                if(defaultbuffer[0]==0x29){
                    pub_add_center_val=(defaultbuffer[1] & 0xff) | (defaultbuffer[2]<<8 & 0xff00);
                    real_lcd_max=(defaultbuffer[4]<<8 & 0xff00) | (defaultbuffer[3] & 0xff);
                }else{
                    real_lcd_max=Screen_Width;
                    pub_add_center_val=0;
                }

            }
            inStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            dataBuffer[0]=0;
        }


    }


    /**
     * Picks the save icon from fg_need_save; returns while the view is not yet inflated.
     */
    static  public void set_cur_save_state(){
        if(btn_save==null)return;
        if(fg_need_save){
            btn_save.setImageResource(R.mipmap.btn_save_joystick2);
        }
        else{
            btn_save.setImageResource(R.mipmap.btn_save_joystick1);
        }

    }


    /**
     * Physical height including system bars, from getRealMetrics.
     */
    public static int getRealHight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(outMetrics);
        return  outMetrics.heightPixels;

    }
    /**
     * Calls getRealMetrics through reflection and returns the real height in pixels, or 0 when the
     * call throws.
     */
    public static int getHasVirtualKey(Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display d = windowManager.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        int realHeight;
        try {
            Class<?> c = Class.forName("android.view.Display");
            c.getMethod("getRealMetrics", DisplayMetrics.class).invoke(d, realDisplayMetrics);
            realHeight = realDisplayMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
            realHeight = 0;
        }
        return realHeight;

    }
    /**
     * Starts from the framework boolean config_showNavigationBar, then lets the qemu.hw.mainkeys
     * system property override it: "1" means no bar, "0" means a bar; reflection errors keep the
     * resource value.
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            String navBarOverride = (String) systemPropertiesClass.getMethod("get", String.class)
                    .invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;


    }
    public static boolean isHUAWEI() {
        return Build.MANUFACTURER.equals("HUAWEI");
    }

    //获取NavigationBar的高度
    public static int getNavigationBarHeight(Context context) {
        // The framework navigation_bar_height dimension is returned only when the device has
        // neither a permanent menu key nor a back key; otherwise 0.
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if (!hasMenuKey && !hasBackKey) {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
    /**
     * Uses the static mContext for rotation, so the BleDevice constructor must have run; rotation
     * 0 returns heightPixels, any other rotation widthPixels. Also updates angleScreen.
     */
    public static int getScreenHeight(Context context) {
        int height;
        angleScreen=((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if( angleScreen==0){
            height=getDisplayMetrics(context).heightPixels;
        }else{
            height=getDisplayMetrics(context).widthPixels;
        }

        Log.e("wite_cmd_over", "getDisplayMetrics_height==fx=" + height);
        return height;
    }
    /**
     * Copies the default display's rect size into Screen_Rect. When its bottom equals its right,
     * the two are replaced by MainActivity.main_lcd_x and main_lcd_y ordered by rotation: at
     * rotation 0 the larger value goes to bottom, for example 1080 and 2340 give bottom 2340 and
     * right 1080.
     */
    public static void get_client_screensize(){
        Rect  rect = new Rect();
        Display  dis = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        dis.getRectSize(rect);
        Screen_Rect.top=rect.top;
        Screen_Rect.bottom=rect.bottom;
        Screen_Rect.left=rect.left;
        Screen_Rect.right=rect.right;

        if(Screen_Rect.bottom==Screen_Rect.right){
            angleScreen=((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            int wmx=MainActivity.main_lcd_x;
            int wmy=MainActivity.main_lcd_y;
            if(angleScreen==0){
                if(wmx>wmy){
                    Screen_Rect.bottom = wmx;
                    Screen_Rect.right = wmy;
                }else{
                    Screen_Rect.bottom = wmy;
                    Screen_Rect.right = wmx;
                }
            }else{
                if(wmx>wmy){
                    Screen_Rect.bottom = wmy;
                    Screen_Rect.right = wmx;
                }else{
                    Screen_Rect.bottom = wmx;
                    Screen_Rect.right = wmy;
                }

            }
        }
        Log.e("wite_cmd_over","screen_get_XY_top="+Screen_Rect.top+"_bom="+Screen_Rect.bottom+"_L="+Screen_Rect.left+"_R="+Screen_Rect.right);
    }
    /**
     * Screen size comes from MainActivity.main_lcd_x and main_lcd_y, not the display: at rotation
     * 0 the smaller is the width, otherwise the larger; for example 1080 by 2340 rotated gives
     * width 2340 and height 1080. Most methods call this first because rotation can change between
     * calls.
     */
    public static int get_cur_screensize(){
        int wmx=MainActivity.main_lcd_x;
        int wmy=MainActivity.main_lcd_y;
        angleScreen=((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if(angleScreen==0){
            if(wmx<wmy){
                Screen_Width = wmx;
                Screen_Height = wmy;
            }else{
                Screen_Width = wmy;
                Screen_Height = wmx;
            }
        }else{
            if(wmx<wmy){
                Screen_Width = wmy;
                Screen_Height = wmx;
            }else{
                Screen_Width = wmx;
                Screen_Height = wmy;
            }

        }
        return  angleScreen;

    }
    /**
     * Blocks the calling thread for Length milliseconds.
     */
    private void wite_sleep_over(int Length){
        try {
            Thread.sleep(Length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Polls last_comd_ok every 50 ms and gives up after six sleeps, about 300 ms, blocking the
     * calling thread meanwhile.
     */
    private void wite_cmd_over(){
        int tmp_count=0;
        while (!last_comd_ok){
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
            tmp_count++;
            if(tmp_count>5)break;
        }
    }

    /**
     * With no touch points it only switches the paint to CLEAR and draws nothing; otherwise each
     * point gets a radius-30 circle and full-width and full-height lines through it. Both rotation
     * branches draw the same shapes.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (pointMap.size() == 0) {
            line_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            line_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
            line_paint.setStyle(Paint.Style.FILL);
            TouchPoint point;
            for (Map.Entry<Integer, TouchPoint> entry : pointMap.entrySet()) {
                point = entry.getValue();
                if(angleScreen==0){
                    canvas.drawCircle(point.x,point.y, 30, line_paint);
                    canvas.drawLine(0, point.y, getWidth(), point.y, line_paint);
                    canvas.drawLine(point.x, 0, point.x, getHeight(), line_paint);
                    canvas.drawLine(0, point.y, getWidth(), point.y, line_paint);
                    canvas.drawLine(point.x, 0, point.x, getHeight(), line_paint);
                }
                else{
                    canvas.drawCircle(point.x,point.y, 30, line_paint);
                    canvas.drawLine(0, point.y, getWidth(), point.y, line_paint);
                    canvas.drawLine(point.x, 0, point.x, getHeight(), line_paint);
                    canvas.drawLine(0, point.y, getWidth(), point.y, line_paint);
                    canvas.drawLine(point.x, 0, point.x, getHeight(), line_paint);
                }
            }
        }
    }

    /**
     * 测试模式下在分发时记录触摸点，子按钮消费事件时也能绘制
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The result of myonTouchEvent is ignored, so children still receive every event and can
        // be dragged or tapped while the trace is drawn.
        if(my_test_mode_flag) {
            myonTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns false outside test mode or in center mode. ACTION_DOWN stores the point under key 0,
     * secondary pointers under their pointer index, and ACTION_MOVE overwrites each pointer with
     * its historical and then current position, so only the latest survives; ACTION_UP clears all
     * points.
     */
    public boolean myonTouchEvent(MotionEvent ev) {
        if(!ManagerPanelLayout.my_test_mode_flag)return false;
        if(my_center_mode_flag) return false;
        int actionIndex = ev.getActionIndex();
        int id = ev.getPointerId(actionIndex);
        int index = ev.findPointerIndex(id);
        int pointerCount = ev.getPointerCount();
        int historySize = ev.getHistorySize();
        int act = ev.getActionMasked();
        TouchPoint point;
        switch (act) {
            case MotionEvent.ACTION_DOWN:
                point = new TouchPoint(ev.getX(index), ev.getY(index));
                pointMap.put(0, point);
                break;
            case MotionEvent.ACTION_UP:
                pointMap.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move cancels a pending double tap on the layout buttons.
                lastClickTime = 0;
                int i = 0, j = 0;
                for (i = 0; i < historySize; i++) {
                    for (j = 0; j < pointerCount; j++) {
                        point = new TouchPoint(ev.getHistoricalX(j, i), ev.getHistoricalY(j, i));
                        pointMap.put(j, point);
                    }
                }
                for (j = 0; j < pointerCount; j++) {
                    point = new TouchPoint(ev.getX(j), ev.getY(j));
                    pointMap.put(j, point);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                point = new TouchPoint(ev.getX(index), ev.getY(index));
                pointMap.put(index, point);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pointMap.remove(index);
                break;
            default:
                break;
        }
        if (ev.getPointerCount() == 0) {
            pointMap.clear();
        }
        // Requests onDraw so the crosshairs follow the finger.
        invalidate();
        return true;
    }

    /**
     * Inflates the panel into this view, binds every control, and registers this class as their
     * click listener. The listeners that read back_button_select_id act on whatever button
     * my_prop_sdclick picked last.
     */
    private void initView(Context context) {
        Log.e("ManagerPanelLayout","initView===");

        ManagerPanelView = LayoutInflater.from(context).inflate(R.layout.manager_panel, this);

        rl_container =  (RelativeLayout) ManagerPanelView.findViewById(R.id.rl_container);
        rl_con_menu_main =  (RelativeLayout) ManagerPanelView.findViewById(R.id.rl_con_menu_main);

        macro_prop_setting = (LinearLayout) ManagerPanelView.findViewById(R.id.macro_prop_setting);
        joy_prop_setting = (RelativeLayout) ManagerPanelView.findViewById(R.id.joy_prop_setting);
        ll_prop_setting = (LinearLayout) ManagerPanelView.findViewById(R.id.ll_prop_setting);

        my_menu_key_name = (TextView) ManagerPanelView.findViewById(R.id.menu_key_name);
        menu_joy_name = (TextView) ManagerPanelView.findViewById(R.id.menu_joy_name);

        btn_close = (ImageView) ManagerPanelView.findViewById(R.id.close);

        btn_open_close = (ImageView) ManagerPanelView.findViewById(R.id.open_close);
        open_my_icon = (ImageView) ManagerPanelView.findViewById(R.id.open_my_icon);


        btn_close_key_porp = (ImageView) ManagerPanelView.findViewById(R.id.close_key_porp);
        btn_close_macro_porp = (ImageView) ManagerPanelView.findViewById(R.id.close_macro_porp);
        btn_close_joy_porp = (ImageView) ManagerPanelView.findViewById(R.id.close_joy_porp);
        btn_test_id_open  = (ImageView) ManagerPanelView.findViewById(R.id.btn_test_id_open);

        btn_add = (ImageView) ManagerPanelView.findViewById(R.id.add_key);
        btn_leftjoystick = (ImageView) ManagerPanelView.findViewById(R.id.add_leftjoystick);
        btn_rightjoystick = (ImageView) ManagerPanelView.findViewById(R.id.add_rightjoystick);

        btn_save = (ImageView) ManagerPanelView.findViewById(R.id.save);

        btn_test_id = (ImageView) ManagerPanelView.findViewById(R.id.btn_test_id);
        btn_zoomin = (ImageView) ManagerPanelView.findViewById(R.id.zoomin);
        btn_zoomout = (ImageView) ManagerPanelView.findViewById(R.id.zoomout);
        btn_prop_id = (ImageView) ManagerPanelView.findViewById(R.id.btn_prop_id);

        btn_delete = (ImageView) ManagerPanelView.findViewById(R.id.delete);
        deleteall = (ImageView) ManagerPanelView.findViewById(R.id.deleteall);
        rg_prop = (RadioGroup) ManagerPanelView.findViewById(R.id.rg_prop);
        rb_click = (RadioButton) ManagerPanelView.findViewById(R.id.rb_click);
        rb_batter = (RadioButton) ManagerPanelView.findViewById(R.id.rb_batter);
        rb_key_dir = (RadioButton) ManagerPanelView.findViewById(R.id.rb_key_dir);
        rb_pop_window = (RadioButton) ManagerPanelView.findViewById(R.id.rb_pop_window);
        rb_key_dir_l = (RadioButton) ManagerPanelView.findViewById(R.id.rb_key_dir_l);

        rg_prop_joy = (RadioGroup) ManagerPanelView.findViewById(R.id.rg_prop_joy);
        rg_prop_sen = (RadioGroup) ManagerPanelView.findViewById(R.id.rg_prop_sen);
        rb_joy_draw = (RadioButton) ManagerPanelView.findViewById(R.id.rb_joy_draw);
        rb_joy_round = (RadioButton) ManagerPanelView.findViewById(R.id.rb_joy_round);

        rb_joy_sen_v1 = (RadioButton) ManagerPanelView.findViewById(R.id.rb_joy_sen_v1);
        rb_joy_sen_v2 = (RadioButton) ManagerPanelView.findViewById(R.id.rb_joy_sen_v2);
        rb_joy_sen_v3 = (RadioButton) ManagerPanelView.findViewById(R.id.rb_joy_sen_v3);
        rb_joy_sen_v4 = (RadioButton) ManagerPanelView.findViewById(R.id.rb_joy_sen_v4);
        rb_joy_sen_v5 = (RadioButton) ManagerPanelView.findViewById(R.id.rb_joy_sen_v5);

        marco_title_name = (TextView) ManagerPanelView.findViewById(R.id.marco_title_name);
        macro_step_sum = (TextView) ManagerPanelView.findViewById(R.id.macro_step_sum);
        save_title_x = (TextView) ManagerPanelView.findViewById(R.id.save_title_x);

        macro_loop_pr = (CheckBox) ManagerPanelView.findViewById(R.id.macro_loop_pr);
        macro_dec_count = (Button) ManagerPanelView.findViewById(R.id.macro_dec_count);
        macro_add_count = (Button) ManagerPanelView.findViewById(R.id.macro_add_count);
        macro_bt_save = (Button) ManagerPanelView.findViewById(R.id.macro_bt_save);
        macro_bt_cancel = (Button) ManagerPanelView.findViewById(R.id.macro_bt_cancel);
        seek_hold_time = (SeekBar) ManagerPanelView.findViewById(R.id.seek_hold_time);
        seek_delay_time = (SeekBar) ManagerPanelView.findViewById(R.id.seek_delay_time);
        rb_joy_center = (CheckBox) ManagerPanelView.findViewById(R.id.rb_joy_center);

        marco_hold_time = (TextView) ManagerPanelView.findViewById(R.id.marco_hold_time);
        marco_delay_time = (TextView) ManagerPanelView.findViewById(R.id.marco_delay_time);


        seek_hold_time.setOnClickListener(this);
        seek_delay_time.setOnClickListener(this);
        macro_loop_pr.setOnClickListener(this);
        macro_add_count.setOnClickListener(this);
        macro_dec_count.setOnClickListener(this);
        macro_bt_save.setOnClickListener(this);
        macro_bt_cancel.setOnClickListener(this);
        btn_close.setOnClickListener(this);


        rb_joy_center.setOnClickListener(this);



        rl_con_menu_main.setOnClickListener(this);
        open_my_icon.setOnClickListener(this);
        btn_open_close.setOnClickListener(this);
        btn_add.setOnClickListener(this);
        btn_leftjoystick.setOnClickListener(this);
        btn_rightjoystick.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        btn_prop_id.setOnClickListener(this);
        btn_test_id.setOnClickListener(this);
        btn_zoomin.setOnClickListener(this);
        btn_zoomout.setOnClickListener(this);
        btn_prop_id.setOnClickListener(this);

        btn_delete.setOnClickListener(this);
        deleteall.setOnClickListener(this);

        btn_close_key_porp.setOnClickListener(this);
        btn_close_joy_porp.setOnClickListener(this);
        btn_close_macro_porp.setOnClickListener(this);
        btn_test_id_open.setOnClickListener(this);
        rl_container.setOnClickListener(this);

        // A RelativeLayout skips onDraw unless told otherwise, and the test-mode crosshairs are
        // drawn there.
        setWillNotDraw(false);
        get_cur_screensize();
        this.initPaint();

        marco_delay_time.setTextColor(0xFFFFFFFF);
        marco_hold_time.setTextColor(0xFFFFFFFF);
        marco_title_name.setTextColor(0xFFFFFFFF);
        // Stores the checkbox in fg_check_center; saveData writes it into bit 5 of the left
        // joystick's prop.
        rb_joy_center.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fg_check_center = isChecked;
                if (!fg_need_save) {
                    fg_need_save = true;
                    ManagerPanelLayout.set_cur_save_state();
                }
            }
        });
        // Bit 7 of the selected key's prop is the loop flag; for example prop 0x05 becomes 0x85
        // when checked. my_prop_sdclick calls setChecked, which also fires this when the state
        // changes and so marks the layout as changed.
        macro_loop_pr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int t_prop = (arrayListKeyButton.get(back_button_select_id).getFaceButton().getProp()) & 0x7f;
                if (isChecked) t_prop = (t_prop | 0x80);
                arrayListKeyButton.get(back_button_select_id).getFaceButton().setProp((byte) t_prop);

                if (!fg_need_save) {
                    fg_need_save = true;
                    ManagerPanelLayout.set_cur_save_state();
                }
            }
        });


        // A drag centres the icon under the finger, clamped to the screen, then places the menu
        // one panel width and height up-left of it where that fits; for example a finger at x 500
        // with a 100-wide icon puts the icon at 450. The return value consumes moves and presses
        // longer than 100 ms, so only a short press reaches the click listener.
        open_my_icon.setOnTouchListener(new OnTouchListener() {
            private boolean isclick;
            long endTime = 0 ;
            long startTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE: {
                        isclick=true;
                        ManagerPanelLayout.get_cur_screensize();
                        //获取 屏幕宽高
                        float SceenWidth = Screen_Width;
                        float Sceenhigel = Screen_Height;
                        //获得这个view 的宽高
                        float viewWidth = open_my_icon.getWidth();
                        float viewhihe = open_my_icon.getHeight();

                        float x   = event.getRawX();
                        float y = event.getRawY();

                        float setviewX  = 0;
                        float setviewy  = 0;

                        if (x < viewWidth / 2) {
                            setviewX = 0;
                        } else if (x + viewWidth / 2 > SceenWidth) {
                            setviewX = SceenWidth - viewWidth;
                        } else {
                            setviewX = x - viewWidth / 2;
                        }
                        if (y < viewhihe / 2) {
                            setviewy = 0;
                        } else if (y + viewhihe / 2 > Sceenhigel) {
                            setviewy = Sceenhigel - viewhihe;
                        } else {
                            setviewy = y - viewhihe / 2;
                        }
                        open_my_icon.setX(setviewX);
                        open_my_icon.setY(setviewy);


                        viewWidth = rl_con_menu_main.getWidth();
                        viewhihe = rl_con_menu_main.getHeight();


                        // The menu is moved to the left and above the icon by its own size, or
                        // pinned to 0 or the far edge when that would leave the screen.
                        if (setviewX < viewWidth ) {
                            setviewX = 0;
                        } else if (setviewX + viewWidth  > SceenWidth) {
                            setviewX = SceenWidth - viewWidth;
                        } else {
                            setviewX =  setviewX - viewWidth;
                        }
                        if (setviewy <  viewhihe) {
                            setviewy = 0;
                        } else if (setviewy + viewhihe  > Sceenhigel) {
                            setviewy = Sceenhigel - viewhihe;
                        } else {
                            setviewy = setviewy - viewhihe ;
                        }

                        rl_con_menu_main.setX(setviewX);
                        rl_con_menu_main.setY(setviewy);
                        return true;
                    }
                    case MotionEvent.ACTION_UP:{
                        endTime = System.currentTimeMillis();
                        if((endTime - startTime)>100) {
                            isclick=true;
                        }else{
                            isclick=false;
                        }
                        break;

                    }
                    case MotionEvent.ACTION_DOWN: {
                        isclick=false;
                        startTime = System.currentTimeMillis();
                        break;

                    }
                    default:
                        break;

                }
                // false lets the view handle the gesture further, which turns a short press into
                // onClick.
                return isclick;
            }
        });

        // Hold time is the low nibble of the prop; for example prop 0x35 and progress 9 give 0x39.
        // Progress above 15 is masked to its low four bits.
        seek_hold_time.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private static final String TAG = "SeekBar";

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String txt=Integer.toString(progress);
                marco_hold_time.setText(txt);
                int t_prop= arrayListKeyButton.get(back_button_select_id).getFaceButton().getProp()&0xf0;
                t_prop|=(progress & 0xf);
                arrayListKeyButton.get(back_button_select_id).getFaceButton().setProp((byte)t_prop);
                if(!fg_need_save) {
                    fg_need_save = true;
                    ManagerPanelLayout.set_cur_save_state();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Delay time is the high nibble of the prop; for example prop 0x35 and progress 2 give
        // 0x25.
        seek_delay_time.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private static final String TAG = "SeekBar";

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String txt=Integer.toString(progress);
                marco_delay_time.setText(txt);
                int t_prop= arrayListKeyButton.get(back_button_select_id).getFaceButton().getProp()&0x0f;
                t_prop|=((progress << 4) & 0xf0);
                arrayListKeyButton.get(back_button_select_id).getFaceButton().setProp((byte)t_prop);
                if(!fg_need_save) {
                    fg_need_save = true;
                    set_cur_save_state();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // A drag centres the menu under the finger, clamped to the screen, and moves the collapsed
        // icon to the same spot; the return value follows the same 100 ms rule as the icon
        // listener.
        btn_open_close.setOnTouchListener(new OnTouchListener() {
            private boolean isclick;
            long endTime = 0 ;
            long startTime = 0;


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE: {
                        isclick=true;
                        ManagerPanelLayout.get_cur_screensize();
                        //获取 屏幕宽高
                        float SceenWidth = Screen_Width;
                        float Sceenhigel = Screen_Height;
                        //获得这个view 的宽高
                        float viewWidth = rl_con_menu_main.getWidth();
                        float viewhihe = rl_con_menu_main.getHeight();

                        float x   = event.getRawX();
                        float y = event.getRawY();

                        float setviewX  = 0;
                        float setviewy  = 0;

                        if (x < viewWidth / 2) {
                            setviewX = 0;
                        } else if (x + viewWidth / 2 > SceenWidth) {
                            setviewX = SceenWidth - viewWidth;
                        } else {
                            setviewX = x - viewWidth / 2;
                        }
                        if (y < viewhihe / 2) {
                            setviewy = 0;
                        } else if (y + viewhihe / 2 > Sceenhigel) {
                            setviewy = Sceenhigel - viewhihe;
                        } else {
                            setviewy = y - viewhihe / 2;
                        }

                        rl_con_menu_main.setX(setviewX);
                        rl_con_menu_main.setY(setviewy);
                        open_my_icon.setX(setviewX);
                        open_my_icon.setY(setviewy);
                        return true;
                    }
                    case MotionEvent.ACTION_UP:{
                        endTime = System.currentTimeMillis();
                        if((endTime - startTime)>100) {
                            isclick=true;
                        }else{
                            isclick=false;
                        }
                        break;

                    }
                    case MotionEvent.ACTION_DOWN: {
                        isclick=false;
                        startTime = System.currentTimeMillis();
                        break;

                    }
                    default:
                        break;

                }
                return isclick;
            }
        });

        // Sensitivity sits in the low bits of the joystick's prop: bits 6-7 are kept and the rest
        // replaced by 0 to 4, for example 0x42 with v4 becomes 0x43. The mask also clears bit 5,
        // which saveData sets again from fg_check_center for the left joystick.
        rg_prop_sen.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int t_prop;
                for (int i = 0; i < arrayListKeyButton.size(); i++) {
                    if(arrayListKeyButton.get(i).getFaceButton().getType()==cur_joy_flag) {
                        byte prop = arrayListKeyButton.get(i).getFaceButton().getProp();
                        t_prop = prop;
                        if (checkedId == rb_joy_sen_v1.getId()) {
                            t_prop = (prop & 0xc0);
                        } else if (checkedId == rb_joy_sen_v2.getId()) {
                            t_prop = (prop & 0xc0) | 0x01;
                        } else if (checkedId == rb_joy_sen_v3.getId()) {
                            t_prop = (prop & 0xc0) | 0x02;
                        } else if (checkedId == rb_joy_sen_v4.getId()) {
                            t_prop = (prop & 0xc0) | 0x03;
                        } else if (checkedId == rb_joy_sen_v5.getId()) {
                            t_prop = (prop & 0xc0) | 0x04;
                        }
                        arrayListKeyButton.get(i).getFaceButton().setProp((byte)t_prop);
                        // The layout is marked changed only when the prop value differs.
                        if(prop!=t_prop) {
                            if (!fg_need_save) {
                                fg_need_save = true;
                                set_cur_save_state();
                            }
                        }
                        break;
                    }else{
                        continue;
                    }

                }

            }
        });
        // Bits 6-7 select the joystick shape: the first radio clears them, the second sets 0x40;
        // the lower six bits are kept.
        rg_prop_joy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int t_prop;
                for (int i = 0; i < arrayListKeyButton.size(); i++) {
                    if(arrayListKeyButton.get(i).getFaceButton().getType()==cur_joy_flag) {
                        byte prop = arrayListKeyButton.get(i).getFaceButton().getProp();
                        t_prop = prop;
                        if (checkedId == rb_joy_draw.getId()) {
                            t_prop = (prop & 0x3f);
                        } else if (checkedId == rb_joy_round.getId()) {
                            t_prop = (prop & 0x3f) | 0x40;
                        }
                        arrayListKeyButton.get(i).getFaceButton().setProp((byte)t_prop);
                        if(prop!=t_prop) {
                            if (!fg_need_save) {
                                fg_need_save = true;
                                set_cur_save_state();
                            }
                        }
                        break;
                    }else{
                        continue;
                    }



                }
            }
        });

        // Choosing pop window keeps only the loop bit and sets 0x60. Other choices first clear the
        // macro group (mask 0x8f when the old mode was pop, else 0xf0 keeping group and loop) and
        // then set bit 0, 1 or 2 for the two direction modes and the repeat mode, with click
        // leaving 0; for example 0x25 with the first direction mode becomes 0x21.
        rg_prop.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int t_prop;
                t_prop=arrayListKeyButton.get(back_button_select_id).getFaceButton().getProp();
                if(checkedId == rb_pop_window.getId()){
                    t_prop=(t_prop & 0x80)|0x60;
                }else {
                    if ((t_prop & 0x70) == 0x60) {
                        t_prop = (t_prop & 0x8f);
                    } else {
                        t_prop = (t_prop & 0xf0);
                    }
                    if (checkedId == rb_click.getId()) {
                    } else if (checkedId == rb_key_dir.getId()) {
                        t_prop = (t_prop | 0x01);
                    } else if (checkedId == rb_key_dir_l.getId()) {
                        t_prop = (t_prop | 0x02);
                    }else if (checkedId == rb_batter.getId()) {
                        t_prop = (t_prop | 0x04);
                    }
                }
                // Macro step editing is disabled while the key is in pop mode, because that mode
                // uses the two pop halves instead of macro steps.
                if((t_prop & 0x70) == 0x60) {
                    macro_dec_count.setEnabled(false);
                    macro_add_count.setEnabled(false);
                    macro_bt_cancel.setEnabled(false);
                    macro_bt_save.setEnabled(false);
                }else{
                    macro_dec_count.setEnabled(true);
                    macro_add_count.setEnabled(true);
                    macro_bt_cancel.setEnabled(true);
                    macro_bt_save.setEnabled(true);
                }
                arrayListKeyButton.get(back_button_select_id).getFaceButton().setProp((byte) t_prop);
                if (!fg_need_save) {
                    fg_need_save = true;
                    set_cur_save_state();
                }
            }
        });
    }
    /**
     * Resolves characteristic[0] from the given uuid and characteristic[1] from sk_uuid1002. With
     * no GATT or no service, the device is dropped and the panel hidden.
     */
    private void initGetBleData(BleDevice bleDevice,UUID character_uuid){
        // Nothing to do when the constructor or a write failure has already dropped the device.
        if (mybleDevice == null ) return;
        BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(mybleDevice);
        // The second lookup repeats the first; if it still fails, the device is dropped and the
        // panel hidden, so later writes and notifications return early.
        if (gatt == null) {
            gatt = BleManager.getInstance().getBluetoothGatt(mybleDevice);
            if (gatt == null) {
                Toast.makeText(mContext, mContext.getString(R.string.connect_server_fail), Toast.LENGTH_LONG).show();
                mybleDevice=null;
                setVisibility(GONE);
                return;
            }
        }
        mBluetoothGattService = gatt.getService(sk_uuid);
        if (mBluetoothGattService != null) {
            this.characteristic[0] = mBluetoothGattService.getCharacteristic(character_uuid);
            this.characteristic[1] = mBluetoothGattService.getCharacteristic(sk_uuid1002);
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.connect_server_fail), Toast.LENGTH_LONG).show();
            mybleDevice=null;
            setVisibility(GONE);
        }
    }
    private void writeBleData(BleDevice bleDevice, byte[] data) {
        // The write goes to characteristic[0]; both callbacks below depend on commond_writeValue
        // having been set for this write.
        if (mybleDevice == null) return;
        startWriteData = 0;
        BleManager.getInstance().write(bleDevice,
                this.characteristic[0].getService().getUuid().toString(),
                this.characteristic[0].getUuid().toString(),
                data,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // After an 0xa3 write, last_comd_ok stays false until the twelfth page
                        // arrives. After an 0xa4 write, index_writeValue moves on and the next
                        // chunk is sent from here, so a save is a chain of writes that ends when
                        // the index passes the limit.
                        startWriteData = 1;
                        switch (commond_writeValue) {
                            case 0xa3: {
                                last_comd_ok = false;
                            }break;
                            case 0xa4: {
                                index_writeValue++;
                                int tmp_flag;
                                // Limit 43 sends chunks 0 to 43: 12 chunks of dataBuffer plus 32
                                // chunks covering the 512 bytes of macroBuffer; otherwise chunks 0
                                // to 11 only.
                                if(cur_ver_macro==1) {tmp_flag=43;}else{tmp_flag=11;}
                                if (index_writeValue <= tmp_flag) {
                                    last_comd_ok = false;
                                    showsave();
                                    save_one_data();
                                } else {
                                    // Last chunk written: unlock commands, clear the dirty flag,
                                    // hide the progress text and show a success toast.
                                    last_comd_ok = true;
                                    fg_need_save = false;
                                    btn_save.setImageResource(R.mipmap.btn_save_joystick1);
                                    save_title_x.setVisibility(GONE);
                                    // The toast is built once with a larger text size and reused;
                                    // showsave and saveData reset it to null so a new save builds
                                    // it again.
                                    if(mToast==null) {
                                        mToast=Toast.makeText(mContext, "", Toast.LENGTH_LONG);
                                        ((TextView)((LinearLayout)mToast.getView()).getChildAt(0)).setTextSize(25);
                                    }
                                    mToast.setText(R.string.save_success);
                                    mToast.show();
                                }
                            }break;
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        // A failed write hides the progress text, reports a failed save,
                        // re-resolves the characteristics and re-subscribes, leaving
                        // startWriteData at 0 and last_comd_ok true so the user can retry.
                        save_title_x.setVisibility(GONE);
                        if(commond_writeValue==0xa4)Toast.makeText(mContext, R.string.connect_server_fail, Toast.LENGTH_SHORT).show();
                        startWriteData = 2;
                        last_comd_ok = true;
                        ManagerPanelLayout.this.initGetBleData(mybleDevice,sk_uuid1001);
                        startWriteData=0;
                        last_comd_ok = true;
                        notifyOpen(mybleDevice);
                        return;
                    }
                });
    }
    /**
     * Rebuilds only the 28 key records from stored pixel coordinates without scaling or mirroring,
     * and no joysticks. Stored x and y are passed in swapped order depending on rotation, because
     * createJoystick takes y first.
     */
    private void disp_059_init_key(){
        get_cur_screensize();
        is_full_screen();
        int wmx,wmy;
        if(angleScreen==0){
            wmx= Screen_Width;
            wmy= Screen_Height;
        }else{
            wmx= Screen_Height;
            wmy= Screen_Width;
        }
        // Removes from the end so earlier positions stay valid while the list shrinks.
        for (int i = arrayListKeyButton.size() - 1; i >= 0; i--) {
            rl_container.removeView(arrayListKeyButton.get(i));//删除
            arrayListKeyButton.remove(arrayListKeyButton.get(i));//移除
        }
        int tmp=0+12;
        for (int i = 0; i < 28; i++) {
            if(angleScreen==0) {
                createJoystick(2,
                        HexUtil.get16BitData(dataBuffer[10 + tmp],
                                dataBuffer[11 + tmp]),
                        HexUtil.get16BitData(dataBuffer[8 + tmp],
                                dataBuffer[9 + tmp]),
                        dataBuffer[6 + tmp],
                        dataBuffer[7 + tmp]);
            }else{
                createJoystick(2,
                        HexUtil.get16BitData(dataBuffer[8 + tmp],
                                dataBuffer[9 + tmp]),
                        HexUtil.get16BitData(dataBuffer[10 + tmp],
                                dataBuffer[11 + tmp]),
                        dataBuffer[6 + tmp],
                        dataBuffer[7 + tmp]);

            }
            // Assigned keys get their macro step buttons back, using their stored prop for the
            // group number.
            if(dataBuffer[6 + tmp]>0) {
                fx_prop_bak=dataBuffer[7 + tmp];
                disp_macro_check(dataBuffer[6 + tmp]);
            }
            tmp +=6;
        }
        return;
    }
    /**
     * Converts the stored reference-grid positions into pixels for this screen, writes the pixel
     * values back into dataBuffer in place, and creates the buttons. wmx is the short side and wmy
     * the long side for the current rotation.
     */
    private void disp_key_lay(){
        int wmx,wmy;
        get_cur_screensize();
        is_full_screen();
        if(angleScreen==0){
            fg_lcd_dir_0=true;
            wmx= Screen_Width;
            wmy= Screen_Height;
        }else{
            fg_lcd_dir_0=false;
            wmx= Screen_Height;
            wmy= Screen_Width;
        }
        int Screen_Min=get_min_val(Screen_Height, Screen_Width);

        for (int i = arrayListKeyButton.size() - 1; i >= 0; i--) {
            rl_container.removeView(arrayListKeyButton.get(i));//删除
            arrayListKeyButton.remove(arrayListKeyButton.get(i));//移除
        }


        // Bit 7 of dataModelkey[4] enables the left joystick record, bit 6 the right one.
        if ((dataModelkey[4] & 0x80) == 0x80) {
            float dx = (float) ((dataBuffer[8] & 0xff) | (dataBuffer[9] << 8 & 0xff00));
            float dy = (float) ((dataBuffer[10] & 0xff) | (dataBuffer[11] << 8 & 0xff00));
            dx = (float) (wmx * dx) / SR_SCX_X;
            dy = (float) (wmy * dy) / SR_SCX_Y;
            // Joystick position is corrected by its size: with size byte 64, t_rx is 128, and on a
            // 1080 short side r_x = 1080 * 128 / 750 = 184 in integer math; on a 720 side it is
            // 122, which is not above 128 and so becomes 128 - 122 = 6.
            int t_rx= 64+dataBuffer[6] ;
            float r_x= (float) (wmx * t_rx /SR_SCX_X);
            float r_y= (float) (wmy * t_rx /SR_SCX_Y);
            if(r_x<=t_rx)r_x=t_rx-r_x;
            if(r_y<=t_rx)r_y=t_rx-r_y;
            if(dy>=r_y)dy=dy-r_y;
            if(dx>=r_x)dx=dx-r_x;

            // Adding 0.5 before the later int casts rounds to the nearest pixel.
            dx=(float)(dx+0.5);
            dy=(float)(dy+0.5);
            // At rotation 0 x is mirrored against the short side, undoing saveData, which measures
            // x from the opposite edge.
            if(angleScreen==0) {
                dx=Screen_Min-dx;
            }
            // On a screen flagged by MainActivity.fg_warter_lcd the stored y includes
            // main_lcd_bar, so it is taken back off here.
            if(MainActivity.fg_warter_lcd&&dx>0&&dy>0) {
                int tmp_main_lcd_bar=MainActivity.main_lcd_bar;
                if(dy>tmp_main_lcd_bar) {
                    dy=dy- tmp_main_lcd_bar;
                }
            }
            dataBuffer[8] = (byte) ((int) dx & 0xff);
            dataBuffer[9] = (byte) (((int) dx >> 8) & 0xff);
            dataBuffer[10] = (byte) ((int) dy & 0xff);
            dataBuffer[11] = (byte) (((int) dy >> 8) & 0xff);
            // At rotation 0 the pair at bytes 10-11 goes in as the y argument; when rotated the
            // pairs are swapped, because saveData stores view Y as x and view X as y in that case.
            if(angleScreen==0) {
                createJoystick(0, HexUtil.get16BitData(dataBuffer[10], dataBuffer[11]), HexUtil.get16BitData(dataBuffer[8], dataBuffer[9]), dataBuffer[6], dataBuffer[7]);
            }else {
                createJoystick(0, HexUtil.get16BitData(dataBuffer[8], dataBuffer[9]), HexUtil.get16BitData(dataBuffer[10], dataBuffer[11]), dataBuffer[6], dataBuffer[7]);
            }
        }
        if ((dataModelkey[4] & 0x40) == 0x40) {
            float dx = (float) ((dataBuffer[14] & 0xff) | (dataBuffer[15] << 8 & 0xff00));
            float dy = (float) ((dataBuffer[16] & 0xff) | (dataBuffer[17] << 8 & 0xff00));
            dx = (float) (wmx * dx) / SR_SCX_X;
            dy = (float) (wmy * dy) / SR_SCX_Y;
            int t_rx= 64+dataBuffer[12] ;
            float r_x= (float) (wmx * t_rx /SR_SCX_X);
            float r_y= (float) (wmy * t_rx /SR_SCX_Y);
            if(r_x<=t_rx)r_x=t_rx-r_x;
            if(r_y<=t_rx)r_y=t_rx-r_y;
            if(dy>=r_y)dy=dy-r_y;
            if(dx>=r_x)dx=dx-r_x;
            dx=(float)(dx+0.5);
            dy=(float)(dy+0.5);
            if(angleScreen==0) {
                dx=Screen_Min-dx;
            }

            if(MainActivity.fg_warter_lcd&&dx>0&&dy>0) {
                int tmp_main_lcd_bar=MainActivity.main_lcd_bar;
                    if(dy>tmp_main_lcd_bar) {
                        dy=dy- tmp_main_lcd_bar;
                    }
            }

            dataBuffer[14] = (byte) ((int) dx & 0xff);
            dataBuffer[15] = (byte) ((((int) dx) >> 8) & 0xff);
            dataBuffer[16] = (byte) ((int) dy & 0xff);
            dataBuffer[17] = (byte) ((((int) dy) >> 8) & 0xff);

            if(angleScreen==0) {
                createJoystick(1, HexUtil.get16BitData(dataBuffer[16], dataBuffer[17]), HexUtil.get16BitData(dataBuffer[14], dataBuffer[15]), dataBuffer[12], dataBuffer[13]);
            }else {
                createJoystick(1, HexUtil.get16BitData(dataBuffer[14], dataBuffer[15]), HexUtil.get16BitData(dataBuffer[16], dataBuffer[17]), dataBuffer[12], dataBuffer[13]);
            }
        }
        // Keys occupy records 3 to 30, starting at byte 18, so tmp = 12 + 6 * i places record i +
        // 3 at offset 6 + tmp.
        int tmp=0+12;
        for (int i = 0; i < 28; i++) {
            float dx = (float) ((dataBuffer[8+tmp] & 0xff) | (dataBuffer[9+tmp] << 8 & 0xff00));
            float dy = (float) ((dataBuffer[10+tmp] & 0xff) | (dataBuffer[11+tmp] << 8 & 0xff00));
            dx = (float) (wmx * dx) / SR_SCX_X;
            dy = (float) (wmy * dy) / SR_SCX_Y;

            if(angleScreen==0) {
                dx=Screen_Min-dx;
            }
            if(MainActivity.fg_warter_lcd&&dx>0&&dy>0) {
                int tmp_main_lcd_bar=MainActivity.main_lcd_bar;
                    if(dy>tmp_main_lcd_bar) {
                        dy=dy- tmp_main_lcd_bar;
                    }
            }
            dataBuffer[8+tmp] = (byte) ((int) dx & 0xff);
            dataBuffer[9+tmp] = (byte) ((((int) dx) >> 8) & 0xff);
            dataBuffer[10+tmp] = (byte) ((int) dy & 0xff);
            dataBuffer[11+tmp] = (byte) ((((int) dy) >> 8) & 0xff);
            if(angleScreen==0) {
                createJoystick(2, HexUtil.get16BitData(dataBuffer[10 + tmp], dataBuffer[11 + tmp]), HexUtil.get16BitData(dataBuffer[8 + tmp], dataBuffer[9 + tmp]), dataBuffer[6 + tmp], dataBuffer[7 + tmp]);
            }else{
                createJoystick(2,HexUtil.get16BitData(dataBuffer[8 + tmp], dataBuffer[9 + tmp]),HexUtil.get16BitData(dataBuffer[10 + tmp], dataBuffer[11 + tmp]),dataBuffer[6 + tmp],dataBuffer[7 + tmp]);
            }
            // A key whose prop is exactly 0x60 also gets its two pop halves, converted the same
            // way as keys.
            if(dataBuffer[7+tmp]==0x60) {
                // 弹窗键的按下/抬起两个位置存放在 macroBuffer 的 502 和 507
                for(int k=1;k<=2;k++) {
                    int tmp_k;
                    if(k==1){
                        tmp_k = 500 +2;
                    }else{
                        tmp_k = 500+7;
                    }
                    // set_pop_step is set before each createJoystick(4, ...) so the halves are
                    // labelled "-D" and "-U".
                    set_pop_step=(byte)k;
                    float dx_1 = (float) ((macroBuffer[tmp_k] & 0xff) | (macroBuffer[1 + tmp_k] << 8 & 0xff00));
                    float dy_1 = (float) ((macroBuffer[2 + tmp_k] & 0xff) | (macroBuffer[3 + tmp_k] << 8 & 0xff00));
                    dx_1 = (float) (wmx * dx_1) / SR_SCX_X;
                    dy_1 = (float) (wmy * dy_1) / SR_SCX_Y;
                    if(angleScreen==0) {
                        dx_1=Screen_Min-dx_1;
                    }
                    if(MainActivity.fg_warter_lcd&&dx_1>0&&dy_1>0) {
                            int tmp_main_lcd_bar=MainActivity.main_lcd_bar;
                                if(dy_1>tmp_main_lcd_bar) {
                                    dy_1=dy_1- tmp_main_lcd_bar;
                                }

                    }

                    macroBuffer[0+tmp_k] = (byte) ((int) dx_1 & 0xff);
                    macroBuffer[1+tmp_k] = (byte) ((((int) dx_1) >> 8) & 0xff);
                    macroBuffer[2+tmp_k] = (byte) ((int) dy_1 & 0xff);
                    macroBuffer[3+tmp_k] = (byte) ((((int) dy_1) >> 8) & 0xff);
                    if(angleScreen==0) {
                        createJoystick(4, HexUtil.get16BitData(macroBuffer[2 + tmp_k], macroBuffer[3 + tmp_k]), HexUtil.get16BitData(macroBuffer[0 + tmp_k], macroBuffer[1 + tmp_k]), dataBuffer[6 + tmp], macroBuffer[4 + tmp_k]);
                    }else{
                        createJoystick(4,HexUtil.get16BitData(macroBuffer[0 + tmp_k], macroBuffer[1 + tmp_k]),HexUtil.get16BitData(macroBuffer[2 + tmp_k], macroBuffer[3 + tmp_k]),dataBuffer[6 + tmp],macroBuffer[4 + tmp_k]);
                    }
                }
            }
            tmp += 6;
        }
        return;
    }

    /**
     * Subscribes to both characteristics; the first callback reads characteristic[0].getValue()
     * and chooses its meaning from commond_writeValue.
     */
    private void notifyOpen(BleDevice bleDevice) {
        if (mybleDevice == null) return;
        BleManager.getInstance().notify(bleDevice,
                this.characteristic[0].getService().getUuid().toString(),
                this.characteristic[0].getUuid().toString(),
                new BleNotifyCallback() {
                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        switch (commond_writeValue) {
                            case 0xa1: {
                                // The handshake reply starts with 0xc1 0xaa and carries five model
                                // bytes; it unlocks commands, loads the file for this mode and
                                // rebuilds the layout.
                                if (characteristic[0].getValue()[0] == (byte) 0xc1 && characteristic[0].getValue()[1] == (byte) 0xaa) {
                                    dataModelkey[0] = characteristic[0].getValue()[2];
                                    dataModelkey[1] = characteristic[0].getValue()[3];
                                    dataModelkey[2] = characteristic[0].getValue()[4];
                                    dataModelkey[3] = characteristic[0].getValue()[5];
                                    dataModelkey[4] = characteristic[0].getValue()[6];
                                    bleStateConnect = true;
                                    startWriteData=3;
                                    last_comd_ok = true;
                                    cur_data_mode = dataModelkey[0];
                                    FG_MODE_059=false;
                                    if(dataModelkey[0]==0x39||dataModelkey[0]==0x3a||dataModelkey[0]==0x3b) FG_MODE_059=true;

                                    cur_ver_macro = dataModelkey[4] & 0x03;

                                    Log.e("switch_float","=fxfile=free_cfg"+"-connect-ok");
                                    myfileread();
                                    cur_058_init=false;
                                    // A valid layout starts with 0xa8; byte 1 equal to 0x12
                                    // selects the unscaled rebuild, any other value the scaled
                                    // one. Without the marker every button is removed.
                                    if(dataBuffer[0]==(byte)0xa8) {
                                        if (dataBuffer[1] == 0x12) {
                                            cur_058_init = true;
                                        }
                                        if(cur_058_init){
                                            disp_059_init_key();
                                        }else {
                                            disp_key_lay();
                                        }
                                    }else {
                                        for (int i = arrayListKeyButton.size() - 1; i >= 0; i--) {
                                            rl_container.removeView(arrayListKeyButton.get(i));//删除
                                            arrayListKeyButton.remove(arrayListKeyButton.get(i));//移除
                                        }
                                    }
                                }
                            }
                            break;
                            case 0xa2: {
                                // The 0xa2 and 0xa8 replies only mark that the device answered.
                                if (characteristic[0].getValue()[0] == (byte) 0xc6 && characteristic[0].getValue()[1] == (byte) 0xa2) {
                                    startWriteData=3;
                                }
                            }
                            break;
                            case 0xa4: {
                                // The device reports its chunk count in byte 1; a non-negative
                                // value replaces index_writeValue, so the next write-success
                                // callback continues from the device's count.
                                if (characteristic[0].getValue().length >= 2 && characteristic[0].getValue()[0] == (byte) 0xc5) {
                                    startWriteData=3;
                                    if (characteristic[0].getValue()[1] >= 0) {
                                        index_writeValue= characteristic[0].getValue()[1];
                                    }
                                }
                            }break;
                            case 0xa8: {
                                if (characteristic[0].getValue()[0] == (byte) 0xc6 && characteristic[0].getValue()[1] == (byte) 0xa1) {
                                    startWriteData=3;
                                }
                            }
                            break;
                            case 0xa3:{
                                // Downloads dataBuffer in 16-byte pages: byte 1 is the 1-based
                                // page number and bytes 2-17 its data, so page 3 fills bytes
                                // 32-47. Packets longer than 20 or shorter than 2 bytes, or pages
                                // outside dataBuffer, are skipped.
                                if(characteristic[0].getValue().length>20)break;
                                if(characteristic[0].getValue().length<2)break;
                                dataOneTime=characteristic[0].getValue();
                                if(dataOneTime[0]==(byte) 0xc1) {
                                    startWriteData=3;
                                    // Page 12 is the last one, since 12 * 16 = 192 covers all
                                    // records.
                                    if(dataOneTime[1]>=12)last_comd_ok=true;
                                    int m_index=(dataOneTime[1]-1)*16;
                                    int n_index=m_index+16;
                                    if(m_index<0||n_index>dataBuffer.length||dataOneTime.length<18)break;
                                    for(int i=m_index;i<n_index;i++){
                                        dataBuffer[i]=dataOneTime[i-m_index+2];
                                    }
                                    if(dataOneTime[1]==12&&dataBuffer[0]==(byte)0xa8) {
                                        int wmx, wmy;
                                        int dx,dy;
                                        boolean fg_lcd_kk_lay=false;
                                        get_cur_screensize();
                                        int is_full_lcd_val=is_full_screen();
                                        // Bytes 2-5 are the short and long sides saved with the
                                        // layout; it is rebuilt only when both equal the current
                                        // screen sides, otherwise all buttons are removed and the
                                        // loop ends.
                                        int lcd_x = dataBuffer[2] & 0xff | dataBuffer[3] << 8 & 0xff00;
                                        int lcd_y = dataBuffer[4] & 0xff | dataBuffer[5] << 8 & 0xff00;
                                        if (angleScreen == 0) {
                                            wmx = Screen_Width;
                                            wmy = Screen_Height;
                                            if(lcd_x==Screen_Width&&lcd_y==Screen_Height){fg_lcd_kk_lay=true;}

                                        } else {
                                            wmx = Screen_Height;
                                            wmy = Screen_Width;
                                            if(lcd_x==Screen_Height&&lcd_y==Screen_Width){fg_lcd_kk_lay=true;}
                                        }

                                        for (int i = arrayListKeyButton.size() - 1; i >= 0; i--) {
                                            rl_container.removeView(arrayListKeyButton.get(i));//删除
                                            arrayListKeyButton.remove(arrayListKeyButton.get(i));//移除
                                        }
                                        if(!fg_lcd_kk_lay)break;
                                        if ((dataModelkey[4] & 0x80) == 0x80) {
                                            dx = dataBuffer[8] & 0xff | dataBuffer[9] << 8 & 0xff00;
                                            dy = dataBuffer[10] & 0xff | dataBuffer[11] << 8 & 0xff00;

                                            // Here scaling uses integer math and is_full_screen's
                                            // offset instead of the bar correction, with no
                                            // mirroring; the left joystick is created only when
                                            // the screen is rotated.
                                            dx = (wmx * dx) / SR_SCX_X;
                                            dy = (wmy * dy) / SR_SCX_Y;
                                            if (dy > is_full_lcd_val)dy=dy-is_full_lcd_val;
                                            dataBuffer[8] = (byte) (dx & 0xff);
                                            dataBuffer[9] = (byte) ((dx >> 8) & 0xff);
                                            dataBuffer[10] = (byte) (dy & 0xff);
                                            dataBuffer[11] = (byte) ((dy >> 8) & 0xff);
                                            if(angleScreen!=0) {
                                                createJoystick(0,
                                                        HexUtil.get16BitData(dataBuffer[8], dataBuffer[9]),
                                                        HexUtil.get16BitData(dataBuffer[10], dataBuffer[11]),
                                                        dataBuffer[6],
                                                        dataBuffer[7]);
                                            }
                                        }
                                        if ((dataModelkey[4] & 0x40) == 0x40) {
                                            dx = dataBuffer[14] & 0xff | dataBuffer[15] << 8 & 0xff00;
                                            dy = dataBuffer[16] & 0xff | dataBuffer[17] << 8 & 0xff00;

                                            dx = (wmx * dx) / SR_SCX_X;
                                            dy = (wmy * dy) / SR_SCX_Y;
                                            if (dy > is_full_lcd_val)dy=dy-is_full_lcd_val;
                                            dataBuffer[14] = (byte) (dx & 0xff);
                                            dataBuffer[15] = (byte) ((dx >> 8) & 0xff);
                                            dataBuffer[16] = (byte) (dy & 0xff);
                                            dataBuffer[17] = (byte) ((dy >> 8) & 0xff);
                                            createJoystick(1, HexUtil.get16BitData(dataBuffer[14], dataBuffer[15]), HexUtil.get16BitData(dataBuffer[16], dataBuffer[17]), dataBuffer[12], dataBuffer[13]);
                                        }
                                        int tmp = 0 + 12;
                                        for (int i = 0; i < 28; i++) {
                                            dx = dataBuffer[8 + tmp] & 0xff | dataBuffer[9 + tmp] << 8 & 0xff00;
                                            dy = dataBuffer[10 + tmp] & 0xff | dataBuffer[11 + tmp] << 8 & 0xff00;

                                            dx = (wmx * dx) / SR_SCX_X;
                                            dy = (wmy * dy) / SR_SCX_Y;

                                            if (dy > is_full_lcd_val)dy=dy-is_full_lcd_val;
                                            dataBuffer[8 + tmp] = (byte) (dx & 0xff);
                                            dataBuffer[9 + tmp] = (byte) ((dx >> 8) & 0xff);
                                            dataBuffer[10 + tmp] = (byte) (dy & 0xff);
                                            dataBuffer[11 + tmp] = (byte) ((dy >> 8) & 0xff);
                                            createJoystick(2,
                                                    HexUtil.get16BitData(dataBuffer[8 + tmp], dataBuffer[9 + tmp]),
                                                    HexUtil.get16BitData(dataBuffer[10 + tmp], dataBuffer[11 + tmp]),
                                                    dataBuffer[6 + tmp],
                                                    dataBuffer[7 + tmp]);

                                            tmp += 6;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                    @Override
                    public void onNotifySuccess() {
                    }
                    @Override
                    public void onNotifyFailure(BleException exception) {

                    }
                });

        BleManager.getInstance().notify(bleDevice,
                characteristic[1].getService().getUuid().toString(),
                characteristic[1].getUuid().toString(),
                new BleNotifyCallback() {
                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // A key event has 0xa1 and 6 in its first two bytes; HexUtil.getActionKey
                        // turns it into a key name, and "KEYUP" is ignored so only presses assign
                        // keys.
                        if(characteristic[1].getValue()[0]==(byte) 0xa1 && characteristic[1].getValue()[1]==6) {
                            boolean tmp_mode=MainActivity.fg_mode_new;
                            String tmp=HexUtil.getActionKey(characteristic[1].getValue(),tmp_mode);
                            if(tmp.equals("KEYUP"))return;
                            if(my_center_mode_flag){
                                Set_Center_Key(tmp);
                                return;
                            }else {
                                SetBtnText(tmp);
                            }
                        }
                    }
                    @Override
                    public void onNotifySuccess() {
                    }
                    @Override
                    public void onNotifyFailure(BleException exception) {

                    }
                });
    }
    /**
     * Assigns the pressed controller key named tmp to the selected key button. Key indexes run 0
     * to 28; the table search compares with ==, so it matches only the same String instance as the
     * table entry, and with no match t_idr stays 0.
     */
    public void SetBtnText(String tmp){
        int t_idr=0;
        int tmp_back_idr=255;
        boolean flag_idr_exist=false;
        for (int i=0;i<=28;i++) {
            if(MainActivity.fg_mode_new){
                if(tmp==HexUtil.keyDefaultN[i]){t_idr=i;break;}
            }else{
                if(tmp==HexUtil.keyDefault[i]){t_idr=i;break;}
            }
        }
        // If the selected button already has this key, nothing changes. A selected macro-step or
        // pop-half button is deselected and its key index remembered in tmp_back_idr.
        for (int i = arrayListKeyButton.size() - 1; i >= 0; i--) {
            if(arrayListKeyButton.get(i).getFaceButton().getSelect()){
                if(t_idr==arrayListKeyButton.get(i).getFaceButton().getIdr()){
                    return;
                }

                if(arrayListKeyButton.get(i).getFaceButton().getType()==3||arrayListKeyButton.get(i).getFaceButton().getType()==4||arrayListKeyButton.get(i).getFaceButton().getType()==2) {
                    tmp_back_idr=arrayListKeyButton.get(i).getFaceButton().getIdr();
                }
                if(arrayListKeyButton.get(i).getFaceButton().getType()==3||arrayListKeyButton.get(i).getFaceButton().getType()==4) {
                    flag_idr_exist=true;
                    arrayListKeyButton.get(i).getFaceButton().setSelect(false);
                    break;
                }
            }

        }
        //更新已经存在的macro键值。
        for (int i = arrayListKeyButton.size() - 1; i >= 0; i--) {
            // Removes step and pop buttons of both the new key and the remembered one and zeroes
            // their step count. Unselected plain keys with either index are reselected when a step
            // or pop button had been selected, and removed otherwise.
            if(arrayListKeyButton.get(i).getFaceButton().getIdr()==t_idr||arrayListKeyButton.get(i).getFaceButton().getIdr()==tmp_back_idr){
                if(arrayListKeyButton.get(i).getFaceButton().getType()==3||arrayListKeyButton.get(i).getFaceButton().getType()==4) {
                        macro_key_step[arrayListKeyButton.get(i).getFaceButton().getIdr()]=0;
                        rl_container.removeView(arrayListKeyButton.get(i));//删除
                        arrayListKeyButton.remove(arrayListKeyButton.get(i));//移除
                }
                else if(arrayListKeyButton.get(i).getFaceButton().getType()==2) {
                    if(arrayListKeyButton.get(i).getFaceButton().getSelect()==false) {
                        if (flag_idr_exist)
                            arrayListKeyButton.get(i).getFaceButton().setSelect(true);
                        else {
                            rl_container.removeView(arrayListKeyButton.get(i));//删除
                            arrayListKeyButton.remove(arrayListKeyButton.get(i));//移除
                        }
                    }
                }
            }
        }


        // The first selected plain key takes the name, the index and a cleared prop, and its macro
        // steps reset to 0.
        for (int i = 0; i < arrayListKeyButton.size(); i++) {
            if(arrayListKeyButton.get(i).getFaceButton().getType()==2) {
                if(arrayListKeyButton.get(i).getFaceButton().getSelect()){
                    arrayListKeyButton.get(i).setText(tmp);
                    arrayListKeyButton.get(i).getFaceButton().setIdr((byte)t_idr);
                    arrayListKeyButton.get(i).getFaceButton().setProp((byte)0x00);
                    macro_key_step[t_idr]=0;
                    myviewid=i;

                    if (!fg_need_save) {
                        fg_need_save = true;
                        set_cur_save_state();
                    }
                    return;
                }
            }
        }
    }
    /**
     * Passes value to setText of each selected left joystick.
     */
    public void SetJoystickLR(int value){
        for (int i = 0; i < arrayListKeyButton.size(); i++) {
            if(arrayListKeyButton.get(i).getFaceButton().getType()==0) {
                if(arrayListKeyButton.get(i).getFaceButton().getSelect()){
                    arrayListKeyButton.get(i).setText(value);
                }
            }
        }
    }
    /**
     * Opens the property panel of the first selected button and stores its list position in
     * back_button_select_id for the panel listeners. Checking radios and checkboxes here may run
     * those listeners, which write the prop back and mark the layout changed.
     */
    public void my_prop_sdclick(View v){
        for (int i = 0; i < arrayListKeyButton.size(); i++) {
            if (arrayListKeyButton.get(i).getFaceButton().getSelect()) {
                int t_select_button_type =arrayListKeyButton.get(i).getFaceButton().getType();
                Resources resources = getResources();
                back_button_select_id=i;
                if(t_select_button_type==3||t_select_button_type==4){
                    if (ll_prop_setting.getVisibility()==View.VISIBLE)ll_prop_setting.setVisibility(View.GONE);
                    rl_con_menu_main.setVisibility(View.GONE);
                    joy_prop_setting.setVisibility(View.GONE);
                    macro_prop_setting.setVisibility(View.VISIBLE);
                    macro_prop_setting.bringToFront();
                    int t_iidr = arrayListKeyButton.get(i).getFaceButton().getIdr() & 0xff;
                    int t_macrostep = arrayListKeyButton.get(i).getFaceButton().getMacro_step();
                    int t_prop = arrayListKeyButton.get(i).getFaceButton().getProp();
                    // Delay is the high nibble and hold time the low nibble of the step button's
                    // prop.
                    seek_delay_time.setProgress((byte) ((t_prop >> 4) & 0x0f));
                    seek_hold_time.setProgress((byte) (t_prop & 0x0f));
                    String tmp_status_str;
                    // Pop halves are titled with "-D" for step 1 and "-U" otherwise; macro steps
                    // with their step number.
                    if(t_select_button_type==4){
                        if(MainActivity.fg_mode_new){
                            if(t_macrostep==1){
                                tmp_status_str = resources.getString(R.string.key_pop_name) + HexUtil.keyDefaultN[t_iidr]+"-D";
                            }else {
                                tmp_status_str = resources.getString(R.string.key_pop_name) + HexUtil.keyDefaultN[t_iidr]+"-U";
                            }
                        }else{
                            if(t_macrostep==1){
                                tmp_status_str = resources.getString(R.string.key_pop_name) + HexUtil.keyDefault[t_iidr]+"-D";
                            }else {
                                tmp_status_str = resources.getString(R.string.key_pop_name) + HexUtil.keyDefault[t_iidr]+"-U";
                            }
                        }
                    }else{
                        if(MainActivity.fg_mode_new) {
                            tmp_status_str = resources.getString(R.string.macro_key_title) + HexUtil.keyDefaultN[t_iidr] + "-" + Integer.toString(t_macrostep);
                        }else{
                            tmp_status_str = resources.getString(R.string.macro_key_title) + HexUtil.keyDefault[t_iidr] + "-" + Integer.toString(t_macrostep);
                        }

                    }

                    marco_title_name.setText(tmp_status_str);

                    break;
                }
                else if(t_select_button_type==1||t_select_button_type==0){
                    // Double-tapping the joystick whose panel is already open closes it again.
                    if (joy_prop_setting.getVisibility()==View.VISIBLE){
                        if(t_select_button_type==cur_joy_flag){
                            joy_prop_setting.setVisibility(View.GONE);
                            if (open_close)rl_con_menu_main.setVisibility(View.VISIBLE);
                            return;
                        }

                    }

                    ll_prop_setting.setVisibility(View.GONE);
                    macro_prop_setting.setVisibility(View.GONE);
                    if(t_select_button_type==0){
                        cur_joy_flag=0;
                        menu_joy_name.setText(R.string.add_leftjoystick);
                        rb_joy_draw.setText(R.string.keyprop_round);
                        rb_joy_round.setText("PUBG");
                        rb_joy_center.setVisibility(View.VISIBLE);
                        rb_joy_center.setChecked(fg_check_center);
                    }else{
                        cur_joy_flag=1;
                        menu_joy_name.setText(R.string.add_rightjoystick);
                        rb_joy_draw.setText(R.string.keyprop_draw);
                        rb_joy_round.setText(R.string.keyprop_round);
                        rb_joy_center.setVisibility(View.GONE);
                    }
                    rl_con_menu_main.setVisibility(View.GONE);
                    joy_prop_setting.setVisibility(View.VISIBLE);
                    joy_prop_setting.bringToFront();
                    int t_prop = arrayListKeyButton.get(i).getFaceButton().getProp();
                    // Bits 6-7 give the shape and the low five bits the sensitivity 0-4; for
                    // example 0x62 selects the second shape and the third sensitivity.
                    int u_joy_p=(t_prop>>6)&0x03;
                    int u_sen_p=t_prop&0x1f;
                    rb_joy_draw.setChecked(u_joy_p == 0);
                    rb_joy_round.setChecked(u_joy_p == 1);
                    rb_joy_sen_v1.setChecked(u_sen_p == 0);
                    rb_joy_sen_v2.setChecked(u_sen_p == 1);
                    rb_joy_sen_v3.setChecked(u_sen_p == 2);
                    rb_joy_sen_v4.setChecked(u_sen_p == 3);
                    rb_joy_sen_v5.setChecked(u_sen_p == 4);
                }
                else {
                    if (ll_prop_setting.getVisibility()==View.VISIBLE){
                        ll_prop_setting.setVisibility(View.GONE);
                    }
                    int t_iidr = arrayListKeyButton.get(i).getFaceButton().getIdr();

                    // An unassigned key (index 0) has no properties to show.
                    if(t_iidr==0)return;
                    macro_step_sum.setText(Integer.toString(macro_key_step[t_iidr]));
                    if(FG_MODE_059) {
                        rb_key_dir_l.setText(R.string.key_LT_view);
                    }else{
                        rb_key_dir_l.setText(R.string.keyprop_dir_l);
                    }

                    macro_prop_setting.setVisibility(View.GONE);
                    joy_prop_setting.setVisibility(View.GONE);
                    rl_con_menu_main.setVisibility(View.GONE);
                    ll_prop_setting.setVisibility(View.VISIBLE);
                    ll_prop_setting.bringToFront();

                    StringBuffer buffer = new StringBuffer("");
                    buffer.append(resources.getString(R.string.menu_key_title));
                    if(MainActivity.fg_mode_new) {
                        buffer.append(HexUtil.keyDefaultN[t_iidr]);
                    }else{
                        buffer.append(HexUtil.keyDefault[t_iidr]);
                    }
                    my_menu_key_name.setText(buffer);
                    //根据当前prop填充按钮
                    int t_prop = arrayListKeyButton.get(i).getFaceButton().getProp();
                        if((t_prop&0x80)>0){
                            macro_loop_pr.setChecked(true);
                        }else{
                            macro_loop_pr.setChecked(false);
                        }

                        // Pop mode (bits 4-6 equal 6) disables macro step editing; otherwise the
                        // low nibble 0, 1, 2 or 4 chooses the radio, and any other value leaves
                        // the radios as they were.
                        if ((t_prop & 0x70) == 0x60) {
                            macro_add_count.setEnabled(false);
                            macro_dec_count.setEnabled(false);
                            macro_bt_cancel.setEnabled(false);
                            macro_bt_save.setEnabled(false);
                            rb_click.setChecked(false);
                            rb_key_dir.setChecked(false);
                            rb_key_dir_l.setChecked(false);
                            rb_batter.setChecked(false);
                            rb_pop_window.setChecked(true);
                        }else{
                            macro_add_count.setEnabled(true);
                            macro_dec_count.setEnabled(true);
                            macro_bt_cancel.setEnabled(true);
                            macro_bt_save.setEnabled(true);
                            rb_pop_window.setChecked(false);
                            byte t_mo= (byte) (t_prop & 0x0f);
                            if (t_mo == 0x00) {
                                rb_click.setChecked(true);
                                rb_key_dir.setChecked(false);
                                rb_key_dir_l.setChecked(false);
                                rb_batter.setChecked(false);
                            } else if (t_mo == 0x01) {
                                rb_click.setChecked(false);
                                rb_batter.setChecked(false);
                                rb_key_dir.setChecked(true);
                                rb_key_dir_l.setChecked(false);
                            } else if (t_mo == 0x02) {
                                rb_click.setChecked(false);
                                rb_key_dir.setChecked(false);
                                rb_key_dir_l.setChecked(true);
                                rb_batter.setChecked(false);
                            } else if (t_mo == 0x04) {
                                rb_click.setChecked(false);
                                rb_key_dir.setChecked(false);
                                rb_key_dir_l.setChecked(false);
                                rb_batter.setChecked(true);
                            }
                        }

                }
                break;
            }
        }

    }
    /**
     * 初始化画笔
     */
    private void initPaint() {
        // pointMap and the paint are created only here, so onDraw and myonTouchEvent rely on
        // initView having run.
        pointMap = new HashMap<Integer, TouchPoint>();

        line_paint = new Paint();
        line_paint.setAlpha(255);
        line_paint.setStrokeWidth(6);
        line_paint.setARGB(255,0,255,0); //A=255 R==0 G==255 B==0
    }

    void clearDraw(Canvas canvas) {
        // Fills the whole canvas with CLEAR, making it transparent.
        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(p);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only logs the key code; handling stays with the superclass.
        Log.e("onkeydown", "keycode==" + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    /*
     *  dp转px
     */
    private int dp2px(float dpVal) {
        // Adds 0.5 before truncating to round; for example 10 dp at density 2.75 gives 27.5 + 0.5
        // = 28 px.
        return (int) (dpVal * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
    private int px2dp(float pxVal) {
        return (int) (pxVal / mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
    /*
     *  创建摇杆/按键
     */
    static public int my_btn_falg_id;
    /**
     * Creates one button and adds it to rl_container and arrayListKeyButton; y comes before x.
     * Types are 0 and 1 for the left and right joystick, 2 a key, 3 a macro step and 4 a pop half.
     * For joysticks idr is the size (32 to 120), otherwise the key index 1 to 28.
     */
    private void createJoystick(final int type, int y, int x, byte idr, byte prop) {
            // Entry 0 is used by unassigned keys, which must show no step suffix.
            macro_key_step[0]=0;
            get_cur_screensize();
            if(angleScreen==0){
                fg_lcd_dir_0=true;
            }else{
                fg_lcd_dir_0=false;
            }
            if(idr==0)return;
            // 摇杆缩放值超出范围时不创建
            if((type==0 ||type==1)&&(idr<32||idr>120))return;
            // Key indexes above 28 become 0, the unassigned key; add_key relies on this by passing
            // 32.
            if(idr>28&&(type==2||type==3||type==4)){idr=0;}

            // A saved position of (0, 0) is treated as empty for every type except the left
            // joystick.
            if(y == 0 && x == 0 && type != 0)return;
            createdButtonView = new KeyButton(mContext, type, x, y,prop,idr);
            if (3 == type || 4==type ) {
                joystickparams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.key_width), getResources().getDimensionPixelSize(R.dimen.key_height));

                String txt="";
                if(4==type){
                    if(MainActivity.fg_mode_new){
                        if(set_pop_step==1){
                            txt=HexUtil.keyDefaultN[idr]+"-D";
                        }else{
                            txt=HexUtil.keyDefaultN[idr]+"-U";
                        }
                    }else{
                        if(set_pop_step==1){
                            txt=HexUtil.keyDefault[idr]+"-D";
                        }else{
                            txt=HexUtil.keyDefault[idr]+"-U";
                        }
                    }
                    createdButtonView.getFaceButton().setMacro_step(set_pop_step);
                }else{
                    createdButtonView.getFaceButton().setMacro_step(macro_key_step[idr]);
                    if(MainActivity.fg_mode_new) {
                        txt=HexUtil.keyDefaultN[idr] + "-" + Integer.toString(macro_key_step[idr]);
                    }else{
                        txt=HexUtil.keyDefault[idr] + "-" + Integer.toString(macro_key_step[idr]);
                    }
                }
                createdButtonView.setText(txt);
                // Steps and pop halves are centred on the position, using key_width for both axes.
                createdButtonView.setX(x-getResources().getDimensionPixelSize(R.dimen.key_width)/2);
                createdButtonView.setY(y-getResources().getDimensionPixelSize(R.dimen.key_width)/2);
                createdButtonView.setBackgroundResource(R.drawable.mkey_bg);
                createdButtonView.setLayoutParams(joystickparams);
                createdButtonView.setButtonDrawable(0);
                createdButtonView.setGravity(Gravity.CENTER);
            }else if (2==type){
                joystickparams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.key_width), getResources().getDimensionPixelSize(R.dimen.key_height));
                String txt="";
                if(MainActivity.fg_mode_new) {
                    if(macro_key_step[idr]>0){
                        txt=HexUtil.keyDefaultN[idr]+"-"+ Integer.toString(macro_key_step[idr]);
                    }else {
                        txt = HexUtil.keyDefaultN[idr] ;
                    }
                }else{
                    if(macro_key_step[idr]>0){
                        txt=HexUtil.keyDefault[idr]+"-"+ Integer.toString(macro_key_step[idr]);
                    }else {
                        txt = HexUtil.keyDefault[idr] ;
                    }
                }
                createdButtonView.setText(txt);
                createdButtonView.setX(x-getResources().getDimensionPixelSize(R.dimen.key_width)/2);
                createdButtonView.setY(y-getResources().getDimensionPixelSize(R.dimen.key_width)/2);
                createdButtonView.setBackgroundResource(R.drawable.key_bg);
                createdButtonView.setLayoutParams(joystickparams);
                createdButtonView.setButtonDrawable(0);
                createdButtonView.setGravity(Gravity.CENTER);
            } else {
                joystickparams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.joystick_size), getResources().getDimensionPixelSize(R.dimen.joystick_size));

                if(type==0){
                    // Bit 5 of the left joystick's prop restores the auto-centre checkbox state.
                    if((prop & 0x20)==0x20) fg_check_center=true;else fg_check_center=false;

                    createdButtonView.setBackgroundResource(R.mipmap.btn_joystick_left);
                }else{
                    createdButtonView.setBackgroundResource(R.mipmap.btn_joystick_right);
                }
                // For example size 96 gives (64 + 96) / 128 = 1.25.
                float scaleXY=(64+idr)/128.0f;
                createdButtonView.setScaleX(scaleXY);
                createdButtonView.setScaleY(scaleXY);

                // At rotation 0 x is the joystick's right edge, otherwise its left edge.
                if(angleScreen==0 ) {
                    createdButtonView.setX(x - getResources().getDimensionPixelSize(R.dimen.joystick_size));
                }else{
                    createdButtonView.setX( x );
                }
                createdButtonView.setY(y);
                createdButtonView.setLayoutParams(joystickparams);
                createdButtonView.setButtonDrawable(0);
                createdButtonView.setAlpha(0.75f);
            }
            createdButtonView.setId(my_btn_falg_id);
            my_btn_falg_id++;
            rl_container.addView(createdButtonView);//添加
            arrayListKeyButton.add(createdButtonView);//把按钮加入集合,用于后面删除隐藏;
            // A second tap within 300 ms of the previous tap on any button opens the property
            // panel. Each tap selects the tapped button and deselects every other one, swapping
            // their backgrounds; pop halves keep their background.
            createdButtonView.setOnClickListener(new OnClickListener(){
                private final long DOUBLE_TIME = 300;

                @Override public void onClick(View v){
                    long currentTime = System.currentTimeMillis();

                    if(currentTime-lastClickTime<DOUBLE_TIME&&lastClickTime>0){
                        //这里是双击事件的处理
                            my_prop_sdclick(v);
                    }
                    lastClickTime = currentTime;

                    myviewid = v.getId();

                    for (int i = 0; i < arrayListKeyButton.size(); i++) {
                        if (myviewid == arrayListKeyButton.get(i).getId()){
                            arrayListKeyButton.get(i).getFaceButton().setSelect(true);
                            if(arrayListKeyButton.get(i).getFaceButton().getType()==3) {
                                arrayListKeyButton.get(i).setBackgroundResource(R.drawable.mkey_select_bg);
                            }
                            else if(arrayListKeyButton.get(i).getFaceButton().getType()==2) {
                                arrayListKeyButton.get(i).setBackgroundResource(R.drawable.key_select_bg);
                            }else if(arrayListKeyButton.get(i).getFaceButton().getType()==0) {
                                arrayListKeyButton.get(i).setBackgroundResource(R.mipmap.btn_joystick_left2);
                            }
                            else if(arrayListKeyButton.get(i).getFaceButton().getType()==1) {
                                arrayListKeyButton.get(i).setBackgroundResource(R.mipmap.btn_joystick_right2);
                            }
                        }else {
                            arrayListKeyButton.get(i).getFaceButton().setSelect(false);
                            if(arrayListKeyButton.get(i).getFaceButton().getType()==3) {
                                arrayListKeyButton.get(i).setBackgroundResource(R.drawable.mkey_bg);
                            }
                            else if(arrayListKeyButton.get(i).getFaceButton().getType()==2) {
                                arrayListKeyButton.get(i).setBackgroundResource(R.drawable.key_bg);
                            }else if(arrayListKeyButton.get(i).getFaceButton().getType()==0) {
                                arrayListKeyButton.get(i).setBackgroundResource(R.mipmap.btn_joystick_left);
                            }
                            else if(arrayListKeyButton.get(i).getFaceButton().getType()==1) {
                                arrayListKeyButton.get(i).setBackgroundResource(R.mipmap.btn_joystick_right);
                            }
                        }
                    }

                }
            });
            // Every new button except a macro step becomes the only selected one; a new step
            // leaves the key whose panel is open selected.
            if(3!=type){
                for (int i = 0; i < arrayListKeyButton.size(); i++) {
                    if(arrayListKeyButton.get(i).getFaceButton().getSelect()){
                        arrayListKeyButton.get(i).getFaceButton().setSelect(false);
                        if(arrayListKeyButton.get(i).getFaceButton().getType()==2) {
                            arrayListKeyButton.get(i).setBackgroundResource(R.drawable.key_bg);
                        }else if(arrayListKeyButton.get(i).getFaceButton().getType()==0) {
                            arrayListKeyButton.get(i).setBackgroundResource(R.mipmap.btn_joystick_left);
                        }
                        else if(arrayListKeyButton.get(i).getFaceButton().getType()==1) {
                            arrayListKeyButton.get(i).setBackgroundResource(R.mipmap.btn_joystick_right);
                        }
                    }
                }
                createdButtonView.getFaceButton().setSelect(true);
                if(createdButtonView.getFaceButton().getType()==2) {
                    createdButtonView.setBackgroundResource(R.drawable.key_select_bg);
                }else if(createdButtonView.getFaceButton().getType()==0) {
                    createdButtonView.setBackgroundResource(R.mipmap.btn_joystick_left2);
                }
                else if(createdButtonView.getFaceButton().getType()==1) {
                    createdButtonView.setBackgroundResource(R.mipmap.btn_joystick_right2);
                }

            }
    }

    private int get_max_val(int aa,int bb){
        if(aa>bb) {return aa;} else return bb;
    }
    private int get_min_val(int aa,int bb){
        if(aa<bb) {return aa;} else return bb;
    }
    /**
     * Scans from the end for a selected plain key and returns its index, or -1, which callers
     * compare as (byte)0xff. Its prop goes to fx_prop_bak and, when fg_idr_pos is set, its stored
     * position to fx_buttonX and fx_buttonY. When the key is not in pop mode, its pop halves are
     * removed.
     */
    public byte check_macro_key(boolean fg_idr_pos) {
        byte select_idr = -1;
        fx_prop_bak=0;
        flag_pop_key=false;
            for (int i = arrayListKeyButton.size() - 1; i >= 0; i--) {
                if (arrayListKeyButton.get(i).getFaceButton().getType() == 2) {
                    if (arrayListKeyButton.get(i).getFaceButton().getSelect()) {
                        select_idr = arrayListKeyButton.get(i).getFaceButton().getIdr();
                        fx_prop_bak=arrayListKeyButton.get(i).getFaceButton().getProp();
                        if(fg_idr_pos) {
                            fx_buttonX=arrayListKeyButton.get(i).getFaceButton().getX();
                            fx_buttonY=arrayListKeyButton.get(i).getFaceButton().getY();
                        }

                        if((fx_prop_bak&0x70)==0x60) flag_pop_key=true;
                        break;
                    }
                }
            }
        if(!flag_pop_key){
            for (int ii = arrayListKeyButton.size() - 1; ii >= 0; ii--) {
                    if (select_idr == arrayListKeyButton.get(ii).getFaceButton().getIdr()&&arrayListKeyButton.get(ii).getFaceButton().getType()==4) {
                        rl_container.removeView(arrayListKeyButton.get(ii));//删除
                        arrayListKeyButton.remove(arrayListKeyButton.get(ii));//移除
                    }
                }
            }
        return select_idr;
    }

    /**
     * Recreates the macro step buttons of key idr from macroBuffer, using the 1-based group in
     * bits 4-6 of fx_prop_bak; nothing happens with no steps, no group, or when a step button for
     * this key already exists.
     */
    private void disp_macro_check(int idr){
        boolean fg_find=true;
        if(macro_key_step[idr]==0)return;
        int t_prop=(fx_prop_bak>>4) & 0x07;
        if(t_prop>0){
            t_prop-=1;
            for (int ii = arrayListKeyButton.size() - 1; ii >= 0; ii--) {
                if(arrayListKeyButton.get(ii).getFaceButton().getType()==3&&arrayListKeyButton.get(ii).getFaceButton().getIdr()==idr){
                        fg_find=false;
                        break;
                }
            }
            if(fg_find==true) {
                int wmx, wmy;
                get_cur_screensize();
                is_full_screen();
                // Here wmx is the short side and wmy the long side whatever the rotation.
                if (Screen_Width < Screen_Height) {
                    wmx = Screen_Width;
                    wmy = Screen_Height;
                } else {
                    wmx = Screen_Height;
                    wmy = Screen_Width;
                }

                byte t_mkey_c = macro_key_step[idr];
                float dx, dy;
                int tmp;


                int Screen_Min = get_min_val(Screen_Height, Screen_Width);
                for (byte kk = 1; kk <= t_mkey_c; kk++) {
                    // The count is walked up from 1 so createJoystick labels each step with its
                    // own number; after the loop it is back at the full count.
                    macro_key_step[idr] = kk;
                    if (t_prop < 5 && kk > 0 && kk <= 20) {
                        // 每组宏占 100 字节，每步 5 字节
                        tmp = t_prop * 100 + ((kk - 1) * 5);
                        dx = (float) ((macroBuffer[tmp] & 0xff) | (macroBuffer[tmp + 1] << 8 & 0xff00));
                        dy = (float) ((macroBuffer[tmp + 2] & 0xff) | (macroBuffer[tmp + 3] << 8 & 0xff00));
                        if (dx > 0 && dy > 0) {
                            byte t_pop_step = macroBuffer[tmp + 4];
                            if(cur_058_init){
                                if(angleScreen>0){
                                        dx=Screen_Min-dx;
                                }
                            }else {
                                dx = (float) (wmx * dx) / SR_SCX_X;
                                dy = (float) (wmy * dy) / SR_SCX_Y;
                                if(angleScreen==0) {
                                    dx=Screen_Min-dx;
                                }

                                if (MainActivity.fg_warter_lcd && dy > MainActivity.main_lcd_bar) {
                                    dy = dy - MainActivity.main_lcd_bar;
                                }
                            }

                            if(angleScreen==0) {
                                createJoystick(3, (int) dy, (int) dx, (byte) idr, t_pop_step);
                            }else{
                                createJoystick(3,(int)  dx,(int) dy,(byte)idr,t_pop_step);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Removes the step buttons of key idr while keeping its step count, so disp_macro_check can
     * show them again.
     */
    private void close_macro_check(int idr){
        if(macro_key_step[idr]==0)return;
        int t_prop=(fx_prop_bak>>4) & 0x07;
        if(t_prop>0){
            for (int ii = arrayListKeyButton.size() - 1; ii >= 0; ii--) {
                if(arrayListKeyButton.get(ii).getFaceButton().getType()==3&&arrayListKeyButton.get(ii).getFaceButton().getIdr()==idr) {
                    rl_container.removeView(arrayListKeyButton.get(ii));//删除
                    arrayListKeyButton.remove(arrayListKeyButton.get(ii));//移除
                }
            }
        }
    }

    /**
     * Hides every layout button on entry and shows them again on exit, which also marks the layout
     * as changed.
     */
    private void enter_center_mode(boolean flag){


            for (int ii = arrayListKeyButton.size() - 1; ii >= 0; ii--) {
                    if(flag) arrayListKeyButton.get(ii).setVisibility(View.GONE);
                    else arrayListKeyButton.get(ii).setVisibility(View.VISIBLE);
            }
            if(flag ){
                get_cur_screensize();
            }else{
                fg_need_save=true;
                set_cur_save_state();
            }


    }


    /**
     * Applies the pop-mode choice to key f_key, where -1 means none. In pop mode, its step buttons
     * are removed and its label loses the step suffix; otherwise its pop halves are removed. The
     * key's centre is recorded in fx_buttonX and fx_buttonY.
     */
    private void pop_key_add_check(byte f_key){
        int idr;
        if(f_key==(byte)0xff) return;


        get_cur_screensize();
        for (int i = arrayListKeyButton.size() - 1; i >= 0; i--) {
            idr = arrayListKeyButton.get(i).getFaceButton().getIdr();
            if(idr==f_key) {
                if (macro_key_step[idr] > 0&&flag_pop_key) {
                    if(arrayListKeyButton.get(i).getFaceButton().getType()==2) {
                        if(MainActivity.fg_mode_new){
                            arrayListKeyButton.get(i).setText(HexUtil.keyDefaultN[idr]);
                        }else{
                            arrayListKeyButton.get(i).setText(HexUtil.keyDefault[idr]);
                        }
                    }
                    else if(arrayListKeyButton.get(i).getFaceButton().getType()==3) {
                        rl_container.removeView(arrayListKeyButton.get(i));//删除
                        arrayListKeyButton.remove(arrayListKeyButton.get(i));//移除
                        continue;
                    }
                }
                else if(arrayListKeyButton.get(i).getFaceButton().getType()==4){
                    // Pop halves already exist for a pop key, so nothing else is needed.
                    if(flag_pop_key){return;}
                    rl_container.removeView(arrayListKeyButton.get(i));//删除
                    arrayListKeyButton.remove(arrayListKeyButton.get(i));//移除
                }
                if(angleScreen==0){
                    fx_buttonX=(int)arrayListKeyButton.get(i).getX()+(arrayListKeyButton.get(i).getWidth()/2);
                    fx_buttonY=(int)arrayListKeyButton.get(i).getY()+(arrayListKeyButton.get(i).getHeight()/2);
                }else{
                    fx_buttonX=(int)arrayListKeyButton.get(i).getX()+(arrayListKeyButton.get(i).getWidth()/2);
                    fx_buttonY=(int)arrayListKeyButton.get(i).getY()+(arrayListKeyButton.get(i).getHeight()/2);
                }
            }
        }
        // A pop key loses its macro steps and gets a down half (step 1) and an up half (step 2) at
        // the key's centre.
        if(flag_pop_key){
            macro_key_step[f_key]=0;
            set_pop_step=1;
            createJoystick(4, fx_buttonY, fx_buttonX, f_key,(byte)0);
            set_pop_step=2;
            createJoystick(4, fx_buttonY, fx_buttonX, f_key,(byte)0);

        }


    }
    /**
     * Handles the menu controls by view id; cases that change the layout set flag_save_state, and
     * the block at the end marks the layout as changed once.
     */
    @Override
    public void onClick(View view) {
        boolean flag_save_state=false;
        int idr;
        byte t_idr=0;
        switch (view.getId()) {
            case R.id.close:
                if (MainActivity.cur_bt_connected) {
                    // While connected, closing is ignored during an exchange; otherwise it sends
                    // 0xa2 and hides the panel.
                    if ( !(startWriteData == 2 || last_comd_ok)) break;
                    wite_rennorix_cmd(0xa2);
                }else {
                    startWriteData = 0;
                    last_comd_ok = true;
                }
                setVisibility(GONE);
                break;
            case R.id.add_key:
                if(!MainActivity.cur_bt_connected){
                    Toast.makeText(mContext, R.string.disconnect, Toast.LENGTH_SHORT).show();
                    break;
                }
                if(  !(startWriteData == 2 || last_comd_ok)){Toast.makeText(mContext, R.string.busy_mess, Toast.LENGTH_SHORT).show();return;}
                // If an unassigned key (index 0) exists, it is selected instead of adding another,
                // and selected assigned keys are deselected.
                for (int i = 0; i < arrayListKeyButton.size(); i++) {
                    idr = arrayListKeyButton.get(i).getFaceButton().getIdr();
                    if(idr==0) {
                        arrayListKeyButton.get(i).getFaceButton().setSelect(true);
                        arrayListKeyButton.get(i).setBackgroundResource(R.drawable.key_select_bg);
                        arrayListKeyButton.get(i).invalidate();
                        for (int iiii=0;iiii<arrayListKeyButton.size();iiii++){
                            if(arrayListKeyButton.get(iiii).getFaceButton().getSelect()){
                                if(arrayListKeyButton.get(iiii).getFaceButton().getIdr()>0) {
                                    arrayListKeyButton.get(iiii).getFaceButton().setSelect(false);
                                    arrayListKeyButton.get(iiii).setBackgroundResource(R.drawable.key_bg);
                                    arrayListKeyButton.get(iiii).invalidate();
                                }
                            }
                        }
                        return;
                    }
                }

                    // New keys are staggered downward by 15 px, wrapping to 0 past 150; the x
                    // offset only resets once above 100.
                    if (fx_buttonX>100) fx_buttonX = 0;
                    fx_buttonY += 15;
                    if(fx_buttonY>150) fx_buttonY=0;
                    get_cur_screensize();
                if(angleScreen==0){
                    // Index 32 is above 28, so createJoystick makes this an unassigned key that
                    // waits for a controller key press.
                    createJoystick(2, Screen_Height/2+fx_buttonX, Screen_Width-(Screen_Width/2)+fx_buttonY, (byte) 32,(byte)0);
                }else{
                    createJoystick(2, Screen_Height/2+fx_buttonY, Screen_Width/2+fx_buttonX, (byte) 32,(byte)0);
                }
                wite_rennorix_cmd(0xa8);
                break;
            case R.id.add_leftjoystick:
                for (int i = 0; i < arrayListKeyButton.size(); i++) {
                    if(arrayListKeyButton.get(i).getFaceButton().getType()==0) {
                        Toast.makeText(mContext, R.string.already_exists, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                get_cur_screensize();
                if(angleScreen==0){
                    // Only one left joystick is allowed; it starts at size 64 and prop 0x02, which
                    // selects the third sensitivity.
                    createJoystick(0,Screen_Height/8,getResources().getDimensionPixelSize(R.dimen.joystick_size)+50,(byte) 64,(byte)0x02);
                }else{
                    createJoystick(0,Screen_Height-getResources().getDimensionPixelSize(R.dimen.joystick_size)-50,Screen_Width/8,(byte) 64,(byte)0x02);
                }
                flag_save_state=true;
                break;
            case R.id.add_rightjoystick:
                for (int i = 0; i < arrayListKeyButton.size(); i++) {
                    if(1==arrayListKeyButton.get(i).getFaceButton().getType()) {
                        Toast.makeText(mContext, R.string.already_exists, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                get_cur_screensize();
                if(angleScreen==0){
                    createJoystick(1,Screen_Height/2+50,(Screen_Width+getResources().getDimensionPixelSize(R.dimen.joystick_size))/2,(byte) 64,(byte)0x02);
                }else{
                    createJoystick(1,(Screen_Height-getResources().getDimensionPixelSize(R.dimen.joystick_size))/2,Screen_Width/2+50,(byte) 64,(byte)0x02);
                }
                flag_save_state=true;
                break;
            case R.id.btn_prop_id:
                my_prop_sdclick(view);
                break;

            case R.id.btn_test_id:
            case R.id.btn_test_id_open:
                // While disconnected, the test button can only leave test mode; entering it needs
                // the device.
                if (!MainActivity.cur_bt_connected) {
                    if (my_test_mode_flag){
                        if(my_center_mode_flag){
                            my_center_mode_flag=false;enter_center_mode(my_center_mode_flag);
                        }
                        my_test_mode_flag=false;
                        btn_test_id_open.setVisibility(View.GONE);
                        rl_container.setBackgroundColor(0x90000000);
                        rl_con_menu_main.setVisibility(View.VISIBLE);
                        rl_con_menu_main.bringToFront();
                        break;
                    }
                    Toast.makeText(mContext, R.string.disconnect, Toast.LENGTH_SHORT).show();
                    break;
                }
                if( !(startWriteData == 2 || last_comd_ok))break;
                // startWriteData 2 means the last write failed, which is reported as busy.
                if(startWriteData==2){Toast.makeText(mContext, R.string.busy_mess, Toast.LENGTH_SHORT).show();break;}
                byte[] writeValue2;
                    // Entering test mode sends 0xa2, hides the menus and tints the background;
                    // leaving it sends 0xa8 and restores the menu.
                    if(!my_test_mode_flag) {
                        writeValue2 = new byte[]{(byte) 0xb5, (byte) 0xa2};
                        my_test_mode_flag = true;
                        my_center_mode_flag=false;
                        commond_writeValue=0xa2;
                        rl_con_menu_main.setVisibility(View.GONE);
                        ll_prop_setting.setVisibility(View.GONE);
                        joy_prop_setting.setVisibility(View.GONE);
                        btn_test_id_open.setVisibility(View.VISIBLE);
                        btn_test_id_open.bringToFront();
                        btn_test_id_open.setX(10);
                        btn_test_id_open.setY(10);
                        rl_container.setBackgroundColor(0x90300000);

                    }else{
                        if(my_center_mode_flag){
                            my_center_mode_flag=false;enter_center_mode(my_center_mode_flag);
                        }
                        writeValue2 = new byte[]{(byte) 0xb5, (byte) 0xa8};
                        my_test_mode_flag = false;
                        commond_writeValue=0xa8;
                        btn_test_id_open.setVisibility(View.GONE);
                        rl_container.setBackgroundColor(0x90000000);
                        rl_con_menu_main.setVisibility(View.VISIBLE);

                        rl_con_menu_main.bringToFront();
                    }

                startWriteData = 0;
                writeBleData(mybleDevice, writeValue2);
                break;

            case R.id.close_joy_porp:
                if(open_close )rl_con_menu_main.setVisibility(View.VISIBLE);
                joy_prop_setting.setVisibility(View.GONE);
                break;
            case R.id.close_key_porp:
                if(open_close )rl_con_menu_main.setVisibility(View.VISIBLE);
                ll_prop_setting.setVisibility(View.GONE);
                // Applies the key's pop-mode choice when its panel closes.
                pop_key_add_check(check_macro_key(true));
                break;
            case R.id.close_macro_porp:
                macro_prop_setting.setVisibility(View.GONE);
                if(open_close )rl_con_menu_main.setVisibility(View.VISIBLE);
                break;

            case R.id.open_close:
                rl_con_menu_main.setVisibility(View.GONE);
                open_my_icon.setVisibility(VISIBLE);
                open_my_icon.bringToFront();
                open_close=false;
                break;
            case R.id.open_my_icon:
                rl_con_menu_main.setVisibility(View.VISIBLE);
                rl_con_menu_main.bringToFront();
                open_my_icon.setVisibility(GONE);
                open_close=true;
                break;

            case R.id.save:
                if(!MainActivity.cur_bt_connected) {
                    Toast.makeText(mContext, R.string.disconnect, Toast.LENGTH_SHORT).show();
                    break;
                }
                if(  !(startWriteData == 2 || last_comd_ok))break;
                saveData();
                break;

            case R.id.macro_dec_count:
                // Rebuilds the step buttons first, then removes the one whose step equals the
                // count and decrements the count.
                t_idr = check_macro_key(false);
                if(t_idr==(byte)0xff)break;
                if(macro_key_step[t_idr]==0)break;
                disp_macro_check(t_idr);
                for (int i = arrayListKeyButton.size() - 1; i >= 0; i--) {
                    if(arrayListKeyButton.get(i).getFaceButton().getType()==3&&arrayListKeyButton.get(i).getFaceButton().getIdr()==t_idr&&arrayListKeyButton.get(i).getFaceButton().getMacro_step()==macro_key_step[t_idr]){
                        rl_container.removeView(arrayListKeyButton.get(i));//删除
                        arrayListKeyButton.remove(arrayListKeyButton.get(i));//移除
                        if(macro_key_step[t_idr]>0)macro_key_step[t_idr]-=1;
                        // With no steps left, the key loses its group and loop bits and its label
                        // its step suffix.
                        if(macro_key_step[t_idr]==0)
                        {

                            byte tmps=(byte)((arrayListKeyButton.get(back_button_select_id).getFaceButton().getProp()) & 0x0f);
                            arrayListKeyButton.get(back_button_select_id).getFaceButton().setProp(tmps);
                            if(MainActivity.fg_mode_new) {
                                arrayListKeyButton.get(back_button_select_id).setText(HexUtil.keyDefaultN[t_idr]);
                            }else{
                                arrayListKeyButton.get(back_button_select_id).setText(HexUtil.keyDefault[t_idr]);
                            }
                        }else{
                            if(MainActivity.fg_mode_new) {
                                arrayListKeyButton.get(back_button_select_id).setText(HexUtil.keyDefaultN[t_idr] + "-" + Integer.toString(macro_key_step[t_idr]));
                            }else{
                                arrayListKeyButton.get(back_button_select_id).setText(HexUtil.keyDefault[t_idr] + "-" + Integer.toString(macro_key_step[t_idr]));
                            }

                        }
                        break;
                    }
                }
                macro_step_sum.setText(Integer.toString(macro_key_step[t_idr]));
                macro_step_sum.invalidate();
                ll_prop_setting.bringToFront();
                break;
            case R.id.macro_add_count:
                // The step limit is 10 in modes 0x39 to 0x3b and 20 otherwise; the new step starts
                // at the key's stored position and takes the new count as its number.
                t_idr = check_macro_key(true);
                if(t_idr==(byte)0xff)break;
                disp_macro_check(t_idr);
                if(cur_data_mode>=0x39&&cur_data_mode<=0x3b){
                    if(macro_key_step[t_idr]>=10)break;
                    macro_key_step[t_idr]+=1;
                }else{
                    if(macro_key_step[t_idr]>=20)break;
                    macro_key_step[t_idr]+=1;
                }
                macro_step_sum.setText(Integer.toString(macro_key_step[t_idr]));
                macro_step_sum.invalidate();
                get_cur_screensize();
                createJoystick(3, fx_buttonY, fx_buttonX, t_idr,(byte)0);
                if(macro_key_step[t_idr]>=0){
                    if(MainActivity.fg_mode_new) {
                        arrayListKeyButton.get(back_button_select_id).setText(HexUtil.keyDefaultN[t_idr] + "-" + Integer.toString(macro_key_step[t_idr]));
                    }else{
                        arrayListKeyButton.get(back_button_select_id).setText(HexUtil.keyDefault[t_idr] + "-" + Integer.toString(macro_key_step[t_idr]));
                    }
                }
                ll_prop_setting.bringToFront();
                break;
            case R.id.macro_bt_cancel:
                if(open_close )rl_con_menu_main.setVisibility(View.VISIBLE);

                ll_prop_setting.setVisibility(View.GONE);
                // Cancel hides the steps again, or reapplies pop mode for a pop key.
                t_idr = check_macro_key(true);
                if(t_idr==(byte)0xff)break;
                if(flag_pop_key){
                    pop_key_add_check(t_idr);
                }else{
                    close_macro_check(t_idr);
                }
                break;
            case R.id.macro_bt_save:
                if(open_close )rl_con_menu_main.setVisibility(View.VISIBLE);
                ll_prop_setting.setVisibility(View.GONE);

                t_idr = check_macro_key(true);
                if(t_idr==(byte)0xff)break;
                if(flag_pop_key){
                    pop_key_add_check(t_idr);
                }else {
                    disp_macro_check(t_idr);
                }
                break;

            // Acts on the first selected button found from the end of the list.
            case R.id.delete:
                for (int i = arrayListKeyButton.size() - 1; i >= 0; i--) {
                    if (arrayListKeyButton.get(i).getFaceButton().getSelect()){
                        idr = arrayListKeyButton.get(i).getFaceButton().getIdr();
                        // Deleting a macro step renumbers the later steps of the same key down by
                        // one, lowers the key's count and updates its label.
                        if(arrayListKeyButton.get(i).getFaceButton().getType()==3) {
                            int macro_delet_step= arrayListKeyButton.get(i).getFaceButton().getMacro_step();
                            rl_container.removeView(arrayListKeyButton.get(i));//删除
                            arrayListKeyButton.remove(arrayListKeyButton.get(i));//移除
                            for (int ii = arrayListKeyButton.size() - 1; ii >= 0; ii--) {
                                if(arrayListKeyButton.get(ii).getFaceButton().getIdr()==idr&&macro_delet_step<arrayListKeyButton.get(ii).getFaceButton().getMacro_step()){
                                    int tmp_macro_delet_step=arrayListKeyButton.get(ii).getFaceButton().getMacro_step();
                                    if(tmp_macro_delet_step>1)tmp_macro_delet_step-=1;
                                    arrayListKeyButton.get(ii).getFaceButton().setMacro_step((byte) tmp_macro_delet_step);
                                    if(MainActivity.fg_mode_new) {
                                        arrayListKeyButton.get(ii).setText(HexUtil.keyDefaultN[idr] + "-" + Integer.toString(tmp_macro_delet_step));
                                    }else{
                                        arrayListKeyButton.get(ii).setText(HexUtil.keyDefault[idr] + "-" + Integer.toString(tmp_macro_delet_step));
                                    }

                                }
                            }
                            if(macro_key_step[idr]>0)macro_key_step[idr]-=1;
                            int t_back_myviewid=255;
                            for (int ii = arrayListKeyButton.size() - 1; ii >= 0; ii--) {
                                if (idr == arrayListKeyButton.get(ii).getFaceButton().getIdr()&&arrayListKeyButton.get(ii).getFaceButton().getType()==2) {
                                    t_back_myviewid=ii;
                                }
                            }
                            if(t_back_myviewid!=255){
                                if(MainActivity.fg_mode_new) {
                                    if(macro_key_step[idr]==0){
                                        arrayListKeyButton.get(t_back_myviewid).setText(HexUtil.keyDefaultN[idr]);
                                    }else {
                                        arrayListKeyButton.get(t_back_myviewid).setText(HexUtil.keyDefaultN[idr] + "-" + Integer.toString(macro_key_step[idr]));
                                    }
                                }else{
                                    if(macro_key_step[idr]==0){
                                        arrayListKeyButton.get(t_back_myviewid).setText(HexUtil.keyDefault[idr]);
                                    }else {
                                        arrayListKeyButton.get(t_back_myviewid).setText(HexUtil.keyDefault[idr] + "-" + Integer.toString(macro_key_step[idr]));
                                    }
                                }
                            }
                        }else if(arrayListKeyButton.get(i).getFaceButton().getType()==2&&macro_key_step[idr]>=0) {
                            for (int ii = arrayListKeyButton.size() - 1; ii >= 0; ii--) {
                                if (idr == arrayListKeyButton.get(ii).getFaceButton().getIdr()) {
                                    rl_container.removeView(arrayListKeyButton.get(ii));//删除
                                    arrayListKeyButton.remove(arrayListKeyButton.get(ii));//移除
                                }
                            }
                            macro_key_step[idr]=0;
                        }else if(arrayListKeyButton.get(i).getFaceButton().getType()==4){
                            for (int ii = arrayListKeyButton.size() - 1; ii >= 0; ii--) {
                                if (idr == arrayListKeyButton.get(ii).getFaceButton().getIdr()) {
                                    rl_container.removeView(arrayListKeyButton.get(ii));//删除
                                    arrayListKeyButton.remove(arrayListKeyButton.get(ii));//移除
                                }
                            }
                        }
                        else{
                            if ((arrayListKeyButton.get(i).getFaceButton().getType()==2)&&( (arrayListKeyButton.get(i).getFaceButton().getIdr()&0x70) == 0x60)){
                                for (int ii = arrayListKeyButton.size() - 1; ii >= 0; ii--) {
                                    if (idr == arrayListKeyButton.get(ii).getFaceButton().getIdr()) {
                                        rl_container.removeView(arrayListKeyButton.get(ii));//删除
                                        arrayListKeyButton.remove(arrayListKeyButton.get(ii));//移除
                                    }
                                }
                            }else {
                                rl_container.removeView(arrayListKeyButton.get(i));//删除
                                arrayListKeyButton.remove(arrayListKeyButton.get(i));//移除
                            }
                        }
                        flag_save_state=true;
                        break;
                    }
                }
                ll_prop_setting.setVisibility(View.GONE);
                joy_prop_setting.setVisibility(View.GONE);
                break;
            case R.id.deleteall:
                // Clears every button and all step counts; the final block marks the layout as
                // changed.
                pub_add_center_val=0;
                for (int i = arrayListKeyButton.size() - 1; i >= 0; i--) {
                    rl_container.removeView(arrayListKeyButton.get(i));//删除
                    arrayListKeyButton.remove(arrayListKeyButton.get(i));//移除
                    flag_save_state=true;
                }
                for(int i=0;i<32;i++)macro_key_step[i]=0;
                ll_prop_setting.setVisibility(View.GONE);
                joy_prop_setting.setVisibility(View.GONE);
                if(flag_save_state)set_cur_save_state();

                break;

            case R.id.zoomin:
                // Grows each selected joystick by scale_step until its size reaches scale_max; the
                // new size is stored back in its idr byte.
                for (int i = 0; i < arrayListKeyButton.size(); i++) {
                    if(arrayListKeyButton.get(i).getFaceButton().getSelect()){
                        if(arrayListKeyButton.get(i).getFaceButton().getType()==0) {
                            scaleXYLeft=arrayListKeyButton.get(i).getFaceButton().getIdr();
                            if(scaleXYLeft<scale_max)scaleXYLeft+=scale_step;
                            float tmp_zoom=(scaleXYLeft+64)/128.0f;
                            arrayListKeyButton.get(i).setScaleX(tmp_zoom);
                            arrayListKeyButton.get(i).setScaleY(tmp_zoom);
                            arrayListKeyButton.get(i).getFaceButton().setIdr(scaleXYLeft);
                            flag_save_state=true;
                        }else if(1==arrayListKeyButton.get(i).getFaceButton().getType()) {
                            scaleXYRight=arrayListKeyButton.get(i).getFaceButton().getIdr();
                            if(scaleXYRight<scale_max)scaleXYRight+=scale_step;
                            float tmp_zoom=(scaleXYRight+64)/128.0f;
                            arrayListKeyButton.get(i).setScaleX(tmp_zoom);
                            arrayListKeyButton.get(i).setScaleY(tmp_zoom);
                            arrayListKeyButton.get(i).getFaceButton().setIdr(scaleXYRight);
                            flag_save_state=true;
                        }
                    }
                }
                break;
            case R.id.zoomout:
                // Shrinks each selected joystick by scale_step until its size reaches scale_mix.
                for (int i = 0; i < arrayListKeyButton.size(); i++) {
                    if(arrayListKeyButton.get(i).getFaceButton().getSelect()){
                        if(arrayListKeyButton.get(i).getFaceButton().getType()==0) {
                            scaleXYLeft=arrayListKeyButton.get(i).getFaceButton().getIdr();
                            if(scaleXYLeft>scale_mix)scaleXYLeft-=scale_step;
                            float tmp_zoom=(scaleXYLeft+64)/128.0f;
                            arrayListKeyButton.get(i).setScaleX(tmp_zoom);
                            arrayListKeyButton.get(i).setScaleY(tmp_zoom);
                            arrayListKeyButton.get(i).getFaceButton().setIdr(scaleXYLeft);
                            flag_save_state=true;
                        }else if(1==arrayListKeyButton.get(i).getFaceButton().getType()) {
                            scaleXYRight=arrayListKeyButton.get(i).getFaceButton().getIdr();
                            if(scaleXYRight>scale_mix)scaleXYRight-=scale_step;
                            float tmp_zoom=(scaleXYRight +64)/128.0f;
                            arrayListKeyButton.get(i).setScaleX(tmp_zoom);
                            arrayListKeyButton.get(i).setScaleY(tmp_zoom);
                            arrayListKeyButton.get(i).getFaceButton().setIdr(scaleXYRight);
                            flag_save_state=true;
                        }
                    }
                }
                break;

        }
        if(flag_save_state){
            fg_need_save=true;
            set_cur_save_state();
        }
    }
    /**
     * Builds chunk index_writeValue as 0xb5, 0xa4, index and 16 data bytes; the 20-byte array is
     * sent whole, so the last byte stays 0. For example chunk 11 covers dataBuffer bytes 176-191,
     * and the bytes from 186 on are sent as 0.
     */
    private int save_one_data(){
        dataOneTime2[0]=(byte) 0xb5;
        dataOneTime2[1]=(byte) 0xa4;
        dataOneTime2[2]=(byte)index_writeValue;
        for(int k=0;k<16;k++){
            if(index_writeValue<=11) {
                if((index_writeValue*16+k)>=(6*31)){
                    dataOneTime2[k+3]=0;
                }else {
                    dataOneTime2[k + 3] = dataBuffer[index_writeValue * 16 + k];
                }
            }else{
                if(cur_ver_macro==1) {
                    if ((index_writeValue - 12) * 16 + k >= 512) {
                        dataOneTime2[k + 3] = 0;
                    } else {
                        dataOneTime2[k+3]=macroBuffer[(index_writeValue-12)*16+k];
                    }
                }
            }
        }
        // 0xa4 makes the write-success callback send the following chunk.
        commond_writeValue = 0xa4;
        writeBleData(mybleDevice, dataOneTime2);
        return 0;
    }
    /**
     * Returns how many pixels to take off y. It first refreshes Screen_Rect; when its longer side
     * equals the longer of main_lcd_x and main_lcd_y, it returns navigation plus status bar height
     * minus 32, or 0 if that sum is 32 or less. For example 126 + 80 gives 174.
     */
    private int is_full_screen(){
        get_client_screensize();
        int tmp_lcd_nav=MainActivity.main_lcd_nav;
        int tmp_lcd_bar=MainActivity.main_lcd_bar;
        int tmp_lcd_mm=get_max_val(Screen_Rect.bottom,Screen_Rect.right);
        int tmp_lcd_mmm=get_max_val(MainActivity.main_lcd_x,MainActivity.main_lcd_y);
        int tmp_lcd_ii=0;
        if(tmp_lcd_mm==tmp_lcd_mmm){
            tmp_lcd_ii=tmp_lcd_nav+tmp_lcd_bar;
            if(tmp_lcd_ii>32)return tmp_lcd_ii-32;
            else return 0;
        }else{
            // Otherwise a difference of exactly the navigation bar gives 0, of exactly the status
            // bar gives that bar's height, and any other difference gives 0.
            if(tmp_lcd_nav+tmp_lcd_mm==tmp_lcd_mmm) return 0;
            else if(tmp_lcd_mm+tmp_lcd_bar==tmp_lcd_mmm) return tmp_lcd_bar;
            else return 0;
        }
    }

    /**
     * Runs before saving. It first shows the step buttons of every key with steps, using the old
     * groups in macro_id_add so they exist to be saved. Then it numbers the groups 1, 2, ... in
     * key-index order and writes them to prop bits 4-6; for example keys 3 and 7 get 0x10 and
     * 0x20. Keys without steps lose their group and loop bits unless in pop mode.
     */
    private void pre_macro_Data(){
        byte prop_data=0;
        for (byte i = 1; i <= 28; i++) {
            if(macro_key_step[i]>0) {
                prop_data =  (byte)((macro_id_add[i] << 4) & 0x70);
                fx_prop_bak=prop_data;
                disp_macro_check(i);
            }
        }
        int macro_add_nb=0;

        for (int i = 1; i <= 28; i++) {
            int t_idr;
            macro_id_add[i]=0;
            for (int ii = 0; ii < arrayListKeyButton.size(); ii++) {
                    t_idr = arrayListKeyButton.get(ii).getFaceButton().getIdr();
                    if (t_idr==i&&arrayListKeyButton.get(ii).getFaceButton().getType() == 2) {
                    if (macro_key_step[t_idr] > 0) {
                        macro_add_nb+=1;
                        macro_id_add[i]=(byte)macro_add_nb;
                        prop_data = (byte)((arrayListKeyButton.get(ii).getFaceButton().getProp() & 0x8f) | ((macro_add_nb << 4) & 0x70));
                        arrayListKeyButton.get(ii).getFaceButton().setProp(prop_data);

                        fx_prop_bak=prop_data;
                        disp_macro_check(t_idr);
                    }else {
                        prop_data = arrayListKeyButton.get(ii).getFaceButton().getProp();
                        if ((prop_data & 0x70) != 0x60) {
                            arrayListKeyButton.get(ii).getFaceButton().setProp((byte) (prop_data & 0x0f));
                        }
                    }
                }
            }
        }
    }
    /**
     * Shows the save progress as index * 100 / total, where total is 43 or 11; for example chunk 5
     * of 11 shows 45. The label is centred using its current size, which is 0 before its first
     * layout.
     */
    private void showsave(){
        mToast=null;
        int t_bb=cur_ver_macro==1?43:11;
                int tmp_ii=index_writeValue*100/t_bb;
                Resources resources = getResources();
                String tmp_string = resources.getString(R.string.save_prop1)+"%"+Integer.toString(tmp_ii);
        if(FG_MODE_059){
            String tmp_string2 = resources.getString(R.string.save_prop2);
            tmp_string=tmp_string+"\n"+tmp_string2;
        }
        save_title_x.setText(tmp_string);
        int t_x=(Screen_Width-save_title_x.getWidth())/2;
        int t_y=(Screen_Height-save_title_x.getHeight())/2;
        save_title_x.setX(t_x);
        save_title_x.setY(t_y);

        save_title_x.setVisibility(VISIBLE);
        save_title_x.bringToFront();



    }
    /**
     * Returns while the progress text is visible, so a second tap cannot start a second transfer.
     */
    private void saveData() {
        if(save_title_x.getVisibility()==VISIBLE)return;
        index_writeValue=0;
        mToast=null;
        angleScreen=get_cur_screensize();
        showsave();

        // The whole record area is rebuilt from the buttons, so keys no longer present leave
        // zeroed records.
        for (int index = 0; index < dataBuffer.length; index++) {
            dataBuffer[index] = 0;
        }
        dataBuffer[0] = (byte) 0xa8;
        dataBuffer[1] = (byte) angleScreen;//放置屏幕方向
        is_full_screen();
        real_lcd_max=get_max_val(Screen_Height, Screen_Width);
        int get_min_val= get_min_val(Screen_Height, Screen_Width);
        int wmx=get_min_val;
        int wmy=real_lcd_max;
        float dx,dy;
            dataBuffer[2] = (byte) (wmx & 0xff);
            dataBuffer[3] = (byte) ((wmx & 0xff00) >> 8);
            dataBuffer[4] = (byte) (wmy & 0xff);
            dataBuffer[5] = (byte) ((wmy & 0xff00) >> 8);
            // pre_macro_Data reads macroBuffer to rebuild step buttons, so macroBuffer is cleared
            // only after it.
            pre_macro_Data();

        for (int i = 0; i < macroBuffer.length; i++) {
            macroBuffer[i] = 0;
        }
        for (int index = 0; index < arrayListKeyButton.size(); index++) {
            int xx = 0;
            float dx1=0, dy1=0;
            // At rotation 0, x is measured from the opposite edge of the short side; when rotated,
            // view Y is stored as x and view X as y.
            if(angleScreen==0){
                    dx1=get_min_val-arrayListKeyButton.get(index).getX()-arrayListKeyButton.get(index).getWidth();
                    dy1=arrayListKeyButton.get(index).getY();
            }else{
                    dy1=arrayListKeyButton.get(index).getX();
                    dx1=arrayListKeyButton.get(index).getY();
            }
                // Keys, steps and pop halves are stored by centre: half of key_width (72 when the
                // dimension is 0) is added, plus the status bar on flagged screens, then scaled to
                // 750 by 1334. For example 1080 - 500 - 144 = 436, plus 72 gives 508, and 508 *
                // 750 / 1080 = 352.8.
                if (arrayListKeyButton.get(index).getFaceButton().getType() >= 2) {
                    int tmp_joybt = getResources().getDimensionPixelSize(R.dimen.key_width);
                    tmp_joybt = (tmp_joybt == 0) ? 72 : tmp_joybt;
                    int tmp_joy_cent = tmp_joybt / 2;
                    dx1 += tmp_joy_cent;
                    dy1 += tmp_joy_cent;
                    if(MainActivity.fg_warter_lcd) dy1 += MainActivity.main_lcd_bar;
                    dx1 = (float)(dx1 * SR_SCX_X )  / wmx;
                    dy1 = (float)(dy1 * SR_SCX_Y )  / wmy;
                } else {
                    if(MainActivity.fg_warter_lcd) dy1 += MainActivity.main_lcd_bar;
                    // Joysticks add 64 + size before scaling, then the same size correction that
                    // disp_key_lay subtracts.
                    int tmp_joyn = 0;
                    tmp_joyn = arrayListKeyButton.get(index).getFaceButton().getIdr();

                    tmp_joyn += 64;
                            dx=(dx1+tmp_joyn);
                            dy=(dy1+tmp_joyn);
                            dx=(float) (dx* SR_SCX_X )  /wmx;
                            dy=(float) (dy* SR_SCX_Y )  /wmy;
                            tmp_joyn = 64 + arrayListKeyButton.get(index).getFaceButton().getIdr();
                            int tmp_joyo = (tmp_joyn + 1) * SR_SCX_X / wmx;
                            int tmp_joye = (tmp_joyn + 1) * SR_SCX_Y / wmy;
                            if(tmp_joyo<=tmp_joyn)tmp_joyo=tmp_joyn - tmp_joyo;
                            if(tmp_joye<=tmp_joyn)tmp_joye=tmp_joyn - tmp_joye;
                            dx1=(float)(dx+tmp_joyo);
                            dy1=(float)(dy+tmp_joye);
                }
            // Adding 0.6 and truncating rounds; 352.8 becomes 353.
            dx1 =(float)(dx1 + 0.6);
            dy1 =(float)(dy1 + 0.6);
            if(dy1>(int)dy1)dy1=(int)dy1;
            if(dx1>(int)dx1)dx1=(int)dx1;
            // Pop halves go to the fixed slots 502 (down) and 507 (up) and get no record in
            // dataBuffer.
            if(arrayListKeyButton.get(index).getFaceButton().getType()==4){
                int tt_step=arrayListKeyButton.get(index).getFaceButton().getMacro_step();
                int pos;

                if(tt_step==1){
                    pos=502;
                }else{
                    pos=507;
                }

                macroBuffer[pos]=(byte)(int)dx1;
                macroBuffer[pos+1]= (byte) ((int) dx1 >> 8);
                macroBuffer[pos+2]= (byte) ((int) dy1);
                macroBuffer[pos+3]= (byte) ((int) dy1 >> 8);
                macroBuffer[pos+4] = arrayListKeyButton.get(index).getFaceButton().getProp();
                xx=0;
            }
            else if (arrayListKeyButton.get(index).getFaceButton().getType() == 3) {
                int idr = arrayListKeyButton.get(index).getFaceButton().getIdr();
                int t_macro_id = macro_id_add[idr];
                if(t_macro_id>0) {

                    t_macro_id -= 1;
                    int t_macro_step=arrayListKeyButton.get(index).getFaceButton().getMacro_step();
                    if (t_macro_id < 5 && t_macro_step > 0 && t_macro_step <= 20) {
                        t_macro_step-=1;
                        int pos = t_macro_id * 100 + ((t_macro_step) * 5);
                        macroBuffer[pos] = (byte) ((int) dx1);
                        macroBuffer[pos+1] =(byte) ((int) dx1 >> 8);
                        macroBuffer[pos+2] = (byte) ((int) dy1);
                        macroBuffer[pos+3] = (byte) ((int) dy1 >> 8);
                        macroBuffer[pos+4] = (byte) (arrayListKeyButton.get(index).getFaceButton().getProp());
                    }
                }
                xx=0;
            }else if (arrayListKeyButton.get(index).getFaceButton().getType() == 0){
                xx=1;
            }else if (arrayListKeyButton.get(index).getFaceButton().getType() == 1){
                xx=2;
            }
            else {
                xx=arrayListKeyButton.get(index).getFaceButton().getIdr()+2;
            }

            // Steps and pop halves set xx to 0, so they get no record here.
            if (xx >= 1 && xx <= 30) {
                int pos = xx * 6;
                dx1 = (int) dx1;
                dy1 = (int) dy1;
                dataBuffer[pos + 0] = arrayListKeyButton.get(index).getFaceButton().getIdr();
                dataBuffer[pos + 1] = arrayListKeyButton.get(index).getFaceButton().getProp();
                if(xx==1) {
                    // Bit 5 of the left joystick's prop carries the auto-centre checkbox.
                    if(fg_check_center) dataBuffer[pos + 1] |=(1<<5);  //LEFT_BIT_CENTER
                    else dataBuffer[pos + 1] &= 0xdf;
                }
                dataBuffer[pos + 2] = (byte) ((int) dx1);
                dataBuffer[pos + 3] = (byte) ((int) dx1 >> 8);
                dataBuffer[pos + 4] = (byte) ((int) dy1);
                dataBuffer[pos + 5] = (byte) ((int) dy1 >> 8);
            }

        }
        //  保存至本地
        cur_058_init=false;
        myfilewrite();
        index_writeValue=0;
        startWriteData=0;
        save_one_data();

    }
    /**
     * A configuration change leaves test mode, tells the device 0xa8 and hides the panel; the
     * layout is shown again only on the next 0xa1 handshake.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        my_test_mode_flag = false;
        commond_writeValue = 0xa8;
        btn_test_id_open.setVisibility(View.GONE);
        rl_container.setBackgroundColor(0x90000000);
        rl_con_menu_main.setVisibility(View.VISIBLE);
        rl_con_menu_main.bringToFront();
        startWriteData = 0;
        byte[] writeValue_ = new byte[]{(byte) 0xb5, (byte) 0xa8};
        writeBleData(mybleDevice, writeValue_);
        setVisibility(GONE);
    }
    /**
     * Re-resolves the characteristics and re-subscribes without sending any command.
     */
    public void connectBLEGatt2() {
        if (mybleDevice == null ) return;
        this.initGetBleData(mybleDevice,sk_uuid1001);
        notifyOpen(mybleDevice);
    }

    /**
     * Repeats the constructor's handshake on the existing view: clears the dirty flag and sends
     * 0xa1, whose reply reloads and redraws the layout.
     */
    public void connectBLEGatt() {
        if (mybleDevice == null ) return;
        ManagerPanelLayout.fg_need_save=false;
        this.initGetBleData(mybleDevice,sk_uuid1001);
        int rennorix_command=0xa1;
        startWriteData=0;
        last_comd_ok=true;
        wite_rennorix_cmd(rennorix_command);
        notifyOpen(mybleDevice);
        ManagerPanelLayout.set_cur_save_state();
    }
    /**
     * Empty body, so key events received in center mode change nothing.
     */
    private void Set_Center_Key(String tmp){}
    private void notifyOpen_1(BleDevice bleDevice) {

    }


    /**
     * A touch position in this view's coordinates, stored in pointMap for onDraw.
     */
    class TouchPoint {
        public float x = 0.0f;
        public float y = 0.0f;

        TouchPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

}
