/*
 * Holds one controllable display or room device as read from JSON: its id, host, protocol name and
 * protocol-specific extra settings, plus display and grouping options. getService turns the
 * protocol text into a new protocol-specific service bound to this device, and
 * updateFromOtherDevice refreshes the settings in place from a newly received copy. A fair
 * ReentrantLock, exposed directly or through the AutoCloseable ServiceLock, lets callers serialise
 * work on the device's service. The queue id and consumer tag tie the device to a message queue
 * subscription and are kept separately from the refreshed settings.
 */
package com.zaltano.tdm.devicecontrol;

import com.zaltano.tdm.devicecontrol.deviceservices.ADCPDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.BarcoDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.BraviaDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.CiscoVideoConferencingDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.DeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.LGDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.PJLinkDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.PhilipsDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.SamsungDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.VisionExchangeDeviceService;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class Device {

    @JsonProperty("id")
    private int id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("host")
    private String host;

    @JsonProperty("protocol")
    private String protocol;

    @JsonProperty("protocol_extras")
    private Map<String, String> protocolExtras = new HashMap<>();

    @JsonProperty("always_in_front")
    private boolean alwaysInFront = false;

    @JsonProperty("block_on_external_input")
    private boolean blockOnExternalInput = false;

    @JsonProperty("rotation")
    private int rotation;

    @JsonProperty("calendar_id")
    private int calendarId;

    @JsonProperty("device_groups")
    private Map<String, String> deviceGroups;

    @JsonProperty("queue_id")
    private String queueId;

    private String consumerTag;

    /**
     * Null means no status has been recorded, which statusAgeMillis reports as the largest
     * possible age.
     */
    private Calendar statusLastSent = null;

    /**
     * Fair, so waiting threads acquire it in arrival order; reentrant, so a thread already holding
     * it can lock again and must unlock as many times.
     */
    private final ReentrantLock serviceLock = new ReentrantLock(true);

    public Device() {

    }

    /**
     * Copies settings only; id, queue id, consumer tag, status time and the lock stay as they are.
     * Groups are kept when the other device has none, and both maps are copied into new HashMaps
     * so later edits to either device do not leak across; a null protocolExtras on the other
     * device makes that copy throw NullPointerException.
     */
    void updateFromOtherDevice(Device otherDevice) {
        name = otherDevice.name;
        setHost(otherDevice.getHost());
        protocol = otherDevice.protocol;
        blockOnExternalInput = otherDevice.blockOnExternalInput;
        alwaysInFront = otherDevice.alwaysInFront;
        rotation = otherDevice.rotation;
        calendarId = otherDevice.calendarId;
        if (otherDevice.deviceGroups != null) {
            deviceGroups = new HashMap<>(otherDevice.deviceGroups);
        }
        protocolExtras = new HashMap<>(otherDevice.protocolExtras);
    }

    String getQueueId() {
        return queueId;
    }

    public Device(int id, String name, String host, String protocol, Map<String, String> protocolExtras) {
        this();

        this.id = id;
        this.name = name;
        this.host = host;
        this.protocol = protocol;
        this.protocolExtras = protocolExtras;
    }

    String getConsumerTag() {
        return consumerTag;
    }

    void setConsumerTag(String consumerTag) {
        this.consumerTag = consumerTag;
    }

    public Map<String, String> getProtocolExtras() {
        return protocolExtras;
    }

    /**
     * Merges into the current map, overwriting values for keys that already exist.
     */
    public void addProtocolExtras(Map<String, String> extras) {
        this.protocolExtras.putAll(extras);
    }

    public String getName() {
        return name;
    }

    /**
     * Builds a new service on every call rather than caching one, passing this device so the
     * service reads its host and extras. Returns null both for a missing protocol and for any text
     * not listed, such as "LG" in upper case.
     */
    public DeviceService getService() throws Exception {
        if (protocol == null) {
            return null;
        }

        switch (protocol) {
            case "lg":
                return new LGDeviceService(this);
            case "bravia":
                return new BraviaDeviceService(this);
            case "philips":
                return new PhilipsDeviceService(this);
            case "samsung":
                return new SamsungDeviceService(this);
            case "barco_clickshare":
                return new BarcoDeviceService(this);
            case "adcp":
                return new ADCPDeviceService(this);
            case "pj_link":
                return new PJLinkDeviceService(this);
            case "cisco_videoconferencing":
                return new CiscoVideoConferencingDeviceService(this);
            case "vision_exchange":
                return new VisionExchangeDeviceService(this);
            default:
                return null;
        }
    }

    boolean blocksOnExternalInput() {
        return blockOnExternalInput;
    }

    /**
     * Milliseconds since statusLastSent; with no status yet it returns Long.MAX_VALUE so any age
     * threshold treats the device as stale.
     */
    long statusAgeMillis() {
        if (statusLastSent != null) {
            long now = Calendar.getInstance(Locale.ROOT).getTime().getTime();
            return now - statusLastSent.getTime().getTime();
        }

        return Long.MAX_VALUE;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getHost() {
        return host;
    }

    void setHost(String host) {
        this.host = host;
    }

    public String getProtocol() {
        return protocol;
    }

    boolean isAlwaysInFront() {
        return alwaysInFront;
    }

    int getRotation() {
        return rotation;
    }

    /**
     * Parses each group key as an int, so a non-numeric key throws NumberFormatException and a
     * null deviceGroups throws NullPointerException; duplicate numbers such as "7" and "07"
     * collapse into one entry.
     */
    Set<Integer> getDeviceGroupIds() {
        Set<Integer> deviceGroupIds = new HashSet<>();
        for (String groupId : deviceGroups.keySet()) {
            deviceGroupIds.add(Integer.parseInt(groupId));
        }
        return deviceGroupIds;
    }

    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        String address = inetAddress.getHostAddress();
                        if (!address.endsWith("49.1")) {
                            return address;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public int getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(int calendarId) {
        this.calendarId = calendarId;
    }

    public ReentrantLock getServiceLock() {
        return serviceLock;
    }

    public ServiceLock lockService() {
        return new ServiceLock();
    }

    /**
     * Meant for try-with-resources: the lock is taken inside lockService, blocking until
     * available, and released in close, so the block body runs while holding serviceLock.
     */
    public class ServiceLock implements AutoCloseable {
        private ServiceLock() {
            serviceLock.lock();
        }

        @Override
        public void close() {
            serviceLock.unlock();
        }
    }
}
