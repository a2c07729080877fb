/*
 * Stores login state, the customer email, an auth token, an encrypted password and two
 * last-visited URLs in one private preferences file. One editor is created in the constructor and
 * shared by all writes, and readers fall back to empty strings or false when a key is absent.
 */
package app.rennevex.app_gain_city.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.rennevex.app_gain_city.AppUtils;
import app.rennevex.app_gain_city.CryptoHelper;

import javax.crypto.SecretKey;

/**
 * Wraps the "RennevexPref" preferences file. Every write uses commit(), which writes to disk
 * synchronously on the calling thread.
 */
public class SessionPrefs {

	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	Context context;

	int mode = Context.MODE_PRIVATE;

	public SessionPrefs(Context context) {
		this.context = context;
		prefs = this.context.getSharedPreferences("RennevexPref",
				mode);
		// This editor is reused for every write, and each method commits its own changes, so no
		// edit waits for a later call.
		editor = prefs.edit();
	}

	/**
	 * Save user credentials
	 */
	public void saveLogin(String customerEmail, String password,String authToken) {



		String encryptedPassword = null;

		try {
			// The password is encrypted with the key from CryptoHelper and stored as Base64 text;
			// if any step throws, the exception is logged and null is stored while the login flags
			// below are still set.
			encryptedPassword = Base64.encodeToString(CryptoHelper.encrypt(password, CryptoHelper.getSecretKey()), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
			AppUtils.logException(context, e);
		}

		editor.putBoolean("IsLoggedIn", true);
		editor.putBoolean("savedPassword", true);
		editor.putString("token", authToken);
		editor.putString("CustomerEmail", customerEmail);
		editor.putString("password",encryptedPassword);
		editor.commit();
	}

	/**
	 * 
	 * Save last url
	 */
	public void saveLastUrl(String url) {
		editor.putString("lasturl", url);
		editor.commit();
	}

	/**
	 * Save last url except login
     */
	public void saveLastUrlExceptLogin(String url) {
		editor.putString("lasturlexceptlogin", url);
		editor.commit();
	}

	public String getLastUrlExceptLogin() {
		return prefs.getString("lasturlexceptlogin", "");
	}

	public String getLastUrl() {
		return prefs.getString("lasturl", "");
	}


	/**
	 * Clear session details
	 */
	public void clearSession() {
		// Removes every key in the file, including the saved URLs, not just the login data.
		editor.clear();
		editor.commit();
	}

	/**
	 * Quick check for login
	 * **/
	// Get Login State
	public boolean isLoggedIn() {
		return prefs.getBoolean("IsLoggedIn", false);
	}

	/**
	 * Saved password check
	 * **/
	public boolean isPasswordSaved() {
		return prefs.getBoolean("savedPassword", false);
	}

	public void setLoggedIn(boolean isLoggedIn) {
		editor.putBoolean("IsLoggedIn", isLoggedIn);
		editor.commit();
	}


	/**
	 * Get stored session data
	 * **/

	public String getCustomerEmail() {
		return prefs.getString("CustomerEmail", "");
	}

	public String getPassword() {

		String password = null;
		try {
			SecretKey secretKey = CryptoHelper.getSecretKey();
			// Reverses saveLogin by Base64-decoding the stored text and decrypting it; any
			// exception is logged and the method returns null.
			password =  CryptoHelper.decrypt(Base64.decode(prefs.getString("password", ""), Base64.DEFAULT), secretKey);
		} catch (Exception e) {
			e.printStackTrace();
			AppUtils.logException(context, e);
		}

		return password;

	}
}
