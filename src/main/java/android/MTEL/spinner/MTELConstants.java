package android.MTEL.spinner;

/**
 * App Constants
 *
 */
public class MTELConstants {
	/**
	 * Name space of custom attributes
	 */
	public static final String MTEL_NAMESPACE = "http://www.mtelnet.com/";
	
	/**
	 * Custom attribute for type.(value must be 'text', 'date' or 'datetime')
	 */
	public static final String KEY_TYPE = "type";

	/**
	 * Custom attribute for date format (built from the tokens 'yyyy', 'mm' and 'dd')
	 */
	public static final String KEY_DATE_FORMAT = "dateFormat";
}
