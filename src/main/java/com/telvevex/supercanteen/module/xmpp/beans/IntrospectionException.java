package com.telvevex.supercanteen.module.xmpp.beans;

/**
 * Checked exception that carries only a detail message and no cause.
 */
public class IntrospectionException extends Exception {

	/**
	 * Constructs an <code>IntrospectionException</code> with the
	 * specified detail message.  A detail message is a <code>String</code> that
	 * describes this particular exception.
	 *
	 * @param mess the detail message
	 * @see Throwable#getMessage()
	 */
	public IntrospectionException(String mess) {
		super(mess);
	}
}
