package beldetia.marvin.calculations;

/** 
 * Kept under the old name to avoid breaking already compiled code.
 * @deprecated Renamed class.
 */
@Deprecated
public class EnumerationPlugin extends MarkushEnumerationPlugin {}
