/*
 * Full-screen popup that sets a speed level from 0 to 10 and switches boosting on or off through
 * SpeedManager. The constructor loads the SpeedModel from CacheManager, or a new one, hands it to
 * SpeedManager and registers with CallbackDispatcher under SPEED_POPUP_TAG so the configUpdate
 * handler can close the popup. Registration happens only in the constructor, and onDismiss removes
 * it.
 */
package cn.sy233;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.controller.SpeedManager;
import cn.sy233.sdk.usercenter.model.SpeedModel;

public class SpeedPopup implements View.OnClickListener, PopupWindow.OnDismissListener {
    public static final String SPEED_POPUP_TAG = "SpeedPopup";
    public static final String SPEED_CONFIG_KEY = "speedConfig";
    private View rootView;
    private Button subButton, addButton, stopButton;
    private TextView speedText;
    private PopupWindow popupWindow;
    private Context context;
    private SpeedModel speedModel;
    private SpeedManager speedManager;

    public SpeedPopup(Context context) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId(context, "sy233_dialog_speed"), null, false);
        CallbackDispatcher.getInstance().register(SPEED_POPUP_TAG, this);
        // Falls back to a new SpeedModel when nothing is cached; the manager works from this same
        // model.
        this.speedModel = CacheManager.getInstance().getOrDefault(SPEED_CONFIG_KEY, new SpeedModel());
        speedManager = SpeedManager.getInstance(context);
        speedManager.setModel(speedModel);
        initViews();
        // Focusable and outside-touchable with a background set, so taps outside the content and
        // the back key can close it.
        popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        ColorDrawable dw = new ColorDrawable(Color.parseColor("#B4000000"));
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
    }


    public void show(View anchor) {
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        // This listener is what unregisters the popup from CallbackDispatcher once it closes.
        popupWindow.setOnDismissListener(this);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    @CallbackMethad(id = "configUpdate")
    private void onConfigUpdate(SpeedModel speedModel) {
        if (!speedModel.isEnable) {
            popupWindow.dismiss();
        } else {
            SpeedModel.DisableTime info = speedModel.isDisable();
            if (info != null) {
                Toast.makeText(context, speedModel.getDisableTime(info) + "时段禁止加速", Toast.LENGTH_SHORT).show();
                speedManager.resetSpeed();
                updateStopButton();
                popupWindow.dismiss();
            }
        }
    }

    private void initViews() {
        subButton = (Button) rootView.findViewById(ResourceUtils.getId(context, "sy233_bt_sub"));
        addButton = (Button) rootView.findViewById(ResourceUtils.getId(context, "sy233_bt_add"));
        stopButton = (Button) rootView.findViewById(ResourceUtils.getId(context, "sy233_bt_stop"));
        speedText = (TextView) rootView.findViewById(ResourceUtils.getId(context, "sy233_tv_speed"));
        // Taps on the background that no button consumes close the popup.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        addButton.setOnClickListener(this);
        subButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        speedText.setText("x" + speedManager.getSpeedLevel());
        updateStopButton();
    }

    private void updateStopButton() {
        // Shows the pause icon while boosting and the start icon otherwise.
        stopButton.setBackgroundResource(speedManager.isBoosting() ? ResourceUtils.getMipmapId(context, "sy233_pause") : ResourceUtils.getMipmapId(context, "sy233_start"));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceUtils.getId(context, "sy233_bt_sub")) {
            changeSpeed(false);
        } else if (id == ResourceUtils.getId(context, "sy233_bt_add")) {
            changeSpeed(true);
        } else if (id == ResourceUtils.getId(context, "sy233_bt_stop")) {
            // Toggles boosting: resetSpeed when it is active, applyForced otherwise, then the icon
            // is refreshed.
            if (speedManager.isBoosting()) {
                speedManager.resetSpeed();
            } else {
                speedManager.applyForced();
            }
            updateStopButton();
        }
    }

    /**
     * Steps the level by one and clamps it to 0..10: add at 10 stays 10, subtract at 0 stays 0.
     * The new level goes to SpeedManager and to the label.
     */
    private void changeSpeed(boolean add) {
        int speedLevel = speedManager.getSpeedLevel();
        if (add) {
            speedLevel++;
            if (speedLevel >= 10) {
                speedLevel = 10;
            }
        } else {
            speedLevel--;
            if (speedLevel <= 0) {
                speedLevel = 0;
            }
        }
        speedManager.setSpeedLevel(speedLevel);
        speedText.setText("x" + speedLevel);
    }

    @Override
    public void onDismiss() {
        CallbackDispatcher.getInstance().unregister(SPEED_POPUP_TAG);
    }
}
