package com.soltevo.mcpv.standin.vcenter;

/**
 * A fault the vCenter stand-in answers a call with: a vim25 fault type (null for a plain SOAP
 * fault), its message, and the inner XML of its detail element.
 */
@SuppressWarnings("serial")
final class Fault extends Exception {
    private final String type;
    private final String detail;

    Fault(String type, String message, String detail) {
        super(message);
        this.type = type;
        this.detail = detail;
    }

    /** The soapenv:Fault element; vijava reads the fault from the detail's xsi:type. */
    String toXml() {
        String xml = "<soapenv:Fault><faultcode>ServerFaultCode</faultcode>" + VCenterStandIn.xml("faultstring", "String", getMessage());
        if (type != null) {
            xml += "<detail><" + type + "Fault xmlns=\"urn:vim25\" xsi:type=\"" + type + "\">" + detail + "</" + type + "Fault></detail>";
        }
        return xml + "</soapenv:Fault>";
    }
}
