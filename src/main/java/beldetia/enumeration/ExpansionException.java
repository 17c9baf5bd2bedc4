package beldetia.enumeration;

/**
 * Checked exception, so callers must catch or declare it. The constructors mirror those of
 * Exception, including wrapping a cause.
 */
public class ExpansionException extends Exception {

    /**
     * Creates an instance of <code>ExpansionException</code> without detail message.
     */
    public ExpansionException() {
    }
    
    /**
     * Constructs an instance of <code>ExpansionException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public ExpansionException( String msg ) {
        super( msg );
    }
    
    public ExpansionException( Throwable cause ) {
        super( cause );
    }
    
    public ExpansionException( String message, Throwable cause ) {
        super( message, cause );
    }
}
