/*
 * Stand-in for AndroidConnectionConfiguration, a class of the Android port of Smack that Smack
 * 3.2.1 (the served library) lacks: the connection settings for a given host, port and XMPP
 * service name, as Smack's own ConnectionConfiguration keeps them.
 */
package org.jivesoftware.smack;

public class AndroidConnectionConfiguration extends ConnectionConfiguration {

    public AndroidConnectionConfiguration(String host, int port, String serviceName) {
        super(host, port, serviceName);
    }
}
