/*
 * Encrypts and decrypts strings with AES, using a key stored as a String under "Key" in the
 * inherited values map. encrypt turns the text into bytes with the platform default charset,
 * encrypts it, and Base64-encodes the result; decrypt runs those steps in reverse. Each call
 * builds a new key spec and Cipher from getKey(), so a key changed through setKey applies from the
 * next call on. Every checked crypto failure is rethrown as CipherException with a null message
 * and the original as its cause.
 */
package app.crypto.uri;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import jodd.util.Base64;

public class AesCipher extends ValueStore
{
	public AesCipher(byte abyte0[])
	{
		// The key must be stored before any encrypt or decrypt call, because getKey casts the map
		// entry to String and dereferences it.
		setKey(abyte0);
	}

	public String decrypt(String s)
		throws CipherException
	{
		try
		{
			javax.crypto.spec.SecretKeySpec secretkeyspec = new SecretKeySpec(getKey(), "AES");
			// init rejects a key whose byte length is not a valid AES size with
			// InvalidKeyException, and the catch below turns that into CipherException.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
			cipher.init(Cipher.DECRYPT_MODE, secretkeyspec);
			// The decoded ciphertext must be a whole number of 16-byte blocks or doFinal throws
			// IllegalBlockSizeException; a wrong key usually shows up as BadPaddingException.
			byte abyte0[] = cipher.doFinal(Base64.decode(s));
			String s1 = new String(abyte0);
			return s1;
		}
		catch(InvalidKeyException invalidkeyexception)
		{
			throw new CipherException(null, invalidkeyexception);
		}
		catch(NoSuchPaddingException nosuchpaddingexception)
		{
			throw new CipherException(null, nosuchpaddingexception);
		}
		catch(IllegalStateException illegalstateexception)
		{
			throw new CipherException(null, illegalstateexception);
		}
		catch(IllegalBlockSizeException illegalblocksizeexception)
		{
			throw new CipherException(null, illegalblocksizeexception);
		}
		catch(NoSuchAlgorithmException nosuchalgorithmexception)
		{
			throw new CipherException(null, nosuchalgorithmexception);
		}
		catch(BadPaddingException badpaddingexception) {
			throw new CipherException(null, badpaddingexception);
		}
	}

	public String encrypt(String s)
		throws CipherException
	{
		try
		{
			javax.crypto.spec.SecretKeySpec secretkeyspec = new SecretKeySpec(getKey(), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
			cipher.init(Cipher.ENCRYPT_MODE, secretkeyspec);
			byte abyte0[] = cipher.doFinal(s.getBytes());
			String s1 = Base64.encodeToString(abyte0);
			return s1;
		}
		catch(InvalidKeyException invalidkeyexception)
		{
			throw new CipherException(null, invalidkeyexception);
		}
		catch(NoSuchAlgorithmException nosuchalgorithmexception)
		{
			throw new CipherException(null, nosuchalgorithmexception);
		}
		catch(NoSuchPaddingException nosuchpaddingexception)
		{
			throw new CipherException(null, nosuchpaddingexception);
		}
		catch(IllegalBlockSizeException illegalblocksizeexception)
		{
			throw new CipherException(null, illegalblocksizeexception);
		}
		catch(IllegalStateException illegalstateexception)
		{
			throw new CipherException(null, illegalstateexception);
		}
		catch(BadPaddingException badpaddingexception) {
			throw new CipherException(null, badpaddingexception);
		}
	}

	public byte[] getKey()
	{
		// The bytes come from re-encoding the stored String with the default charset, so only keys
		// that survive a decode and encode in that charset come back unchanged.
		return ((String)values.get("Key")).getBytes();
	}

	public void setKey(byte abyte0[])
	{
		values.put("Key", new String(abyte0));
	}
}
