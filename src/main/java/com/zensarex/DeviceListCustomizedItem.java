package com.zensarex;

/**
 * Class for holding the device list view customized items
 */

public class DeviceListCustomizedItem {
    /**
     * Immutable device row data. The getters are package-private, for the adapters in this package
     * only.
     */
    private final String mDeviceName, mDeviceLanguage, mDeviceId, mDeviceMessage, mDeviceMessageOriginal, mDeviceAcknowledgeQuestion;

    private final boolean mDeviceOverLimit;

    //Constructor
    public DeviceListCustomizedItem(boolean overLimit, String deviceName, String language, String deviceId, String message, String originalMessage, String acknowledgeQuestion) {
        this.mDeviceOverLimit = overLimit;
        this.mDeviceName = deviceName;
        this.mDeviceLanguage = language;
        this.mDeviceId = deviceId;
        this.mDeviceMessage = message;
        this.mDeviceMessageOriginal = originalMessage;
        this.mDeviceAcknowledgeQuestion = acknowledgeQuestion;
    } //end constructor

    /**
     * DeviceListCustomAdapter turns this into the text "true" or "false" and uses it to colour the
     * row red.
     */
    boolean getDeviceOverLimitState() {
        return mDeviceOverLimit;
    } //end getDeviceOverLimitState()

    /**
     * If this contains a hyphen after index 0, DeviceListCustomAdapter styles the text on each
     * side of the last one.
     */
    String getDeviceName() {
        return mDeviceName;
    } //end getDeviceName()

    String getDeviceLanguage() {
        return mDeviceLanguage;
    } //end Method getDeviceLanguage()

    String getDeviceId() {
        return mDeviceId;
    } //end Method getDeviceId()

    String getDeviceMessage() {
        return mDeviceMessage;
    } //end Method getDeviceMessage()

    String getDeviceMessageOriginal() {
        return mDeviceMessageOriginal;
    } //end getDeviceMessageOriginal()

    String getDeviceAcknowledgeQuestion() {
        return mDeviceAcknowledgeQuestion;
    } //end Method getDeviceAcknowledgeQuestion()
} //end DeviceListCustomizedItem class
