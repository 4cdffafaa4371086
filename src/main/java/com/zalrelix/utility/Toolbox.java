package com.zalrelix.utility;

import com.zalrelix.crypto.BlowfishCipher;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Representation of a Toolbox; a collection of static utility methods
 */
public class Toolbox {

	//Time display and operating system constants
	public final static int NOT_SET = 0;
	public static final int LESS_THAN_10S = 1;
	public static final int LESS_THAN_30S = 2;
	public static final int LESS_THAN_1M = 3;
	public static final int CALCULATING = 4;
	public static final int BASE_MINUTES = 10;
	public static final int UNKNOWN = 0;
	public static final int WINDOWS = 1;
	public static final int LINUX = 2;
	public static final int SOLARIS = 3;
	public static final int MAC = 4;

	//Private static member data
	private final static String[] osNames = {
			"unknown",
			"windows",
			"linux",
			"solaris",
			"mac"
	};
	private final static String jarUrlPrefix = "jar:file:/";
	private static NumberFormat numberFormat = NumberFormat.getNumberInstance();

	private static String osName = System.getProperty("os.name").toLowerCase();

	/**
	 * Returns the user's operating system
	 * @return String
	 */
	public static String getOSString() {
		return osNames[getOS()];
	}

	/**
	 * Returns the indicator of the operating system
	 * @return int
	 */
	public static int getOS() {
		if (osName.indexOf("win") >= 0) {
			return WINDOWS;
		} else if (osName.indexOf("linux") >= 0) {
			return LINUX;
		} else if (osName.indexOf("solaris") >= 0) {
			return SOLARIS;
		} else if (osName.indexOf("mac") >= 0) {
			return MAC;
		}

		return UNKNOWN;
	}

	/**
	 * Establishes equality to Strings using a case-insensitive calculation for Windows and
	 * a case-sensitive calculation otherwise
	 * @param str1 String
	 * @param str2 String
	 * @return boolean
	 */
	public static boolean filenameEquals(String str1, String str2) {
		//Both are null
		if (str1 == null && str2 == null) {
			return true;
		}

		//If either one is null, they are not equivalent
		if (str1 == null || str2 == null) {
			return false;
		}

		//Windows ignores case; otherwise, use case-sensitive string comparison
		if (getOS() == WINDOWS) {
			return str1.equalsIgnoreCase(str2);

		} else {
			return str1.equals(str2);

		}

	}

