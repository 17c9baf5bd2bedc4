// Stand-in for the maker's calculator host class beldetia.marvin.plugin.PluginMDocSource: the documents of an
// iterator, at most a record count of them (a negative count sets no limit).
package beldetia.marvin.plugin;

import beldetia.struc.MDocument;

import java.util.Iterator;

public class PluginMDocSource {

    private final Iterator iterator;
    private long count;
    private int served;

    public PluginMDocSource(Iterator iterator, int count) {
        this.iterator = iterator;
        this.count = count;
    }

    /**
     * Returns the next document, or <code>null</code> after the last one or after the record count.
     *
     * @return the next document or <code>null</code>
     */
    public MDocument nextDoc() {
        if (count >= 0 && served >= count || !iterator.hasNext()) {
            return null;
        }
        MDocument doc = (MDocument) iterator.next();
        if (doc != null) {
            ++served;
        }
        return doc;
    }

    public String getDocLabel(int serial, MDocument doc) {
        return "#" + serial;
    }

    public long getRecordCountMax() {
        return count;
    }

    /**
     * Lowers the record count to the given limit.
     *
     * @param max the limit; a negative value sets none
     */
    public void setRecordCountMax(long max) {
        if (max >= 0 && (count < 0 || max < count)) {
            count = max;
        }
    }
}
