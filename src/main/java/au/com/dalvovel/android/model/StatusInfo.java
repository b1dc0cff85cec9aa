/*
 * Holds the three shared status strings OK, UPDATE and FAILED.
 */
package au.com.dalvovel.android.model;

public class StatusInfo {

	public interface Status {
		public static final String OK = "OK";
		public static final String UPDATE = "UPDATE";
		public static final String FAILED = "FAILED";
	}
	
}
