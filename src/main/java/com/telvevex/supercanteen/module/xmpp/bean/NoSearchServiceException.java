/*
 * A checked exception with an optional detail message and no other state.
 */
package com.telvevex.supercanteen.module.xmpp.bean;

public class NoSearchServiceException extends Exception {

	public NoSearchServiceException() {}

	public NoSearchServiceException(String desc) {
		super(desc);
	}
	
}
