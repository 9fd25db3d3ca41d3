/*
 * Sends SNMP GET and SET requests to one agent over UDP with SNMP4J. The constructor opens a
 * listening UDP transport and builds a community target from the address, port and version.
 * createPDU makes a single-binding request, sendPDU sends it synchronously, and
 * sendAndReceiveFromPDU turns the reply into text. After stopConnection, or after createPDU or
 * sendPDU rejects a PDU type and closes the session itself, the session is closed.
 */
package com.zaltano.tdm.devicecontrol.utilities.networking;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public final class UDPSNMPClient {
    private String ipAddress;
    private int port;
    private int snmpVersion;
    private Snmp snmpUDPConnection;
    private CommunityTarget targetNMI;

    public UDPSNMPClient(String ipAddress) throws IOException {
        // Defaults to port 161, to version value 1, which SNMP4J defines as SNMPv2c, and to a
        // built-in community name.
        this(ipAddress, 161, 1, "lgecommer");
    }

    public UDPSNMPClient(String ipAddress, String vmcCommunityName) throws IOException {
        this(ipAddress, 161, 1, vmcCommunityName);
    }

    public UDPSNMPClient(String ipAddress, int port, int snmpVersion, String vmcCommunityName)
        throws IOException {
        // The fields are set before buildTarget, which reads them. The transport listens from the
        // start so that replies can be received.
        this.ipAddress = ipAddress;
        this.port = port;
        this.snmpVersion = snmpVersion;
        this.snmpUDPConnection = new Snmp(createTransportMapping());
        this.targetNMI = buildTarget(vmcCommunityName);
    }

    private TransportMapping<UdpAddress> createTransportMapping() throws IOException {
        TransportMapping<UdpAddress> transportMapping = new DefaultUdpTransportMapping();
        transportMapping.listen();
        return transportMapping;
    }

    private CommunityTarget buildTarget(String vmcCommunityName) {
        CommunityTarget targetNMI = new CommunityTarget();
        targetNMI.setCommunity(new OctetString(vmcCommunityName));
        targetNMI.setVersion(this.snmpVersion);
        // SNMP4J's UdpAddress parses the ip/port form, so port 161 yields the address followed by
        // /161.
        targetNMI.setAddress(new UdpAddress(String.format("%s/%s", this.ipAddress, this.port)));
        return targetNMI;
    }

    public PDU createPDU(String nmiAddress, String sendType, String value) throws IOException {
        PDU targetPDU = new PDU();

        // A null value forces GET even when SET is asked for. The type is matched
        // case-insensitively.
        if (sendType.equalsIgnoreCase("GET") || value == null) {
            targetPDU.setType(PDU.GET);
            targetPDU.add(new VariableBinding(new OID(nmiAddress)));
        } else if (sendType.equalsIgnoreCase("SET")) {
            targetPDU.setType(PDU.SET);
            // SET always sends the value as an OctetString, whatever the variable's type.
            targetPDU.add(new VariableBinding(new OID(nmiAddress), new OctetString(value)));
        } else {
            stopConnection();
            throw new UnsupportedOperationException(
                "Currently no other PDU types are supported."
            );
        }

        targetPDU.setRequestID(new Integer32(0));
        return targetPDU;
    }

    public ResponseEvent sendPDU(PDU targetPDU) throws IOException {
        // SNMP4J's synchronous set and get wait for the reply on this session and return it in a
        // ResponseEvent.
        if (targetPDU.getType() == PDU.SET) {
            return this.snmpUDPConnection.set(targetPDU, this.targetNMI);
        } else if (targetPDU.getType() == PDU.GET) {
            return this.snmpUDPConnection.get(targetPDU, this.targetNMI);
        } else {
            stopConnection();
            throw new UnsupportedOperationException(
                    "Currently no other PDU types are supported."
            );
        }
    }

    public String sendAndReceiveFromPDU(PDU targetPDU) throws Exception {
        ResponseEvent response = sendPDU(targetPDU);

        // A null event throws TimeoutException, and an event without a response PDU throws a plain
        // Exception.
        if(response == null){
            throw new TimeoutException("Error SNMP Agent Timeout....");
        }

        PDU responsePDU = response.getResponse();
        if (responsePDU == null) {
            throw new Exception("Empty response, the receiver likely received nothing.");
        } else {
            int errorStatus = responsePDU.getErrorStatus();
            int errorIndex = responsePDU.getErrorIndex();

            if (errorStatus == PDU.noError) {
                List bindingsVector = responsePDU.getVariableBindings();
                // Only the first binding is read; any further bindings in the reply are dropped.
                VariableBinding vb = (VariableBinding)bindingsVector.get(0);
                String responseString = vb.getVariable().toString();
                return responseString;
            } else {
                // Agent errors come back as text, not as an exception, so callers must inspect the
                // string to tell a value from an error.
                return String.format("StatusText: %s ErrorStatus: %s ErrorIndex: %s", responsePDU.getErrorStatusText(), errorStatus, errorIndex);
            }
        }
    }

    /**
     * Closes the SNMP4J session created in the constructor.
     */
    public void stopConnection() throws IOException {
        this.snmpUDPConnection.close();
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }

    public int getSnmpVersion() {
        return snmpVersion;
    }

    /**
     * Returns the live session, so closing it from outside also ends this client's session.
     */
    public Snmp getSnmpUDPConnection() {
        return snmpUDPConnection;
    }

    public CommunityTarget getTargetNMI() {
        return targetNMI;
    }
}
