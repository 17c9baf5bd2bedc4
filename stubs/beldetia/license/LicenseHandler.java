// Stand-in for the maker's licence server client beldetia.license.LicenseHandler. No licence can be had here:
// it refuses every product in every environment.
package beldetia.license;

public class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    public boolean isLicensed(String product, String environment) {
        return false;
    }

    public void checkLicense(String product, String environment) {
        throw new LicenseException("No license for " + product + ".");
    }

    /** The refusal of a licence check. */
    public static class LicenseException extends RuntimeException {

        LicenseException(String message) {
            super(message);
        }
    }
}
