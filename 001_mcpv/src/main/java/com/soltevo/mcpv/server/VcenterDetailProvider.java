/*
 * Keeps the list of registered vCenter details in a file named vCenter.ser under the install.dir
 * folder, stored as a serialized ArrayList wrapped in AES/CBC encryption. updatevCenter reads the
 * whole list through loadvCenters, adds or removes one entry and rewrites the whole file. Both
 * directions build their cipher with createCipher, so a file can only be read with the same key
 * and IV that wrote it. One shared instance is handed out by getProvider.
 */
package com.soltevo.mcpv.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Provide details of the vCenter's
 *
 *
 *
 */
public class VcenterDetailProvider {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static final String KEY_ALGORITHM = "AES";
	private static final int KEY_BYTES = 16;
	private static final int IV_BYTES = 16;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final Logger logger = Logger.getLogger(VcenterDetailProvider.class);

	private final String vCenterFile = "vCenter.ser";
	/**
	 * Created on the first getProvider call and returned on every later one.
	 */
	private static VcenterDetailProvider vcProvider;

	private VcenterDetailProvider() {

	}

	public static VcenterDetailProvider getProvider() {
		if (vcProvider == null) {
			vcProvider = new VcenterDetailProvider();
		}
		return vcProvider;
	}

	/**
	 * Update the vCenter details
	 *
	 * @param vcenterDetail
	 * @param add
	 * @throws Exception
	 */
	public void updatevCenter(VcenterDetail vcenterDetail, boolean add) throws Exception {
		logger.info("Updating vCenter details: " + vcenterDetail.getvCenterName() + " add flag is " + add);
		// A missing file gives null here. The cast holds for files written by this class, since it
		// always writes an ArrayList.
		ArrayList<VcenterDetail> vCenters = (ArrayList<VcenterDetail>)loadvCenters();

		if (vCenters == null) {
			vCenters = new ArrayList<VcenterDetail>();
		}

		if (add) {
			// Membership and removal go by VcenterDetail.equals. Removing an entry that is not
			// present leaves the list unchanged, but the file is still rewritten.
			if (vCenters.contains(vcenterDetail)) {
				logger.info("MCPV already registered with vCenter: " + vcenterDetail.getvCenterName());
				return;
			}
			vCenters.add(vcenterDetail);
		} else {
			vCenters.remove(vcenterDetail);			
		}

		FileOutputStream fileOutputStream = null;
		CipherOutputStream cipherOutputStream = null;
		ObjectOutputStream objectOutputStream = null;

		try {
			File file = getvCenterFile();

			// Opening the stream truncates the existing file, so the full list is written each
			// time rather than appended.
			fileOutputStream = new FileOutputStream(file);
			cipherOutputStream = new CipherOutputStream(fileOutputStream, createCipher(Cipher.ENCRYPT_MODE));
			objectOutputStream = new ObjectOutputStream(cipherOutputStream);

			objectOutputStream.writeObject(vCenters);
			objectOutputStream.flush();
			// Closing the cipher stream finalizes the cipher and writes the last padded block.
			// Flush alone leaves that block out, and loadvCenters could not decrypt the file.
			objectOutputStream.close();
		} catch (IOException ex) {
			// IO errors are logged and passed on, so the caller knows the change was not saved.
			logger.error("Error while saveing the savevCenter file: " + ex.getMessage());
			throw ex;
		} finally {
			if (objectOutputStream != null) {
				try {
					objectOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		logger.info("Updating vCenter details completed");
	}

	protected File getvCenterFile() {
		//the vCenter.ser file is stored in the installation folder (specified by -Dinstall.dir)
		String installDir = System.getProperty("install.dir");
		// With install.dir unset the parent is null, and the file resolves relative to the working
		// directory.
		return new File(installDir, vCenterFile);
	}

	/**
	 * Loads the saved vCenter details from file
	 *
	 * @return
	 * @throws Exception
	 */

	public List<VcenterDetail> loadvCenters() throws Exception {
		FileInputStream fileInputStream = null;
		CipherInputStream cipherInputStream = null;
		ObjectInputStream objectInputStream = null;
		// Stays null if the file does not exist, so a first run returns null rather than an empty
		// list, and updatevCenter substitutes an empty one.
		List<VcenterDetail> vCenters = null;

		try {
			File file = getvCenterFile();

			fileInputStream = new FileInputStream(file);
			cipherInputStream = new CipherInputStream(fileInputStream, createCipher(Cipher.DECRYPT_MODE));

			objectInputStream = new ObjectInputStream(cipherInputStream);
			vCenters = (List<VcenterDetail>)objectInputStream.readObject();

			return vCenters;
		} catch (FileNotFoundException ex) {
			// Ignore, this will happen from time to time
			return vCenters;
		} catch (Exception ex) {
			// Any other failure while opening, decrypting or deserializing is passed to the caller
			// unchanged.
			throw ex;
		} finally {
			if (objectInputStream != null) {
				try {
					objectInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected Cipher createCipher(int mode) {
		try {
			byte[] keyBytes = new byte[KEY_BYTES];
			byte[] ivBytes = new byte[IV_BYTES];

			MessageDigest md5 = MessageDigest.getInstance("MD5");

			// The key is the 16-byte MD5 digest of the runtime class name, so it is the same on
			// every run and for every instance. A subclass would have a different name and could
			// not read files written by this class.
			byte[] digest = md5.digest(getClass().getName().getBytes(UTF8));
			System.arraycopy(digest, 0, keyBytes, 0,
					Math.min(digest.length, KEY_BYTES));
			Arrays.fill(digest, (byte)0);
			md5.reset();

			// The IV is an MD5 over the digest array, which holds the same content on every call,
			// so encrypting and decrypting get matching IVs.
			byte[] ivDigest = md5.digest(digest);
			Arrays.fill(digest, (byte)0);
			System.arraycopy(ivDigest, 0, ivBytes, 0,
					Math.min(ivDigest.length, IV_BYTES));
			Arrays.fill(ivDigest, (byte)0);

			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(keyBytes, KEY_ALGORITHM),
					new IvParameterSpec(ivBytes));
			// SecretKeySpec and IvParameterSpec copy their arrays, so clearing these local arrays
			// does not affect the initialized cipher.
			Arrays.fill(keyBytes, (byte)0);
			Arrays.fill(ivBytes, (byte)0);
			return cipher;
		} catch (InvalidAlgorithmParameterException ex) {
			// These checked exceptions come only if the platform lacks MD5 or AES/CBC/PKCS5Padding
			// or rejects the 16-byte key. Java SE implementations must support these, so the
			// exceptions are rethrown unchecked.
			throw new AssertionError(ex);
		} catch (InvalidKeyException ex) {
			throw new AssertionError(ex);
		} catch (NoSuchPaddingException ex) {
			throw new AssertionError(ex);
		} catch (NoSuchAlgorithmException ex) {
			throw new AssertionError(ex);
		}
	}
}
