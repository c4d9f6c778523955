package com.telvevex.supercanteen.common;

/**
 * The two load modes a caller can request: REFRESH or MORE.
 */
public enum RefreshMode {

	REFRESH /** refresh mode */, MORE /** more mode */
}
