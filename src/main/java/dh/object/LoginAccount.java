/*
 * Holds the signed-in uid in one eagerly made instance; the uid stays empty until set.
 */
package dh.object;

/**
 * The user signed in. The sign-in itself lies outside this code and sets uid.
 */
public class LoginAccount {
	private static final LoginAccount instance = new LoginAccount();

	public String uid = "";

	public static LoginAccount getInstance() {
		return instance;
	}
}
