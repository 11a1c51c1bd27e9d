/*
 * Holds process-wide static references to screens (Activity instances) so that one screen can
 * later finish another. Most slots have a setter that records an activity and a close method that
 * calls finish() on it and then clears the slot. The first four slots also have a reset method
 * that clears the slot without finishing anything. A slot must be set before its close method can
 * do anything, and closing an empty slot does nothing. A second set on the same slot overwrites
 * the earlier reference without finishing it.
 */
package com.cydezo.healthcoach.application;

import android.app.Activity;
import android.app.Application;

public class ApplicationMgmt extends Application {
    /**
     * Slot for one registered screen. Null means nothing is registered. Being static, it is shared
     * by all code in the process and keeps the activity referenced until a reset or close call
     * clears it.
     */
    private static Activity overview = null;

    /**
     * Replaces whatever was stored without finishing it. Passing null simply empties the slot.
     */
    public static void setOverview(Activity context) {
        overview = context;
    }

    /**
     * Drops the reference but leaves the activity running. Use it where the activity ends by its
     * own path, so that a later closeOverview finds null and does nothing.
     */
    public static void resetOverview() {
        if (overview != null) {
            overview = null;
        }
    }

    /**
     * Finishes first, then clears, so a second call finds null and finish() runs only once per
     * registration. Example: after setOverview(a), closeOverview() finishes a, and a repeat call
     * is a no-op.
     */
    public static void closeOverview() {
        if (overview != null) {
            overview.finish();
            overview = null;
        }
    }

    /**
     * Same set, reset and close pattern as the overview slot, for a separate screen; the three
     * product slots are independent of each other.
     */
    private static Activity productOverviewCategoryList = null;

    public static void setProductOverviewCategoryList(Activity context) {
        productOverviewCategoryList = context;
    }

    public static void resetProductOverviewCategoryList() {
        if (productOverviewCategoryList != null) {
            productOverviewCategoryList = null;
        }
    }

    public static void closeProductOverviewCategoryList() {
        if (productOverviewCategoryList != null) {
            productOverviewCategoryList.finish();
            productOverviewCategoryList = null;
        }
    }

    private static Activity productOverviewDetail = null;

    public static void setProductOverviewDetail(Activity context) {
        productOverviewDetail = context;
    }

    public static void resetProductOverviewDetail() {
        if (productOverviewDetail != null) {
            productOverviewDetail = null;
        }
    }

    public static void closeProductOverviewDetail() {
        if (productOverviewDetail != null) {
            productOverviewDetail.finish();
            productOverviewDetail = null;
        }
    }

    /**
     * Third product slot. Closing one product slot never touches the others, so callers that want
     * several screens gone must call each close method.
     */
    private static Activity productOverviewList = null;

    public static void setProductOverviewList(Activity context) {
        productOverviewList = context;
    }

    public static void resetProductOverviewList() {
        if (productOverviewList != null) {
            productOverviewList = null;
        }
    }

    public static void closeProductOverviewList() {
        if (productOverviewList != null) {
            productOverviewList.finish();
            productOverviewList = null;
        }
    }


    /**
     * Public, so code can read or assign it directly without the setter. It has no reset method,
     * so clearing it through this class always finishes the activity too.
     */
    public static Activity tabbedActivity = null;

    public static void setTabbedActivity(Activity context) {
        tabbedActivity = context;
    }

    public static void closeTabbedActivity() {
        if (tabbedActivity != null) {
            tabbedActivity.finish();
            tabbedActivity = null;
        }
    }

    /**
     * From here on, slots have no reset method; the only way to empty them here is the close call,
     * which also finishes the stored activity.
     */
    private static Activity deviceInfoScreen = null;

    public static void setDeviceInfoScreenActivity(Activity activity) {
        deviceInfoScreen = activity;
    }

    public static void closeDeviceInfoScreenActivity() {
        if (deviceInfoScreen != null) {
            deviceInfoScreen.finish();
            deviceInfoScreen = null;
        }
    }

    /**
     * The setter's spelling differs from the close method's name; both operate on this one field.
     */
    private static Activity bf800PairingScaleSelection = null;

    public static void setBf800PairingSelcetionActivity(Activity activity) {
        bf800PairingScaleSelection = activity;
    }

    public static void closeBf800PairingSelectionActivity() {
        if (bf800PairingScaleSelection != null) {
            bf800PairingScaleSelection.finish();
            bf800PairingScaleSelection = null;
        }
    }

    private static Activity bf800SelectedScaleSettings = null;

    public static void setBf800SelectedScaleSettings(Activity activity) {
        bf800SelectedScaleSettings = activity;
    }

    /**
     * Same finish-then-clear order as the other close methods. Its name starts with a lowercase
     * letter after "close", unlike its setter.
     */
    public static void closebf800SelectedScaleSettings() {
        if (bf800SelectedScaleSettings != null) {
            bf800SelectedScaleSettings.finish();
            bf800SelectedScaleSettings = null;
        }
    }

    private static Activity bf800UserSettings = null;

    public static void setBf800UserSettings(Activity activity) {
        bf800UserSettings = activity;
    }

    public static void closeBf800UserSettings() {
        if (bf800UserSettings != null) {
            bf800UserSettings.finish();
            bf800UserSettings = null;
        }
    }