	/**
	 * Creates and throws an Exception, then prints its stack trace
	 * @param errorMessage String
	 */
	public static void reportException(String errorMessage) {
		try {
			throw new Exception(errorMessage);

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Returns the local directory of the jar file
	 * @param class_ Class whose location is looked up
	 * @return String
	 * @throws Exception if the path to the jar could not be identified
	 */
	public static String getExecutablePath(Class class_) throws Exception {
		String className = class_.getName();
		String classFile = '/' + className.replace('.', '/') + ".class";
		URL url = class_.getResource(classFile);

		if (url == null) {
			throw new Exception("Resource not found: " + classFile);
		}

		String urlString = url.toExternalForm();
		boolean isJar = urlString.startsWith(jarUrlPrefix);
		String pathString = urlString;

		//Strip down the file, until you reach the root path
		pathString = pathString.substring(pathString.indexOf("/") + (getOS() == WINDOWS ? 1 : 0));
		pathString = pathString.substring(0, pathString.length() - classFile.length());

		//If it is a jar, strip it to the parent directory
		if (isJar) {
			pathString = pathString.substring(0, pathString.lastIndexOf("/"));
		}

		//Jar path has been identified
		if (!pathString.endsWith("/")) {
			pathString = pathString + "/";
		}

		pathString = pathString.replaceAll("%20", " ");
		return pathString;
	}

	/**
	 * Returns the executable jar of the class
	 * @param class_ Class whose jar is looked up
	 * @param isSigned boolean true if the jar must be signed
	 * @param defaultJarName String the default jar name
	 * @return String
	 * @throws Exception if the URL is malformed or the jar cannot be identified
	 */
	public static String getExecutableJar(Class class_, boolean isSigned, String defaultJarName)
			throws Exception {
		String className = class_.getName();
		String classFile = '/' + className.replace('.', '/') + ".class";
		URL url = class_.getResource(classFile);

		if (url == null) {
			throw new Exception("Resource not found: " + classFile);
		}

		String urlString = url.toExternalForm();
		boolean isJar = urlString.startsWith(jarUrlPrefix);

		//The class was not loaded from a jar
		if (!isJar) {
			//A signed jar is required; return null
			if (isSigned) {
				return null;

			}

			return getExecutablePath(class_) + defaultJarName;

		}

		//Loaded from a jar; the path follows the jarUrlPrefix
		String pathString = urlString.substring(jarUrlPrefix.length() - (getOS() == WINDOWS ? 0 : 1));
		pathString = pathString.substring(0, pathString.length() - classFile.length() - 1);
		pathString = pathString.replaceAll("%20", " ");
		return pathString;
	}

	/**
	 * Verifies a jar is signed with the provided key
	 * @param filename String
	 * @param keys PublicKey[] provide a list of keys, if any of which match the signature in the
	 * certificate of the jar, the verification should pass
	 * @param isSigned boolean true if the jar must be signed
	 * @param externalLoader ExternalLoader to cache the entries of jar for, can be null
	 * @param forceLoad boolean true if the cached classes should be <code>loadClass</code>ed
	 * @throws Exception if the jar signature could not be verified
	 */
	public static void verifyJar(String filename, PublicKey[] keys, boolean isSigned,
			ExternalLoader externalLoader, boolean forceLoad) throws Exception {
		ArrayList<String> cachedClasses = new ArrayList<String>();

		//Null filenames cannot be verified
		if (filename == null) {
			if (isSigned) {
				throw new Exception("Application requires a digitally signed jar to execute");

			} else {
				return;

			}
		}

		//Create a new jar file
		JarFile jarFile = new JarFile(new File(filename));
		InputStream jarInputStream = null;

		try {
			Enumeration<JarEntry> enumeration = jarFile.entries();
			while (enumeration.hasMoreElements()) {
				JarEntry entry = enumeration.nextElement();

				if (!entry.getName().toUpperCase().startsWith("META-INF")) {
					if (entry.getSize() == 0) {
						continue;
					}

					byte[] buffer = new byte[(int) entry.getSize()];
					jarInputStream = jarFile.getInputStream(entry);

					//Read the data
					int offset = 0;
					do {
						int read = jarInputStream.read(buffer, offset, buffer.length - offset);
						offset += read;

					} while (offset != buffer.length);

					Certificate certificate[] = entry.getCertificates();
					//No certificate
					if (certificate == null) {
						throw new Exception("Jar entry does not contain a valid signature: " +
								entry.getName());

					}

					//Verify that certificate is for the key provided
					boolean foundKey = false;
					for (int keyCount = 0; keyCount < keys.length; keyCount++) {
						try {
							certificate[0].verify(keys[keyCount]);
							foundKey = true;
							break;
						} catch (Exception e) {
							//Keep searching
						}
					}
					if (!foundKey) {
						throw new Exception("Jar entry does not contain a known signature: " +
								entry.getName());

					}

					//Close the entry's input stream
					jarInputStream.close();

					String className = entry.getName();
					//Check for class file
					if (className.endsWith(".class")) {
						className = className.replace('/', '.');
						className = className.substring(0, className.length() - 6);//Chop off *.class extension

						//Add to list of cached classes
						cachedClasses.add(className);
					}

					//Add to class cache
					if (externalLoader != null) {
						externalLoader.cacheClassBytes(className, buffer);
					}

				}
			}

		} finally {
			//Close the streams
			try {
				if (jarFile != null) {
					jarFile.close();
				}
				if (jarInputStream != null) {
					jarInputStream.close();
				}
			} catch (IOException e) {
				//Throw away IO exception
			}

			//Load the classes
			if (forceLoad) {
				//Use the external loader as the classloader
				ClassLoader loader = externalLoader != null ? externalLoader :
						ClassLoader.getSystemClassLoader();
				for (int i = 0; i < cachedClasses.size(); i++) {
					try {
						loader.loadClass(cachedClasses.get(i));
					} catch (Throwable e) {
						//Ignore classes that fail to load
					}
				}
			}

		}
	}

	/**
	 * Verifies a jar is signed with the provided key
	 * @param filename String
	 * @param key PublicKey
	 * @param isSigned boolean true if the jar must be signed
	 * @param externalLoader ExternalLoader to cache the entries of jar for, can be null
	 * @param forceLoad boolean true if the cached classes should be <code>loadClass</code>ed
	 * @throws Exception if the jar signature could not be verified
	 */
	public static void verifyJar(String filename, PublicKey key, boolean isSigned,
			ExternalLoader externalLoader, boolean forceLoad) throws Exception {
		verifyJar(filename, new PublicKey[] { key }, isSigned, externalLoader, forceLoad);
	}

	/**
	 * Sizes a JPanel and empties it to create a placeholder, which is used to create a space
	 * that can be sized, but does not render a particular component
	 * @param width int
	 * @param height int
	 * @return JPanel
	 */
	public static JPanel createPlaceHolder(int width, int height) {
		Dimension dimension = new Dimension(width, height);
		JPanel panel = new JPanel();
		panel.setPreferredSize(dimension);
		panel.setMinimumSize(dimension);
		panel.setMaximumSize(dimension);
		panel.setOpaque(false);
		panel.setEnabled(false);
		return panel;
	}

	/**
	 * Uses the Blowfish algorithm to encrypt the data using the provided key.
	 * @param data The byte array being encrypted.
	 * @param key Generated by <code>BlowfishCipher.generateKey(...)</code>.
	 * @return byte[] The encrypted data or null if failed.
	 */
	public static byte[] encryptData(byte[] data, byte[] key) {
		try {
			BlowfishCipher cipher = new BlowfishCipher();
			cipher.setKey(key);
			return cipher.encrypt(data);

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Uses the Blowfish algorithm to decrypt the data using the provided key.
	 * @param data The byte array being decrypted.
	 * @param key Generated by <code>BlowfishCipher.generateKey(...)</code>.
	 * @return byte[] The decrypted data or null if failed.
	 */
	public static byte[] decryptData(byte[] data, byte[] key) {
		try {
			BlowfishCipher cipher = new BlowfishCipher();
			cipher.setKey(key);
			return cipher.decrypt(data);

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Generates a key and then applies the Blowfish algorithm to encrypt the data with the key.
	 * The first four bytes contain a random offset into the encrypted data; the key is inserted
	 * into the encrypted data at that offset.  The data can be recovered using
	 * <code>decryptData</code>.
	 * @param data The byte array being encrypted.
	 * @param keySizeInBits The size of the key in bits.
	 * @return byte[] The encrypted data or null if failed.
	 */
	public static byte[] encryptData(byte[] data, int keySizeInBits) {
		try {
			byte[] key = BlowfishCipher.generateKey(keySizeInBits);
			byte[] blowFishData = encryptData(data, key);
			int blowFishSize = (int) (Math.random() * blowFishData.length);
			byte[] sizeBlock = BitStream.intToBytes(blowFishSize);

			byte[] encryptedData = new byte[sizeBlock.length + key.length + blowFishData.length];
			System.arraycopy(sizeBlock, 0, encryptedData, 0, sizeBlock.length);
			System.arraycopy(blowFishData, 0, encryptedData, sizeBlock.length, blowFishSize);
			System.arraycopy(key, 0, encryptedData, sizeBlock.length + blowFishSize, key.length);
			System.arraycopy(blowFishData, blowFishSize, encryptedData, sizeBlock.length +
					blowFishSize + key.length, blowFishData.length - blowFishSize);
			return encryptedData;

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Decrypts data encrypted with <code>encryptData</code>.  The original data is returned
	 * or null if the data could not be decrypted.
	 * @param encryptedData The byte array being decrypted.
	 * @param keySizeInBits The same size used to encrypt the data.
	 * @return byte[] The decrypted data or null if failed.
	 */
	public static byte[] decryptData(byte[] encryptedData, int keySizeInBits) {
		try {
			if (encryptedData == null) {
				return null;
			}

			int blowFishSize = BitStream.bytesToInt(encryptedData);
			byte[] key = new byte[keySizeInBits / 8];
			System.arraycopy(encryptedData, blowFishSize + 4, key, 0, key.length);

			byte[] blowFishData = new byte[encryptedData.length - 4 - key.length];
			System.arraycopy(encryptedData, 4, blowFishData, 0, blowFishSize);
			System.arraycopy(encryptedData, 4 + blowFishSize + key.length, blowFishData,
					blowFishSize, blowFishData.length - blowFishSize);

			return decryptData(blowFishData, key);

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads a file, encrypts its data and writes the result to another file.  The data can be
	 * recovered using <code>decryptFile</code>.
	 * @param sourceFilename The file being encrypted
	 * @param outputFilename The file being written to
	 * @param keySizeInBits The size of the key in bits.
	 * @return boolean true if the file was written
	 */
	public static boolean encryptFile(String sourceFilename, String outputFilename, int keySizeInBits) {
		try {
			byte[] data = FileTools.readFile(sourceFilename);

			return data == null ? null : encryptFile(data, outputFilename, keySizeInBits);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Generates a key and writes the Blowfish encrypted data to a file.  The first four bytes
	 * contain a random offset into the encrypted data; the key is inserted into the encrypted
	 * data at that offset.  The data can be recovered using <code>decryptFile</code>.
	 * @param data The byte array being encrypted.
	 * @param outputFilename The file being written to
	 * @param keySizeInBits The size of the key in bits.
	 * @return boolean true if the file was written
	 */
	public static boolean encryptFile(byte[] data, String outputFilename, int keySizeInBits) {
		try {
			byte[] key = BlowfishCipher.generateKey(keySizeInBits);
			byte[] blowFishData = encryptData(data, key);
			int blowFishSize = (int) (Math.random() * blowFishData.length);
			byte[] sizeBlock = BitStream.intToBytes(blowFishSize);

			byte[] fileData = new byte[sizeBlock.length + key.length + blowFishData.length];
			System.arraycopy(sizeBlock, 0, fileData, 0, sizeBlock.length);
			System.arraycopy(blowFishData, 0, fileData, sizeBlock.length, blowFishSize);
			System.arraycopy(key, 0, fileData, sizeBlock.length + blowFishSize, key.length);
			System.arraycopy(blowFishData, blowFishSize, fileData, sizeBlock.length + blowFishSize +
					key.length, blowFishData.length - blowFishSize);

			return FileTools.writeFile(outputFilename, fileData);

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads in the file and attempts to decrypt it.  The original data is returned
	 * or null if the file could not be decrypted.
	 * @param sourceFilename The file being decrypted
	 * @param keySizeInBits The same size used to encrypt the data.
	 * @return byte[] The decrypted data or null if failed.
	 */
	public static byte[] decryptFile(String sourceFilename, int keySizeInBits) {
		try {
			byte[] fileData = FileTools.readFile(sourceFilename);

			if (fileData == null) {
				return null;
			}

			int blowFishSize = BitStream.bytesToInt(fileData);
			byte[] key = new byte[keySizeInBits / 8];
			System.arraycopy(fileData, blowFishSize + 4, key, 0, key.length);

			byte[] blowFishData = new byte[fileData.length - 4 - key.length];
			System.arraycopy(fileData, 4, blowFishData, 0, blowFishSize);
			System.arraycopy(fileData, 4 + blowFishSize + key.length, blowFishData,
					blowFishSize, blowFishData.length - blowFishSize);

			return decryptData(blowFishData, key);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reflects <code>object</code>, looking for <code>methodName</code>, and if found,
	 * returns the result of <code>method.invoke</code> of <code>argument</code>.  If no
	 * method was found, null is returned.  No data type checking is performed.
	 * <p>If the actual object contains the method and that method returns null, the superclass's
	 * methods will not be inspected.  Only if the method does not exist.</p>
	 * @param object Object to reflect
	 * @param class_ Class to look for the method within.
	 * @param methodName Method name to look for.  Must match exactly.
	 * @param argument The arguments to apply to the method.
	 * @return Object The result as an Object.  Null if none found.
	 */
	public static Object objectReflection(Object object, Class class_, String methodName, Object[] argument) {
		Object results = null;

		//Base case; class cannot be found
		if (class_ == null) {
			return results;
		}

		//Scan to see if the method exists in the particular class
		boolean foundMethod = false;
		Method[] method = class_.getDeclaredMethods();
		for (int i = 0; i < method.length; i++) {
			//Must have the same name
			if (method[i].getName().equals(methodName)) {
				//try/catch for security exceptions
				try {
					//Invoke method
					results = method[i].invoke(object, argument);
					foundMethod = true;
				} catch (Exception e) {
					//Ignore this method
				}
				break;
			}
		}

		//Method was not found, recurse with its superclass
		if (!foundMethod) {
			return objectReflection(object, class_.getSuperclass(), methodName, argument);
		}

		//Method was found; return its data
		return results;
	}

	/**
	 * Compresses the data using the native GZip algorithm.
	 * @param uncompressedData An uncompressed byte array of data.
	 * @return byte[] A new byte array of the compressed data, or null if an error occurred.
	 */
	public static byte[] compressData(byte[] uncompressedData) {
		try {
			ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
			GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteOutputStream);
			gzipOutputStream.write(uncompressedData);
			gzipOutputStream.finish();
			byte[] compressedData = byteOutputStream.toByteArray();
			gzipOutputStream.close();
			return compressedData;

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Decompresses the data using the native GZip algorithm.
	 * @param compressedData A compressed byte array of data.
	 * @return byte[] A new byte array of the decompressed data, or null if an error occurred.
	 */
	public static byte[] decompressData(byte[] compressedData) {
		try {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(compressedData);
			GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream);

			ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
			byte buffer[] = new byte[4096];

			while (true) {
				int count = gzipInputStream.read(buffer);
				if (count < 0) {
					break;
				}
				byteOutputStream.write(buffer, 0, count);
			}

			byte[] uncompressedData = byteOutputStream.toByteArray();
			gzipInputStream.close();
			byteOutputStream.close();
			return uncompressedData;

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Converts the object to a byte array using <code>ObjectOutputStream</code>.
	 * @param object Object to convert to a byte array
	 * @return byte[] or null if the object could not be converted
	 */
	public static byte[] objectToBytes(Object object) {
		try {
			ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteOutputStream);
			objectOutputStream.writeObject(object);
			objectOutputStream.close();
			return byteOutputStream.toByteArray();

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Converts the byte array to an object using <code>ObjectInputStream</code>.
	 * @param bytes byte[] of the object to be converted
	 * @return Object or null if the byte array could not be converted
	 */
	public static Object bytesToObject(byte[] bytes) {
		try {
			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(bytes);
			ObjectInputStream objectInputStream = new ObjectInputStream(byteInputStream);
			Object object = objectInputStream.readObject();
			objectInputStream.close();
			return object;

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns a string representation of all the class files in the JAR and their
	 * corresponding CRC values.
	 * @param filename The filename to calculate all the CRC values for.
	 * @return String file name followed by '=', followed by crc, followed by ';'.
	 * @throws Exception If an error occurred.
	 */
	public static String generateCRCPackage(String filename) throws Exception {
		JarFile jarFile = null;
		InputStream jarInputStream = null;

		try {
			StringBuffer returnData = new StringBuffer();
			jarFile = new JarFile(new File(filename));
			CRC32 crc32 = new CRC32();

			Enumeration enumeration = jarFile.entries();
			while (enumeration.hasMoreElements()) {
				JarEntry entry = (JarEntry) enumeration.nextElement();
				if (!entry.getName().endsWith(".class")) {
					continue;
				}
				byte[] buffer = new byte[(int) entry.getSize()];
				jarInputStream = jarFile.getInputStream(entry);

				int offset = 0;
				do {
					int read = jarInputStream.read(buffer, offset, buffer.length - offset);
					offset += read;
				} while (offset != buffer.length);

				crc32.reset();
				crc32.update(buffer);
				returnData.append(entry.getName() + "=" + crc32.getValue() + ";");
			}

			return returnData.toString();

		} finally {
			try {
				if (jarFile != null) {
					jarFile.close();
				}
				if (jarInputStream != null) {
					jarInputStream.close();
				}
			} catch (IOException e) {
				//Throw away IO exception
			}
		}
	}

	/**
	 * Adjust the rectangle's (x, y) if it exceeds the boundary of the screen size.
	 * @param rectangle Rectangle
	 * @return Rectangle adjusted rectangle that fits within the screen
	 */
	public static Rectangle fitRectangleToScreen(Rectangle rectangle) {
		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();

		//Too far right; anchor to the right
		if (rectangle.x + rectangle.width > dimension.width) {
			rectangle.x = dimension.width - rectangle.width;
		}
		//Too far down; anchor to the bottom
		if (rectangle.y + rectangle.height > dimension.height) {
			rectangle.y = dimension.height - rectangle.height;
		}
		//Too far left; anchor to the left
		if (rectangle.x < 0) {
			rectangle.x = 0;
		}
		//Too far up; anchor to the top
		if (rectangle.y < 0) {
			rectangle.y = 0;
		}

		return rectangle;
	}

	/**
	 * Invokes the runnable on the SWING thread.
	 */
	public static void invokeLater(Runnable runnable) {
		SwingUtilities.invokeLater(runnable);
	}

	/**
	 * Invokes the runnable on the SWING thread and waits for it to finish executing.
	 * The exception stack is dumped if any exceptions occur.
	 */
	public static void invokeAndWait(Runnable runnable) {
		try {
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeAndWait(runnable);

			} else {
				runnable.run();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks an email for x@y.z and rejects a domain that ends with a period
	 * (ie., x@y.)
	 * @param email String
	 * @return boolean true if the email address passes the check
	 */
	public static boolean isValidEmail(String email) {
		int index = email.indexOf('@');
		if (index <= 0) {
			return false;
		}
		if (index >= email.length() - 1) {
			return false;
		}
		if (email.substring(index + 1).indexOf("@") >= 0) {
			return false;
		}
		if (email.substring(index + 1).indexOf(".") < 0) {
			return false;
		}
		if (email.endsWith(".")) {
			return false;
		}
		return true;
	}

	/**
	 * Replaces all the instances of <code>value</code> with <code>replacement</code> for a string
	 * @param data String The string being edited
	 * @param value String The string value to replace
	 * @param replacement String The replacement string
	 * @return String The modified string
	 */
	public static String replaceAll(String data, String value, String replacement) {
		int index = 0;
		for (int i = data.indexOf(value); i >= 0; i = data.substring(index).indexOf(value)) {
			data = data.substring(0, index + i) + replacement +
					data.substring(index + i + value.length());
			index += i + replacement.length();
		}
		return data;
	}

	/**
	 * Quantifies the time into reasonable multiples of minutes.
	 * @param seconds Number of remaining seconds.
	 * @param recentTime Last time value shown; 0 if re-calculating
	 * @return the time to display
	 */
	public static int timeToDisplay(long seconds, int recentTime) {
		//The first interval (less than 10s)
		if (seconds <= 8) {
			return LESS_THAN_10S;

		}

		//When the 10s to 30s switch occurs
		if (seconds <= 13 && recentTime == LESS_THAN_10S) {
			return LESS_THAN_10S;

		}

		//The second interval (10s to 30s)
		if (seconds <= 27) {
			return LESS_THAN_30S;

		}

		//When the 30s to <1m switch occurs
		if (seconds <= 35 && recentTime == LESS_THAN_30S) {
			return LESS_THAN_30S;

		}

		//The third interval (<1m to ...)
		if (seconds <= 56) {
			return LESS_THAN_1M;

		}

		//When the switch occurs for >x to x
		if (seconds <= 65 && recentTime == LESS_THAN_1M) {
			return LESS_THAN_1M;
		}

		//Define x minutes, where x is the number of minutes calculated from seconds, plus the
		//minimum number of minutes used to indicate switching to to customized minutes
		int minutes = (int) Math.max(seconds / 60, 1) + BASE_MINUTES;

		//Special case to handle when the number of minutes increases by one
		if (minutes == recentTime + 1 && seconds - (minutes - BASE_MINUTES) * 60 < 5) {
			minutes--;
		}

		return minutes;
	}

	/**
	 * Calculates a short-hand float to describe the amount of data.  The underlying data will be
	 * converted into bytes, kilobytes, megabytes, but only specified to one decimal place.
	 * @param bytes The number of bytes that need to be parsed
	 * @param symbolB Symbol to append to bytes
	 * @param symbolK Symbol to append to kilobytes
	 * @param symbolM Symbol to append to megabytes
	 * @return Byte data in the form of B, KB, or MB
	 */
	public static String bytesToDisplay(long bytes, String symbolB, String symbolK,
			String symbolM) {
		numberFormat.setMaximumFractionDigits(1);
		numberFormat.setMinimumFractionDigits(1);

		//Change negative numbers
		long numBytes = Math.abs(bytes);

		//Bytes
		if (numBytes < 1024) {
			return Long.toString(numBytes) + symbolB;

		}

		//Kilobytes
		else if (numBytes < (1024 * 1024)) {
			double numKilobytes = numBytes / 1024.0;
			//If the result is a big number (over 10), change precision to zero
			if (numKilobytes > 10.0) {
				return Integer.toString((int) numKilobytes) + symbolK;

			} else {
				return numberFormat.format(numKilobytes) + symbolK;

			}

		}

		//Megabytes
		else {
			double numMegabytes = numBytes / (1024.0 * 1024.0);
			//If the result is a big number (over 10), change precision to zero
			if (numMegabytes > 10.0) {
				return Integer.toString((int) numMegabytes) + symbolM;

			} else {
				return numberFormat.format(numMegabytes) + symbolM;

			}

		}
	}

	/**
	 * Adds a final task to be executed at shutdown.  This method uses addShutdownHook with a
	 * thread of <code>task</code>.
	 * @param task BackgroundTask
	 */
	public static void addFinalTask(BackgroundTask task) {
		Runtime.getRuntime().addShutdownHook(task);
	}

	/**
	 * Converts a string to an ASCII string, with characters of value 160 and above represented
	 * as escaped unicode values
	 * @param str String
	 * @return String
	 */
	public static String escapeXML(String str) {
		StringBuffer stringBuffer = new StringBuffer();
		int length = str.length();

		for (int i = 0; i < length; i++) {
			char ch = str.charAt(i);
			int value = 0x0000FFFF & ch;

			//Values below 160 are kept as they are
			if (value < 160) {
				stringBuffer.append(ch);

			} else {
				String hexString = Integer.toHexString(value);
				while (hexString.length() < 4) {
					hexString = '0' + hexString;

				}

				//Backslash-u followed by four hex digits
				stringBuffer.append("\\u");
				stringBuffer.append(hexString);

			}
		}

		return stringBuffer.toString();
	}

	/**
	 * Checks whether the specified File is a writable directory and safe to use when trying to
	 * obtain a user's home directory
	 * @param dir Directory to check
	 * @return true if the specified directory is "good"
	 */
	private static boolean isUsableDirectory(File dir) {
		try {
			return dir != null && dir.exists() && dir.isDirectory() && dir.canWrite();

		} catch (Throwable t) {
			return false;

		}
	}

	/**
	 * Attempts to obtain a user's home directory from the system property and falls back to
	 * using the environment if that fails
	 * @return true if a usable home directory was set
	 */
	public static boolean setUserHome() {
		try {
			//Obtain the system property user.home
			String userHomePath = System.getProperty("user.home");
			File userHome = new File(userHomePath);

			//Check that the directory is usable
			if (!isUsableDirectory(userHome)) {
				//Fall back to the environment
				Map<String, String> envPaths = System.getenv();
				String userProfile = null;
				String homePath = envPaths.get("HOMEDRIVE");
				String path = envPaths.get("HOMEPATH");
				userHome = null != homePath && null != path ? new File(homePath, path) : null;
				if (!isUsableDirectory(userHome)) {
					userProfile = envPaths.get("USERPROFILE");
					userHome = null != userProfile ? new File(userProfile) : null;
					//Error condition!
					if (!isUsableDirectory(userHome)) {
						return false;
					}
				}
			}

			System.setProperty("user.home", userHome.getAbsolutePath());
			return true;

		} catch (Throwable t) {
			t.printStackTrace();
			return false;

		}
	}

	/**
	 * Converts the XML text to plain text, dropping tags and turning br tags into new lines
	 * @param xml String
	 * @return String
	 */
	public static String XMLToPlainText(String xml) {
		StringTokenizer tokenizer = new StringTokenizer(xml, "<>", true);
		StringBuffer stringBuffer = new StringBuffer();
		boolean isTag = false;

		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();

			if (token.equals("<")) {
				isTag = true;
			}

			if (token.equals(">")) {
				isTag = false;
				continue;
			}

			if (!isTag) {
				stringBuffer.append(token);

			} else if (token.equalsIgnoreCase("br")) {
				stringBuffer.append("\n");

			}
		}

		return stringBuffer.toString();
	}

	/**
	 * Returns the maximum bounds available for a window, not including the task bar or other
	 * OS notification areas
	 * @return Rectangle
	 */
	public static Rectangle getMaximizeRect() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
	}

	//end class Toolbox
}
