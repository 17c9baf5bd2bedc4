// Stand-in for the maker's calculator host class beldetia.marvin.plugin.PluginMDocSource.
package beldetia.marvin.plugin;

import beldetia.struc.MDocument;

import java.util.Iterator;

public class PluginMDocSource {

    private final int count;

    public PluginMDocSource(Iterator iterator, int count) {
        this.count = count;
    }

    public String getDocLabel(int serial, MDocument doc) {
        return null;
    }

    public long getRecordCountMax() {
        return count;
    }
}
