// Stand-in for the maker's calculator host class beldetia.marvin.plugin.PluginException.
package beldetia.marvin.plugin;

public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }

    public PluginException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
