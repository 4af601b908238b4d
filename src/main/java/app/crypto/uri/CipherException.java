/*
 * Checked exception that wraps a cryptographic failure as its cause.
 */
package app.crypto.uri;

public class CipherException extends Exception
{
	public CipherException(String s, Throwable throwable)
	{
		super(s, throwable);
	}
}
