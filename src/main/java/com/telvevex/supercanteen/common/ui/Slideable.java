/*
 * Contract with two commands: slide left and slide right.
 */
package com.telvevex.supercanteen.common.ui;

public interface Slideable {

	void slideLeft();

	void slideRight();

}
