/*
 * Builds a SOAP request for one action of a UPnP service, sends it through the service returned by
 * the ServiceAction, and turns the reply into name/value pairs. Arguments are collected by
 * addArgument before invoke runs. invoke holds the argument list's lock while writing them, so
 * additions from other threads wait until the body is built. Any failure, including a fault
 * reported in the reply, leaves invoke as an ActionException.
 */
package com.zalrelix.portmap;

import com.zalrelix.utility.DocumentWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a service action.
 */
public class Action2 {
  private ServiceAction service;
  private final List<NameValuePair2> arguments = Collections.synchronizedList(new ArrayList());
  
  protected Action2(ServiceAction service) {
    this.service = service;
  }
  
  protected void addArgument(NameValuePair2 nvp) {
    arguments.add(nvp);
  }
  
  protected NameValuePair2[] invoke() throws ActionException {
    try {
      // The SOAP action name sent with the request is the service type and the action name joined
      // by '#', e.g. type T and action A give T#A.
      UPnPService s = service.getService();
      
      // Form SOAP action name
      String serviceActionName = s.getServiceType() + "#" + service.getName();
      
      // Start creating XML body for SOAP request
      String xmlBody = "<?xml version=\"1.0\"?>";
      xmlBody += "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
      xmlBody += "<u:" + service.getName() + " xmlns:u=\"" + s.getServiceType() + "\">";
      
      // Add arguments
      synchronized (arguments)
      {
        for (int i=0; i<arguments.size(); i++) {
          NameValuePair2 nvp = arguments.get(i);
          // Arguments are written in the order they were added, with names inserted exactly as
          // stored and values escaped as XML text.
          xmlBody += "<" + nvp.getName() + ">" + escapeXml(String.valueOf(nvp.getValue())) + "</" + nvp.getName() + ">";
        }
      }
      
      // Finish XML body
      xmlBody += "</u:" + service.getName() + ">";
      xmlBody += "</s:Body></s:Envelope>";
      
      // Send SOAP request to service
      DocumentWrapper wrapper = s.sendSoapAction(serviceActionName, xmlBody);
      
      
      // Check for error uPnP fault
      Node bodyNode = wrapper.getChild("Body");
      // A Fault child of Body means the service rejected the call; it is checked before looking
      // for the Response element.
      Node faultNode = wrapper.getChild(bodyNode, "Fault");
      if (faultNode != null) {
        // This exception is itself caught by the Throwable handler below and rewrapped, so callers
        // see its text after the 'failed with exception' prefix.
        throw new ActionException("Action '" + service.getName() + "' invocation failed - fault reported: " + wrapper.getValue(faultNode));
      }
      
      // Return results
      Node returnNode = wrapper.getChild(bodyNode, service.getName() + "Response");
      // The expected reply element is the action name plus Response, e.g. AResponse for action A.
      if (returnNode == null) {
        throw new ActionException("Action '" + service.getName() + "' invocation failed - response missing: " + wrapper.getValue(bodyNode));
      }
      NodeList returnNodeList = returnNode.getChildNodes();
      // The result holds one pair for each child node of the reply element, in document order,
      // with the node's name and value as the wrapper reports them.
      NameValuePair2[] returnedData = new NameValuePair2[returnNodeList.getLength()];
      for (int i=0; i<returnNodeList.getLength(); i++) {
        String name = wrapper.getName(returnNodeList.item(i));
        String value = wrapper.getValue(returnNodeList.item(i));
        returnedData[i] = new NameValuePair2(name, value);
      }
      return returnedData;
    }
    catch (Throwable t) {
      // Any error, from building, sending or parsing, is reported as an ActionException carrying
      // the cause's text.
      throw new ActionException("Action '" + service.getName() + "' invocation failed with exception: " + t);
    }
  }
  
  /**
   * Replaces the five XML special characters with entities and leaves every other character as it
   * is, e.g. a<b&c becomes a&lt;b&amp;c.
   */
  private static String escapeXml(String value) {
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
