/*
 * Stand-in for a part of the capture-device detection library, which the JMF package on Maven
 * Central (javax.media:jmf:2.1.1e) lacks: the detector asks its caller for its texts.
 */
package jmapps.util;

public interface IJMFProviderText {
	String getString(String key);
}
