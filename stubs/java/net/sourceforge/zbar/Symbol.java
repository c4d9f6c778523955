/*
 * Stand-in for the ZBar Android bindings, which no registry serves: one decoded barcode.
 */
package net.sourceforge.zbar;

public class Symbol {

    private final String mData;

    Symbol(String data) {
        mData = data;
    }

    /** The decoded text. */
    public String getData() {
        return mData;
    }
}
