/*
 * Callback interface for a scale protocol, covering service status, user listing, creation and
 * deletion, consent codes, measurements, settings, PIN responses and disconnects. Settings and
 * revisions are passed as undecoded byte arrays. Integer codes such as responseValue and
 * isPinRight are passed through as plain numbers.
 */
package com.dalnenor.bleapi.interfaces;

import com.dalnenor.bleapi.ReceivedMeasurementPackage;

import java.util.ArrayList;

public interface BleNewScaleCallBack {

    void serviceStatus(boolean servicestatus);

    void scaleAfterWriteTime(String deviceName);

    void getUserListData(int userCount, ArrayList<byte[]> userNoArray);

    void getDbIncrement(int dbInc);

    void receivedMeasurement(ArrayList<ReceivedMeasurementPackage> receivedMeasurementPackages);

    void onShowConsentCode(int consentCode);

    void createUserResponse(int userIndex, int consentCode, int responseValue);

    void takeMeasurementResponse(int responseValue);

    void getScaleSetting(byte[] settingData);

    void receiveUCPCodeResponse(int isPinRight, byte[] hardwareRevision);

    void isNeedToResetScale();


    void getScaleInfo(byte[] hardwareRev, byte[] softwareRev, String deviceName,int isPinRight,String deviceType, String macAddress);

    void connectDevice();

    void writeDataSuccess();

    void writeScaleDataSuccess();

    void userDeleteFromScaleResponse();

    void disconnectDeviceSBF73();

    void scaleFound(String deviceName, String deviceType, int unit);

    void disconnectDeviceBF720();
}
