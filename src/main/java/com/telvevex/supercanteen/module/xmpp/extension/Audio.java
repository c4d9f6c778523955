package com.telvevex.supercanteen.module.xmpp.extension;

/**
 * Holds only a source; toXML produces nothing for it.
 */
public class Audio  {

    private String mSource;

	public String getSource() {
		return mSource;
	}
	
	public final void setSource(String src) {
		mSource = src;
	}

    /**
     * @return an empty XML representation; audio is not serialized.
     */
    public Object toXML() {
        return "";
    }
}
