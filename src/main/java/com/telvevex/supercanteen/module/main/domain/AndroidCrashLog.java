/*
 * Carries one crash report as a plain bean with getters and setters: device and build descriptors,
 * app version, the exception text and an update time. Gson maps each field to the upper-case JSON
 * key given in its SerializedName, so renaming a Java field does not change the JSON. Every field
 * except id carries Expose. With a Gson instance built to exclude fields that lack Expose, id is
 * neither written nor read.
 */
package com.telvevex.supercanteen.module.main.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AndroidCrashLog {
    @Expose
    @SerializedName("DEVICE")
    private String device;
    @Expose
    @SerializedName("HARDWARE")
    private String hardware;
    @Expose
    @SerializedName("MANUFACTURER")
    private String manufacturer;
    @Expose
    @SerializedName("BRAND")
    private String brand;
    @Expose
    @SerializedName("CPU_ABI")
    private String cpuAbi;
    @Expose
    @SerializedName("CPU_ABI2")
    private String cpuAbi2;
    @Expose
    @SerializedName("MODEL")
    private String model;
    @Expose
    @SerializedName("RADIO")
    private String radio;
    @Expose
    @SerializedName("BOARD")
    private String board;
    @Expose
    @SerializedName("FINGERPRINT")
    private String fingerprint;
    @Expose
    @SerializedName("DISPLAY")
    private String display;
    @Expose
    @SerializedName("PRODUCT")
    private String product;
    /**
     * Kept as a String, unlike versionCode, so the JSON carries the SDK level as quoted text.
     */
    @Expose
    @SerializedName("SDK_INT")
    private String sdkInt;
    /**
     * Primitive int, so a report whose JSON has no VERSION_CODE key leaves it at 0.
     */
    @Expose
    @SerializedName("VERSION_CODE")
    private int versionCode;
    @Expose
    @SerializedName("VERSION_NAME")
    private String versionName;
    @Expose
    @SerializedName("BOOTLOADER")
    private String bootloader;
    @Expose
    @SerializedName("SERIAL")
    private String serial;
    /**
     * Stored as text rather than as a Throwable, so it serializes as a plain JSON string.
     */
    @Expose
    @SerializedName("EXCEPTION")
    private String exception;
    /**
     * No getter or setter exists, so this value can be filled or read only through reflective
     * mapping such as Gson's.
     */
    @Expose
    @SerializedName("UPDATE_TIME")
    private String updateTime;
    
    /**
     * Has neither Expose nor SerializedName, so it serves as a local key and stays out of the JSON
     * when unexposed fields are excluded.
     */
    private int id;
    /**
     * This is the only accessor for id; nothing in this class reads it back.
     */
    public void setId(int id) {
        this.id = id;
    }
    public String getDevice() {
        return device;
    }
    public String getHardware() {
        return hardware;
    }
    public String getManufacturer() {
        return manufacturer;
    }
    public String getBrand() {
        return brand;
    }
    public String getCpuAbi() {
        return cpuAbi;
    }
    public String getCpuAbi2() {
        return cpuAbi2;
    }
    public String getModel() {
        return model;
    }
    public String getRadio() {
        return radio;
    }
    public String getBoard() {
        return board;
    }
    public String getFingerprint() {
        return fingerprint;
    }
    public String getDisplay() {
        return display;
    }
    public String getProduct() {
        return product;
    }
    public String getSdkInt() {
        return sdkInt;
    }
    public void setSdkInt(String sdkInt) {
        this.sdkInt = sdkInt;
    }
    public int getVersionCode() {
        return versionCode;
    }
    public String getVersionName() {
        return versionName;
    }
    public String getBootloader() {
        return bootloader;
    }
    public String getSerial() {
        return serial;
    }
    public String getException() {
        return exception;
    }
    public void setDevice(String device) {
        this.device = device;
    }
    public void setHardware(String hardware) {
        this.hardware = hardware;
    }
    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }
    public void setBrand(String brand) {
        this.brand = brand;
    }
    public void setCpuAbi(String cpuAbi) {
        this.cpuAbi = cpuAbi;
    }
    public void setCpuAbi2(String cpuAbi2) {
        this.cpuAbi2 = cpuAbi2;
    }
    public void setModel(String model) {
        this.model = model;
    }
    public void setRadio(String radio) {
        this.radio = radio;
    }
    public void setBoard(String board) {
        this.board = board;
    }
    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }
    public void setDisplay(String display) {
        this.display = display;
    }
    public void setProduct(String product) {
        this.product = product;
    }
    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
    public void setBootloader(String bootloader) {
        this.bootloader = bootloader;
    }
    public void setSerial(String serial) {
        this.serial = serial;
    }
    public void setException(String exception) {
        this.exception = exception;
    }
}
