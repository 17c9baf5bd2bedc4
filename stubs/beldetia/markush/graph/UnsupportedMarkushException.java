// Stand-in for the maker's Markush search engine class beldetia.markush.graph.UnsupportedMarkushException.
package beldetia.markush.graph;

public class UnsupportedMarkushException extends Exception {

    public UnsupportedMarkushException(String message) {
        super(message);
    }
}