    private static Activity bf800UserAllocationLimit = null;

    public static void setBf800UserAllocationLimit(Activity activity) {
        bf800UserAllocationLimit = activity;
    }

    public static void closeBf800UserAllocationLimit() {
        if (bf800UserAllocationLimit != null) {
            bf800UserAllocationLimit.finish();
            bf800UserAllocationLimit = null;
        }
    }

    private static Activity bf800UserManagement = null;

    public static void setBf800UserManagement(Activity activity) {
        bf800UserManagement = activity;
    }

    public static void closeBf800UserManagement() {
        if (bf800UserManagement != null) {
            bf800UserManagement.finish();
            bf800UserManagement = null;
        }
    }

    private static Activity as80ActivitySettings = null;

    public static void setAS80ActivitySettings(Activity activity) {
        as80ActivitySettings = activity;
    }

    public static void closeAS80ActivitySettings() {
        if (as80ActivitySettings != null) {
            as80ActivitySettings.finish();
            as80ActivitySettings = null;
        }
    }

    private static Activity SBM67NewDeviceSettingsScreen = null;

    public static void closeSBM67NewDeviceSettingsScreen() {
        if (SBM67NewDeviceSettingsScreen != null) {
            SBM67NewDeviceSettingsScreen.finish();
            SBM67NewDeviceSettingsScreen = null;
        }
    }

    /**
     * Public like tabbedActivity, so other code may change it directly; close still guards against
     * null before calling finish().
     */
    public static Activity scaleInstruction = null;

    public static void setScaleInstruction(Activity activity) {
        scaleInstruction = activity;
    }

    public static void closeScaleInstruction() {
        if (scaleInstruction != null) {
            scaleInstruction.finish();
            scaleInstruction = null;
        }
    }

    /**
     * Public slot; its set and close follow the same rules as the private ones.
     */
    public static Activity temperatureConnection = null;

    public static void setTemperatureConnection(Activity activity) {
        temperatureConnection = activity;
    }

    public static void closeTemperatureConnection() {
        if (temperatureConnection != null) {
            temperatureConnection.finish();
            temperatureConnection = null;
        }
    }

    private static Activity scaleUserAssignAndCreate = null;

    public static void setscaleUserAssignAndCreate(Activity activity) {
        scaleUserAssignAndCreate = activity;
    }

    public static void closescaleUserAssignAndCreate() {
        if (scaleUserAssignAndCreate != null) {
            scaleUserAssignAndCreate.finish();
            scaleUserAssignAndCreate = null;
        }
    }

    private static Activity scaleUserAllocation = null;

    public static void setscaleUserAllocation(Activity activity) {
        scaleUserAllocation = activity;
    }

    public static void closescaleUserAllocation() {
        if (scaleUserAllocation != null) {
            scaleUserAllocation.finish();
            scaleUserAllocation = null;
        }
    }

    private static Activity scaleUserExistingPin = null;

    public static void setscaleUserExistingPin(Activity activity) {
        scaleUserExistingPin = activity;
    }

    public static void closescaleUserExistingPin() {
        if (scaleUserExistingPin != null) {
            scaleUserExistingPin.finish();
            scaleUserExistingPin = null;
        }
    }

    /**
     * Public slot with the usual setter and finish-then-clear close method.
     */
    public static Activity scaleGS435Settings = null;

    public static void setscaleGS435Settings(Activity activity) {
        scaleGS435Settings = activity;
    }

    public static void closescaleGS435Settings() {
        if (scaleGS435Settings != null) {
            scaleGS435Settings.finish();
            scaleGS435Settings = null;
        }
    }

    private static Activity scaleBf800ImperialUnitSelectionList = null;

    public static void setscaleBf800ImperialUnitSelectionList(Activity activity) {
        scaleBf800ImperialUnitSelectionList = activity;
    }

    public static void closescaleBf800ImperialUnitSelectionList() {
        if (scaleBf800ImperialUnitSelectionList != null) {
            scaleBf800ImperialUnitSelectionList.finish();
            scaleBf800ImperialUnitSelectionList = null;
        }
    }

    private static Activity scaleBf800DeviceInformation = null;

    public static void setscaleBf800DeviceInformation(Activity activity) {
        scaleBf800DeviceInformation = activity;
    }

    public static void closescaleBf800DeviceInformation() {
        if (scaleBf800DeviceInformation != null) {
            scaleBf800DeviceInformation.finish();
            scaleBf800DeviceInformation = null;
        }
    }

    /**
     * Public slot. Direct assignment from outside bypasses the setter but is read by the close
     * method the same way.
     */
    public static Activity DeviceAddWeightSettingActivityLevel = null;

    public static void setDeviceAddWeightSettingActivityLevel(Activity activity) {
        DeviceAddWeightSettingActivityLevel = activity;
    }

    public static void closeDeviceAddWeightSettingActivityLevel() {
        if (DeviceAddWeightSettingActivityLevel != null) {
            DeviceAddWeightSettingActivityLevel.finish();
            DeviceAddWeightSettingActivityLevel = null;
        }
    }

    /**
     * Nothing is initialised here; all slots start null from their declarations and are filled
     * only when screens call the setters.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
