/*
 * Stand-in for the ZBar Android bindings, which no registry serves: the barcodes found by the
 * last ImageScanner.scanImage call.
 */
package net.sourceforge.zbar;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol> {

    private final List<Symbol> mSymbols;

    SymbolSet(List<Symbol> symbols) {
        mSymbols = Collections.unmodifiableList(symbols);
    }

    public int size() {
        return mSymbols.size();
    }

    @Override
    public Iterator<Symbol> iterator() {
        return mSymbols.iterator();
    }
}
