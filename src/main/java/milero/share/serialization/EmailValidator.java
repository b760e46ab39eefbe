/*
 * True when the trimmed text matches Android's e-mail pattern; null gives false.
 */
package milero.share.serialization;

import android.util.Patterns;

public class EmailValidator {

	public static boolean isValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}
}
