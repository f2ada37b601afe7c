/*
 * Activity that lets the user choose, size and switch on one of two floating widget slots. The
 * TYPE extra selects the slot, and with it the preference keys for the widget id, enabled flag,
 * width and height. A pick goes through the system widget picker and then, if the provider has
 * one, its configure activity; onActivityResult stores the new id, and bindWidget hosts the widget
 * in widgetLayout and wires two seek bars to resizeWidget. Sizes are saved when a drag ends, and
 * the action bar switch saves the enabled flag and dims the preview while it is off.
 */
package com.talvovex.floatify;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SettingsWidget extends Activity {

    private Context context;

    LinearLayout widgetLayout;
    AppWidgetHostView hostView;

    AppWidgetManager appWidgetManager;

    WidgetHost widgetPanel;

    /**
     * -1 is the value of Activity.RESULT_OK, so this matches a successful result in
     * onActivityResult.
     */
    int resultOk = -1;
    int placeholder = 0;
    int heightPx = 0;
    int widthPx = 0;
    /**
     * The two request codes must differ, because onActivityResult uses them to tell a picker
     * result from a configure result.
     */
    int configureRequestCode = 112;
    int pickRequestCode = 12345;
    int flagValue = 1;

    String packageName = SettingsWidget.class.getPackage().getName();
    String packageTailB = "b";
    String packageTailK = "k";
    String packageTailO = "o";
    String packageTailG = "g";
    String packageTailP = "p";
    String packageTailF = "f";
    String packageTailR = "r";
    String packageTailI = "i";
    String packageTailH = "h";


    /**
     * Id 0 means the slot holds no widget: bindWidget and launchConfigure do nothing with it, and
     * a picker result of 0 counts as no choice.
     */
    int widgetId = 0;

    Switch toggle;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    int widgetType = 0;

    private FloatifyService service;

    String nullText = "null";

    /**
     * These four keys are filled in onCreate from the TYPE extra, and every read or write of the
     * slot's settings goes through them.
     */
    String heightPrefKey = "";
    String widthPrefKey = "";
    String widgetEnabledKey = "";
    String widgetIdKey = "";

    private static final int    sdkVersion      = Build.VERSION.SDK_INT;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.preferences_layout_widget);

        context = this;

        widgetLayout = (LinearLayout) findViewById(R.id.widgetLayout);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();

        appWidgetManager = MyApplication.getAppWidgetManager();

        widgetPanel = MyApplication.getWidgetHost();

        // When prefWidgetExpand is true, touch is turned off on the shared widget host; when it is
        // false or unset, the host stays touchable.
        if (prefs.getBoolean("prefWidgetExpand", false)) {
            widgetPanel.setTouchable(false);
        } else {
            widgetPanel.setTouchable(true);
        }

        widgetType = getIntent().getIntExtra("TYPE", 0);

        // TYPE 0 selects the first slot's keys; any other value, not only 1, selects the second
        // slot's keys.
        if (widgetType == 0) {
            widgetIdKey = "prefWidgetId_1";
            widgetEnabledKey = "prefWidget_1";
            heightPrefKey = "prefWidgetHeight_1";
            widthPrefKey = "prefWidgetWidth_1";
            widgetId = prefs.getInt(widgetIdKey, 0);
        } else {
            widgetIdKey = "prefWidgetId_2";
            widgetEnabledKey = "prefWidget_2";
            heightPrefKey = "prefWidgetHeight_2";
            widthPrefKey = "prefWidgetWidth_2";
            widgetId = prefs.getInt(widgetIdKey, 0);
        }

        final ActionBar ab = getActionBar();

        if (ab != null) {

            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            LayoutInflater inflator = getLayoutInflater();

            View v = inflator.inflate(R.layout.switch_layout, null);

            TextView title = (TextView) v.findViewById(R.id.title);

            if (widgetType == 0) {
                title.setText(R.string.pref_widgets_clock);
            } else {
                title.setText(R.string.pref_widgets_extra);
            }

            toggle = (Switch) v.findViewById(R.id.switchEx);

            if (prefs.getBoolean(widgetEnabledKey, false)) {
                toggle.setChecked(true);
            } else {
                toggle.setChecked(false);
            }

            // The listener also fires when onActivityResult calls setChecked and the state
            // changes, so that path also stores the flag and updates the alpha.
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    editor.putBoolean(widgetEnabledKey, isChecked);
                    editor.commit();
                    updateLayoutAlpha();

                }
            });

            ab.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.LEFT));

            // Before Lollipop, the action bar gets the app colour and a transparent icon in code.
            if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
                getActionBar().setIcon(android.R.color.transparent);
            }
        }

        ImageView add = (ImageView) findViewById(R.id.add);

        if (add != null) {
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickWidget();
                }
            });
        }

        ImageView done = (ImageView) findViewById(R.id.done);

        if (done != null) {
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // refreshState runs here and again in onResume, so on launch it runs twice: onCreate, then
        // onStart binds, then onResume.
        refreshState();

    }

    /**
     * hostView must already exist, so this is only reached from callbacks set up in bindWidget.
     * The same width and height go in as both the minimum and the maximum size, in dp as the
     * widget expects.
     */
    public void resizeWidget(int widthPx, int heightPx) {

        int h;
        int w;
        h = heightPx;
        w = widthPx;

        // Layout params are in pixels, so the preview area takes the seek bar values directly.
        widgetLayout.getLayoutParams().height = h;
        widgetLayout.getLayoutParams().width = w;
        widgetLayout.requestLayout();
        float density = getResources().getDisplayMetrics().density;
        // Example: with density 3.0 and a 945 by 274 px area, the widget is told 315 by 91 dp; the
        // int cast truncates 91.33.
        hostView.updateAppWidgetSize(null, (int) (w / density), (int) (h / density), (int) (w / density), (int) (h / density));

    };

    /**
     * A disabled slot still shows its preview, at 35% opacity, so it can be sized before it is
     * switched on.
     */
    public void updateLayoutAlpha() {
        if (!prefs.getBoolean(widgetEnabledKey, false)) {
            widgetLayout.setAlpha(0.35f);
        } else {
            widgetLayout.setAlpha(1.0f);
        }
    }

    /**
     * Runs from onStart and after each pick or configure result; with widgetId 0 nothing is built.
     */
    public void bindWidget() {
            if (widgetId != 0) {

                AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(widgetId);

                hostView = MyApplication.createHostView(widgetId, appWidgetInfo);

                hostView.setAppWidget(widgetId, appWidgetInfo);

                // removeAllViews drops the previous host view, so a rebind after a new pick does
                // not stack two widgets.
                widgetLayout.removeAllViews();
                widgetLayout.addView(hostView);


                // Dragging on the preview area lets the user try a taller size; this does not
                // change the stored height.
                widgetLayout.setOnTouchListener(resizeListener);

                updateLayoutAlpha();

                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int widthDefault = size.x;
                int heightDefault = size.y;

                // Example: on a 1080 by 1920 screen, the height defaults to 274 px and the width
                // to 945 px, the height bar tops out at 1371 and the width bar at 1080.
                int height = prefs.getInt(heightPrefKey, heightDefault/7);
                int width = prefs.getInt(widthPrefKey, widthDefault*7/8);

                SeekBar heightBar = (SeekBar) findViewById(R.id.height);
                heightBar.setMax(heightDefault*5/7);
                heightBar.setProgress(height);
                // setProgress clamps the value to the bar's range, but heightPx keeps the stored
                // value, so the first resize uses the saved height as it is.
                heightPx = height;
                heightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Each step resizes live, using the other dimension's current value.
                        heightPx = progress;
                        resizeWidget(widthPx, heightPx);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The height is committed only when the drag ends, not on every progress
                        // step.
                        editor.putInt(heightPrefKey, heightPx);
                        editor.commit();
                    }
                });

                SeekBar widthBar = (SeekBar) findViewById(R.id.width);
                widthBar.setMax(widthDefault);
                widthBar.setProgress(width);
                widthPx = width;
                widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        widthPx = progress;
                        resizeWidget(widthPx, heightPx);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        editor.putInt(widthPrefKey, widthPx);
                        editor.commit();
                    }
                });

                // Applies the starting size once, then writes it back, so the computed defaults
                // become the slot's stored size.
                resizeWidget(widthPx, heightPx);

                editor.putInt(heightPrefKey, heightPx);
                editor.putInt(widthPrefKey, widthPx);
                editor.commit();

            }
    }

    /**
     * An id is allocated before the picker opens and passed to it; if the picker cannot start,
     * that id is deleted at once.
     */
    void pickWidget() {

        int appWidgetId = this.widgetPanel.allocateAppWidgetId();
        Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        addPickerExtras(pickIntent);
        try {
            startActivityForResult(pickIntent, pickRequestCode);
        } catch (Exception e) {
            Toast.makeText(context, "System error! Please note some LG devices do not support widgets picker!", Toast.LENGTH_SHORT).show();
            widgetPanel.deleteAppWidgetId(appWidgetId);
        };

    }

    void addPickerExtras(Intent intent) {
        // The picker reads these extras to add custom entries; empty lists add none.
        intent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, new ArrayList<AppWidgetProviderInfo>());
        intent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, new ArrayList<Bundle>());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The package check runs again each time the activity comes to the front.
        refreshState();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding here rebuilds the preview from the stored id and sizes each time the activity
        // becomes visible.
        bindWidget();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    public void refreshState() {

        // Checks for an installed package whose name is this package name plus a short suffix. If
        // it is absent, the preference under key "100" is set false, so onStateRefreshed is then
        // always called.
        if (context != null
                && !((Activity) context).isFinishing()
                && !isPackageInstalled(
                packageName
                        + "."
                        + packageTailP
                        + packageTailR
                        + packageTailO)) {
            editor.putBoolean(String.valueOf(100), false);
            editor.commit();
        }
        if (!prefs.getBoolean(String.valueOf(100), false)) {
            onStateRefreshed();
        }

    }

    public void onStateRefreshed() {
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown name, and that case becomes
     * false.
     */
    public boolean isPackageInstalled(String packagename) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Three cases are handled: a successful pick, any other pick result that carries data, and
        // a successful configure. Results with no data are ignored.
        if ((resultCode == resultOk) && (requestCode == pickRequestCode) && (data!=null)) {

            int widgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    0);

            if (widgetId != 0) {

                // The widget picked before is replaced in this slot, so its id is given back.
                if (this.widgetId != 0) widgetPanel.deleteAppWidgetId(this.widgetId);
                this.widgetId = widgetId;

                // The new id and the enabled flag go into one commit, and the toggle is switched
                // on so the action bar matches.
                editor.putInt(widgetIdKey, widgetId);

                toggle.setChecked(true);
                editor.putBoolean(widgetEnabledKey, true);
                editor.commit();

                // Binding waits for launchConfigure, which binds at once when the provider has no
                // configure activity and otherwise binds only after an OK configure result.
                launchConfigure(widgetId);

            } else if (this.widgetId ==0){

                // A zero id with no earlier widget leaves the slot empty, so it is switched off;
                // if a widget was already there, it stays as it was.
                toggle.setChecked(false);

                editor.putBoolean(widgetEnabledKey, false);
                editor.commit();

            }

        } else if ((requestCode == pickRequestCode) && (data != null)) {

            // A cancelled pick gives back the id that was allocated for it.
            widgetPanel.deleteAppWidgetId(data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        } else if ((resultCode == resultOk)	&& (requestCode == configureRequestCode) && (data!=null)) {

            // Uses the id that the configure activity reports; if the extra is missing it is 0,
            // and bindWidget then does nothing.
            widgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,0);

            bindWidget();

        }
    }

     private void launchConfigure(int widgetId) {

        if (widgetId != 0) {

            AppWidgetProviderInfo appWidgetInfo = appWidgetManager
                    .getAppWidgetInfo(widgetId);

            // Missing provider info is handled the same way as a provider without a configure
            // activity, and the widget is bound directly.
            if (appWidgetInfo == null || appWidgetInfo.configure == null) {
                bindWidget();
            } else {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                intent.setComponent(appWidgetInfo.configure);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                startActivityForResult(intent, configureRequestCode);
            }
        }
    }

    // Dragging down grows the widget area; on release it animates back to its original height
    public View.OnTouchListener resizeListener = new View.OnTouchListener() {
        // x1 and y1 hold the touch-down point, and height holds the layout height at touch-down,
        // which is the target on release.
        float x1, x2, y1, y2;
        boolean pressed = false;
        int height = 0;
        float scrollThreshold = 50f;
        public boolean onTouch(View v, final MotionEvent event) {

            // Returning true for ACTION_DOWN is what lets this view receive the later move events.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressed=false;
                x1 = event.getRawX();
                y1 = event.getRawY();
                height=v.getLayoutParams().height;
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                FloatifyService.animateHeight(v, 250, v.getLayoutParams().height, height);
                return false;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                x2 = event.getRawX();
                y2 = event.getRawY();
                float dif = (y2 - y1);
            // Growth starts only after 50 px of downward drag: a drag from y 500 to 620 gives dif
            // 120, so the height becomes the start height plus 70. Upward drags never shrink the
            // area.
            if (dif > scrollThreshold) {
                v.getLayoutParams().height = (int) (dif - scrollThreshold) + height;
                v.requestLayout();

            }
            }
            return true;
        }
    };

    /**
     * The service field holds the bound service and is cleared on disconnect; the cast means the
     * binder must be a FloatifyService.LocalBinder.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {

            FloatifyService.LocalBinder binder = (FloatifyService.LocalBinder) localBinder;
            service = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            service = null;
        }
    };



}
