/*
 * Stand-in for PingFailedListener, an interface of the Android port of Smack that Smack 3.2.1 (the
 * served library) lacks: told when a ping to the server got no answer.
 */
package org.jivesoftware.smackx.ping;

public interface PingFailedListener {

    void pingFailed();
}
