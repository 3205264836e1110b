/*
 * Prepares browser extension packages for distribution: a package is downloaded through
 * CrxDownloader or built by CrxPackager, turned into a plain zip, and its manifest.json and one
 * icon are extracted into a destination folder. The manifest is then condensed into a "manifest"
 * object of display fields. Every step talks through one shared JSONObject whose keys (crx_path,
 * zip_path, files_to_be_copied, crx_dest_folder, manifest_file_name and others) carry paths and
 * results onward, so a step works only after the step that sets the keys it reads. For browser
 * type 5 no package file is touched and the details come from downloaded JSON instead. For
 * in-house packages the extension ID is a SHA-256 of the package's public key, mapped to the
 * letters a to p.
 */
package com.me.bmp.server.extension.crxhandler;

import com.me.bmp.server.extension.ExtensionRepoDetailObject;
import com.me.bmp.server.extension.crxdownloader.CrxDownloader;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.onpremise.server.fileaccess.FileAccessImpl;
import com.me.devicemanagement.onpremise.server.util.ZipUtil;
import com.me.mdm.api.error.APIHTTPException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.Arrays;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrxHandler {

	/**
	 * Logger used by handleManifestJSON and getCrxIdFromCRX; the other methods log to the logger
	 * named BMPConfigurationLogger instead.
	 */
	Logger logger = Logger.getLogger(CrxHandler.class.getName());

	// Strips the crx header and writes the remaining zip payload next to the crx file
	private void renameAndCopyCrxToZip(JSONObject jsonObject) throws Exception {
		InputStream in = null;
		FileAccessImpl fileAccess = new FileAccessImpl();
		try{
			String source = jsonObject.getString("crx_path");
			in = fileAccess.getInputStream(source);

			// The four magic bytes are read only to advance the stream; their value is never
			// checked.
			byte[] magicNumberBytes = new byte[4];
			ReadAndHashBuffer(magicNumberBytes, in);

			// The version field picks the header layout; a short read returns -1, which takes the
			// non-3 branch.
			long val = ReadAndHashLittleEndianUInt32(in);
			int headersize = 4 + 4 + 4 + 4; // Magic number + version number + public key length element + signature length element
			// headersize only goes into the log record; the bytes consumed from the stream decide
			// where the written zip starts. Version 3 has one length-prefixed header block, e.g. a
			// header size of 1000 leaves the stream at 4 + 4 + 4 + 1000 = 1012.
			if (val == 3) {
				long headerSizeValue = ReadAndHashLittleEndianUInt32(in);
				// A -1 from a short read becomes a negative array size here, which throws and is
				// rethrown by the catch below.
				int headerDataSize = (int) headerSizeValue;

				byte[] headerData = new byte[headerDataSize];

				headersize += ReadAndHashBuffer(headerData, in);

			} else {

				// Other versions carry the key length, then the signature length, then the key and
				// signature bytes; e.g. lengths 294 and 256 leave the stream at 16 + 294 + 256 =
				// 566.
				long pubLength = ReadAndHashLittleEndianUInt32(in);
				// parseInt of the decimal text narrows the value to int and throws
				// NumberFormatException for a value beyond the int range.
				int pl = Integer.parseInt(String.valueOf(pubLength));

				long sigLength = ReadAndHashLittleEndianUInt32(in);
				int signatureLength  = Integer.parseInt(String.valueOf(sigLength));

				// Allocate
				byte[] publicBytes = new byte[pl];
				byte[] sigBytes = new byte[signatureLength];

				// Read
				headersize += pl;
				headersize += ReadAndHashBuffer(publicBytes, in);
				headersize += ReadAndHashBuffer(sigBytes, in);
			}
			
			Logger.getLogger("BMPConfigurationLogger").log(Level.INFO, " *** Header length removed for zip  *** ",headersize);
			// replace changes every occurrence of .crx in the path, not only the suffix;
			// unzipAndCopyFiles and deleteCrxAndUnzippedFiles later read this zip_path.
			String dest = source.replace(".crx",".zip");
			jsonObject.put("zip_path",dest);
			// Writes the rest of the stream, everything after the header just consumed, as the zip
			// file.
			fileAccess.writeFile(dest,in);
		}
		catch (Exception ex) {
			Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, " *** Exception in renameAndCopyCrxToZip method *** ", ex);
			throw ex;
		}finally {
			// Close failures are swallowed so they cannot replace the exception being rethrown.
			try {
				if(in != null) {
					in.close();
				}
			}catch(Exception e) {

			}
		}
	}

	/**
	 * Extracts the one entry named by files_to_be_copied from zip_path into crx_dest_folder and
	 * records its extracted path. Only JSONException is caught; on rejection or failure no key is
	 * added, so a caller's later read of that key fails.
	 */
	private void unzipAndCopyFiles(JSONObject jsonObject)
	{
		String fileName = "";
		String destFolder = "";
		try{
			fileName = jsonObject.getString("zip_path");
			destFolder = jsonObject.getString("crx_dest_folder");
			String entryName = jsonObject.getString("files_to_be_copied");
			String entryFileName = entryName.substring(entryName.lastIndexOf('/')+1);
			// The entry is passed as a command-line argument, where a leading dash would read as a
			// switch; this check also turns away the "--" placeholder that handleManifestJSON
			// stores when a manifest has no icons object. Names such as .. or . fail
			// isInsideFolder.
			if (entryName.startsWith("-") || !isInsideFolder(destFolder, entryFileName)) {
				Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, " *** Invalid file entry in extension package : {0} *** ", entryName);
				return;
			}
			ZipUtil zipper= new ZipUtil();
			String[] arguments = new String[7];
			// In 7-Zip command-line syntax, e extracts without stored directories, -aoa overwrites
			// existing files, -o gives the output folder and -r searches subfolders for the entry.
			arguments[1] = "e";
			arguments[2] = "-aoa";
			// Both paths are normalised and made absolute, so no relative segments reach the tool.
			arguments[3] = "-o"+ FileSystems.getDefault().getPath(destFolder).normalize().toAbsolutePath().toString();
			arguments[4] = FileSystems.getDefault().getPath(fileName).normalize().toAbsolutePath().toString();
			arguments[5] = jsonObject.getString("files_to_be_copied");
			arguments[6] = "-r";
			zipper.SevenZipCommand(arguments, "processing your crx file");
			// The key is the file name up to its first dot plus _file_name: manifest.json gives
			// manifest_file_name and _locales/en/messages.json gives messages_file_name, which
			// handleManifestJSON reads back.
			jsonObject.put(arguments[5].substring(arguments[5].lastIndexOf('/')+1).split("\\.")[0]+"_file_name",destFolder+File.separator+arguments[5].substring(arguments[5].lastIndexOf('/')+1));
		} catch (JSONException ex) {
			Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * True only when name, resolved against folder, lands strictly inside it: manifest.json
	 * passes, while .. resolves to the parent and . to the folder itself, so both fail; an
	 * unparsable path also yields false.
	 */
	private boolean isInsideFolder(String folder, String name) {
		try {
			Path base = FileSystems.getDefault().getPath(folder).normalize().toAbsolutePath();
			Path target = base.resolve(name).normalize().toAbsolutePath();
			return target.startsWith(base) && !target.equals(base);
		} catch (InvalidPathException ex) {
			return false;
		}
	}

	/**
	 * Type 5 returns straight after handleChromiumEdgeCRX without entering the try, so nothing is
	 * deleted for it. Types 1 and 2 unpack a package, and any other type throws APIHTTPException,
	 * which still passes through the finally cleanup.
	 */
	public JSONObject handleCrxToBeDistributedFromWebStore(JSONObject jsonObject) throws Exception {


		int browserType = jsonObject.getInt("browser_type");

		String collectionPath = jsonObject.getString("collection_path");
		jsonObject.put("dest_path",collectionPath);

		ExtensionRepoDetailObject extensionRepoDetailObject = new ExtensionRepoDetailObject();

		if(browserType == 5) {

			return handleChromiumEdgeCRX(jsonObject, extensionRepoDetailObject);
		}
		else {
			try {
				if(browserType == 1) {
					handleChromeCRX(jsonObject);
				}
				else if(browserType == 2) {
					handleFirefoxXPI(jsonObject);
				}
				else {
					throw new APIHTTPException("COM0014");
				}
				// Both package types end up as zip_path, so manifest.json is extracted from it
				// into dest_path, producing manifest_file_name for handleManifestJSON.
				jsonObject.put("files_to_be_copied", "manifest.json");
				jsonObject.put("crx_dest_folder", jsonObject.getString("dest_path"));
				unzipAndCopyFiles(jsonObject);
				handleManifestJSON(jsonObject);

				// If handleManifestJSON failed it stored no manifest, and this getJSONObject
				// throws a JSONException that is logged and rethrown below.
				jsonObject.getJSONObject("manifest").put("Id",jsonObject.getString("app_id"));
				// icon_path is taken out of the manifest so it is not returned as a field. It is
				// tried first as JSON text whose first value is the path, and if parsing fails the
				// raw string is used; a missing icon_path leaves imagePath empty, which skips the
				// icon step.
				Object imgCopy = jsonObject.getJSONObject("manifest").opt("icon_path");
				jsonObject.getJSONObject("manifest").remove("icon_path");
				String imagePath = "";
				try {
					JSONObject imgJSON = new JSONObject((String) imgCopy);
					Iterator itr = imgJSON.keys();
					if (itr.hasNext()) {
						String key = (String) itr.next();
						imagePath = imgJSON.getString(key);
					}
				} catch (Exception ex) {
					if (imgCopy != null) {
						imagePath = (String) imgCopy;
					}
				}
				if (imagePath != null && !imagePath.trim().isEmpty())
				{
					jsonObject.put("files_to_be_copied", imagePath);
					// img_file keeps only the file name, e.g. icons/128.png gives 128.png,
					// matching how the entry is extracted without its folder.
					String imageFile = imagePath.substring(imagePath.lastIndexOf('/') + 1, imagePath.length());
					jsonObject.put("img_file", imageFile);

					unzipAndCopyFiles(jsonObject);
				}

			} catch (JSONException ex) {
				Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, " --------------------  "+ex.getMessage()+" --------------------  ", ex);
				throw ex;
			} finally {
				// Runs on success and failure alike, removing the downloaded package and its zip;
				// the extracted manifest and icon stay in dest_path.
				deleteCrxAndUnzippedFiles(jsonObject);
			}
			return jsonObject;
		}
	}

	/**
	 * Expects downloadCrx to leave crx_path in jsonObject, since renameAndCopyCrxToZip reads it to
	 * produce zip_path.
	 */
	public JSONObject handleChromeCRX(JSONObject jsonObject) throws Exception
	{
		CrxDownloader crxDownloader = new CrxDownloader();
		crxDownloader.downloadCrx(jsonObject);
		renameAndCopyCrxToZip(jsonObject);
		return jsonObject;
	}

	/**
	 * Order matters: handleEdgeExtensionJSON reads extensionDetail from the detail object after
	 * downloadEdgeExtensionJson, and the final manifest step reads both extensionDetail and
	 * manifestJSON, so it runs after both downloads.
	 */
	public JSONObject handleChromiumEdgeCRX(JSONObject jsonObject, ExtensionRepoDetailObject extensionRepoDetailObject) throws Exception
	{
		CrxDownloader crxDownloader = new CrxDownloader();
		crxDownloader.downloadEdgeExtensionJson(jsonObject, extensionRepoDetailObject);

		handleEdgeExtensionJSON(jsonObject, extensionRepoDetailObject);

		crxDownloader.downloadEdgeManifestJson(jsonObject, extensionRepoDetailObject);

		crxDownloader.downloadEdgeThumbNail(jsonObject, extensionRepoDetailObject);

		handleChromiumEdgeExtensionManifestJSON(jsonObject, extensionRepoDetailObject);

		return jsonObject;
	}

	private void handleEdgeExtensionJSON(JSONObject jsonObject, ExtensionRepoDetailObject extensionRepoDetailObject) throws JSONException
	{
		JSONObject extensionDetailJSONObject = extensionRepoDetailObject.extensionDetail;

		//Handle the icon of the extension from JSON
		String iconURL = extensionDetailJSONObject.optString("thumbnail", null);

		// A missing thumbnail gives null, and org.json's put with a null value removes
		// thumbnail_url instead of storing it.
		jsonObject.put("thumbnail_url", iconURL);
	}

	/**
	 * Deletes each path only when its key is present and the file exists, so it can run after a
	 * partial failure.
	 */
	public void deleteCrxAndUnzippedFiles(JSONObject jsonObject) throws Exception
	{
		FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
		if (jsonObject.has("crx_path")) {
			String crxPath = jsonObject.getString("crx_path");
			if (fileAccessAPI.isFileExists(crxPath)) {
				fileAccessAPI.deleteFile(crxPath);
			}
		}
		if (jsonObject.has("zip_path")) {
			String zipPath = jsonObject.getString("zip_path");
			if (fileAccessAPI.isFileExists(zipPath)) {
				fileAccessAPI.deleteFile(zipPath);
			}
		}
	}

	/**
	 * The downloaded XPI is copied byte for byte to a .zip path with no header stripped.
	 * META-INF/mozilla.rsa is then extracted into collection_path, and its path is stored as
	 * mozilla_rsa_file.
	 */
	public JSONObject handleFirefoxXPI(JSONObject jsonObject) throws Exception
	{
		CrxDownloader crxDownloader = new CrxDownloader();
		crxDownloader.downloadXPI(jsonObject);

		String source = jsonObject.getString("crx_path");
		InputStream in = null;
		FileAccessImpl fileAccess = new FileAccessImpl();
		try{
			in = fileAccess.getInputStream(source);
			byte[] buf = new byte[in.available()];
			in.read(buf);
			String dest = source.replace(".xpi",".zip");
			jsonObject.put("zip_path",dest);
			fileAccess.writeFile(dest,buf);
		} catch (Exception ex) {
			Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, null, ex);
			throw ex;
		}finally {
			try {
				if(in != null) {
					in.close();
				}
			}catch(Exception e) {

			}
		}

		// The entry uses File.separator, so the name after its last '/' differs by platform;
		// mozilla_rsa_file is built directly from collection_path and MOZILLA_RSA, independent of
		// the key unzipAndCopyFiles derives.
		jsonObject.put("files_to_be_copied", "META-INF"+ File.separator +"mozilla.rsa");
		jsonObject.put("crx_dest_folder", jsonObject.getString("collection_path"));
		unzipAndCopyFiles(jsonObject);
		jsonObject.put("mozilla_rsa_file", jsonObject.getString("collection_path")+File.separator+MOZILLA_RSA);
		return jsonObject;
	}

	/**
	 * CrxPackager writes extension.crx in collection_path, manifest.json and the icon are
	 * extracted into a manifest subfolder, and getCrxIdFromCRX adds Id at the top level of
	 * jsonObject. Exceptions are logged and rethrown; no files are deleted on this path.
	 */
	public JSONObject handleCrxToBeDistributedInHouse(JSONObject jsonObject) throws Exception {

		String collectionPath = "";
		try {
			collectionPath = jsonObject.getString("collection_path");
			jsonObject.put("dest_path", collectionPath);
			jsonObject.put("crx_path", collectionPath+File.separator+"extension.crx");

			CrxPackager crxPackager = new CrxPackager();
			crxPackager.createCrxFromZip(jsonObject);
			jsonObject.put("files_to_be_copied", "manifest.json");
			jsonObject.put("crx_dest_folder", jsonObject.getString("dest_path")+File.separator+"manifest");
			// unzipAndCopyFiles reads zip_path, which this method never sets, so it must be
			// present once createCrxFromZip returns.
			unzipAndCopyFiles(jsonObject);
			handleManifestJSON(jsonObject);

			Object imgCopy = jsonObject.getJSONObject("manifest").opt("icon_path");
			String imagePath = "";
			try {
				JSONObject imgJSON = new JSONObject((String) imgCopy);
				Iterator itr = imgJSON.keys();
				if (itr.hasNext()) {
					String key = (String) itr.next();
					imagePath = imgJSON.getString(key);
				}
			} catch (Exception ex) {
				// A null icon_path ends here with imagePath null; put with null then drops
				// files_to_be_copied, and the next extraction logs a JSONException instead of
				// copying. The "--" placeholder is turned away by the dash check.
				imagePath = (String) imgCopy;
			}

			getCrxIdFromCRX(jsonObject);
			jsonObject.put("files_to_be_copied", imagePath);
			// crx_dest_folder still points at the manifest subfolder, so the icon lands beside
			// manifest.json.
			unzipAndCopyFiles(jsonObject);

		} catch (Exception ex) {
			Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, null, ex);
			throw ex;
		}
		return jsonObject;
	}

	/**
	 * Reads the extracted manifest.json named by manifest_file_name and stores a condensed object
	 * under manifest. Every exception is logged and swallowed, so on failure manifest is simply
	 * absent.
	 */
	public void handleManifestJSON(JSONObject jsonObject)
	{
		InputStream in = null;
		InputStream i18nStream = null;
		try {
			FileAccessImpl fileAccess = new FileAccessImpl();
			in = fileAccess.readFile(jsonObject.getString("manifest_file_name"));
			String manifestJSON = IOUtils.toString(in);
			JSONObject manifestJSONObject = new JSONObject(manifestJSON);
			JSONObject manifestResult = new JSONObject();

			String name = manifestJSONObject.getString("name");
			String description = manifestJSONObject.optString("description", "--");
			String shortName = manifestJSONObject.optString("short_name", name);

			if (name.matches("__MSG_[a-zA-z0-9]*__")) {
				jsonObject.put("files_to_be_copied", "_locales/en/messages.json");
				jsonObject.put("crx_dest_folder", jsonObject.getString("dest_path"));
				unzipAndCopyFiles(jsonObject);

				i18nStream = fileAccess.readFile(jsonObject.getString("messages_file_name"));
				String i18nMessage = IOUtils.toString(i18nStream);
				JSONObject messageJSON = new JSONObject(i18nMessage);
				// For __MSG_appName__, start is 6 and end is 13, giving appName, and that entry's
				// message field replaces the name.
				int start = name.lastIndexOf("__MSG_") + 6;
				int end = name.lastIndexOf("__");
				name = name.substring(start, end);
				name = ((JSONObject) JSONUtil.getFirstValueIgnoreCase(messageJSON, name)).getString("message");

				// Description and short name reuse start 6, which fits any value matching the same
				// pattern; they are resolved only when the name is localised.
				end = description.lastIndexOf("__");
				if (description.matches("__MSG_[a-zA-z0-9]*__")) {
					description = description.substring(start, end);
					description = ((JSONObject) JSONUtil.getFirstValueIgnoreCase(messageJSON, description)).getString("message");
				}
				end = shortName.lastIndexOf("__");
				if (shortName.matches("__MSG_[a-zA-z0-9]*__")) {
					shortName = shortName.substring(start, end);
					shortName = ((JSONObject) JSONUtil.getFirstValueIgnoreCase(messageJSON, shortName)).getString("message");
				}

			}

			// Optional permissions are appended to permissions. When permissions is missing or
			// empty the optional list is used alone, and if both are missing Permissions is left
			// out because put drops null.
			JSONArray permission = manifestJSONObject.optJSONArray("permissions");
			JSONArray optionalPermissions = manifestJSONObject.optJSONArray(
					"optional_permissions");
			if (permission == null || permission.length() == 0) {
				permission = optionalPermissions;
			} else if (optionalPermissions != null && optionalPermissions.length() > 0) {
				for (int i = 0; i < optionalPermissions.length(); i++) {
					permission.put(optionalPermissions.get(i));
				}
			}

			// Truncate the values to their maximum lengths
			int lowerlimit = 0;
			// Names and short names keep at most 99 characters and descriptions at most 499, e.g.
			// a 120-character name becomes its first 99.
			int upperlimit = name.length();
			upperlimit = upperlimit < 99 ? upperlimit : 99;
			name = name.substring(lowerlimit, upperlimit);

			upperlimit = description.length();
			upperlimit = upperlimit < 499 ? upperlimit : 499;
			description = description.substring(lowerlimit, upperlimit);

			upperlimit = shortName.length();
			upperlimit = upperlimit < 99 ? upperlimit : 99;
			shortName = shortName.substring(lowerlimit, upperlimit);

			manifestResult.put("ExtensionName", name);
			manifestResult.put("Version", manifestJSONObject.getString("version"));
			manifestResult.put("Description", description);
			manifestResult.put("Permissions", permission);
			// A missing update_url gives an empty string, while a missing homepage_url gives null,
			// which leaves HomepageUrl out.
			manifestResult.put("UpdateUrl", manifestJSONObject.optString("update_url"));
			manifestResult.put("HomepageUrl", manifestJSONObject.optString("homepage_url", null));
			manifestResult.put("ShortName", shortName);
			// Only the icon whose key the iterator yields first is kept. Icons that are not an
			// object give the "--" placeholder, and an empty icons object gives no icon_path at
			// all.
			Object icons = manifestJSONObject.opt("icons");
			if(icons != null && icons instanceof JSONObject)
			{
				JSONObject icondetails = (JSONObject)icons;

				Iterator keys = icondetails.keys();
				if(keys.hasNext()) {
					String keyname = (String)keys.next();
					String iconPath = icondetails.getString(keyname);
					manifestResult.put("icon_path", iconPath);
				}
			}
			else {
				manifestResult.put("icon_path", "--");
			}
			jsonObject.put("manifest", manifestResult);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, " *** Exception occurred in handleManifestJSON method *** - Critical *** ", ex);
		}finally{
			if(in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					logger.log(Level.WARNING, " *** IOException while closing the inputStream *** ", ex);
				}
			}
			if(i18nStream != null) {
				try {
					i18nStream.close();
				} catch (IOException ex) {
					logger.log(Level.WARNING, " *** IOException while closing the inputStream *** ", ex);
				}
			}
		}
	}

	/**
	 * Builds the same summary as handleManifestJSON from downloaded data, taking name and
	 * description from extensionDetail and the rest from manifestJSON. There is no __MSG_
	 * resolution, and Id comes from app_id; a JSONException from a missing name or version
	 * propagates.
	 */
	public void handleChromiumEdgeExtensionManifestJSON(JSONObject jsonObject, ExtensionRepoDetailObject extensionRepoDetailObject) throws JSONException
	{
		JSONObject extensionDetailJSON = extensionRepoDetailObject.extensionDetail;
		JSONObject manifestJSONObject = extensionRepoDetailObject.manifestJSON;
		JSONObject manifestResult = new JSONObject();

		String name = extensionDetailJSON.getString("name");
		String description = extensionDetailJSON.optString("description", "--");
		String shortName = manifestJSONObject.optString("short_name", name);

		JSONArray permission = manifestJSONObject.optJSONArray("permissions");
		JSONArray optionalPermissions = manifestJSONObject.optJSONArray(
				"optional_permissions");
		if (permission == null || permission.length() == 0) {
			permission = optionalPermissions;
		} else if (optionalPermissions != null && optionalPermissions.length() > 0) {
			for (int i = 0; i < optionalPermissions.length(); i++) {
				permission.put(optionalPermissions.get(i));
			}
		}

		// Truncate the values to their maximum lengths
		int lowerlimit = 0;
		int upperlimit = name.length();
		upperlimit = upperlimit < 99 ? upperlimit : 99;
		name = name.substring(lowerlimit, upperlimit);

		upperlimit = description.length();
		upperlimit = upperlimit < 499 ? upperlimit : 499;
		description = description.substring(lowerlimit, upperlimit);

		upperlimit = shortName.length();
		upperlimit = upperlimit < 99 ? upperlimit : 99;
		shortName = shortName.substring(lowerlimit, upperlimit);

		manifestResult.put("ExtensionName", name);
		manifestResult.put("Version", manifestJSONObject.getString("version"));
		manifestResult.put("Description", description);
		manifestResult.put("Permissions", permission);
		manifestResult.put("UpdateUrl", manifestJSONObject.optString("update_url"));
		manifestResult.put("HomepageUrl", manifestJSONObject.optString("homepage_url", null));
		manifestResult.put("ShortName", shortName);
		Object icons = manifestJSONObject.opt("icons");
		if(icons != null && icons instanceof JSONObject)
		{
			JSONObject icondetails = (JSONObject)icons;

			Iterator keys = icondetails.keys();
			if(keys.hasNext()) {
				String keyName = (String)keys.next();
				String iconPath = icondetails.getString(keyName);
				manifestResult.put("icon_path", iconPath);
			}
		}
		else {
			manifestResult.put("icon_path", "--");
		}

		manifestResult.put("Id", jsonObject.getString("app_id"));
		jsonObject.put("manifest", manifestResult);
	}

	public void getCrxIdFromCRX(JSONObject jsonObject)
	{
		InputStream in = null;
		try {
			String crxFilePath = jsonObject.getString("crx_path");
			FileAccessImpl fileAccess = new FileAccessImpl();
			in = fileAccess.getInputStream(crxFilePath);
			byte[] crxBytes = new byte[in.available()];
			in.read(crxBytes);
			// Offsets follow the layout read by the non-version-3 branch of renameAndCopyCrxToZip:
			// key length in bytes 8 to 11, little-endian, and the key starting at byte 16.
			byte[] lengthPubKey = Arrays.copyOfRange(crxBytes,	8, 12);
			ByteBuffer bb = ByteBuffer.wrap(lengthPubKey);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			// Masking with 0xFFFFFFFFL reads the four bytes as unsigned.
			long pubLength = bb.getInt() & 0xFFFFFFFFL;
			int pl = Integer.parseInt(String.valueOf(pubLength));
			byte[] publicKey = Arrays.copyOfRange(crxBytes, 16, 16 + pl);
			String aux = new String(publicKey);
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// SHA-256 of the key bytes gives 32 bytes, of which getIdFromHash uses the first 16.
			byte[] hash = digest.digest(publicKey);
			jsonObject.put("Id", getIdFromHash(hash));
		}catch(Exception ex) {
			logger.log(Level.SEVERE, " *** Exception occurred in getCrxIdFromCRX method *** ", ex);
		}finally {
			try {
				// in is null if opening failed; the resulting exception is swallowed like any
				// close failure.
				in.close();
			}catch(Exception e) {

			}
		}
	}

	/**
	 * Maps each of the first 16 hash bytes to two letters through ARRAY_CRX_ID, high nibble first,
	 * so the ID is 32 letters from a to p; e.g. 0x3A gives d then k.
	 */
	public String getIdFromHash(byte[] hash)
	{
		String s = "";
		for (int i = 0; i < 16; i++) {
			byte[] twobytes = splitByteToTwoBytes(hash[i]);
			int firstLetter = twobytes[1];
			int secondLetter = twobytes[0];
			s += ARRAY_CRX_ID.charAt(firstLetter);
			s += ARRAY_CRX_ID.charAt(secondLetter);
		}
		return s;
	}

	public byte[] splitByteToTwoBytes(byte s)
	{
		byte[] result = new byte[2];
		result[0] = (byte) (s & 0x0F);
		result[1] = (byte) (s & 0xF0);
		// The masked value is a signed byte, so the shift sign-extends and the mask after it
		// clears those bits: 0xA5 gives 0xA0 = -96, shifted -6, masked 10.
		result[1] >>=4;
		result[1] &= 0x0F;
		return result;
	}

	/**
	 * Sixteen letters, one for each nibble value 0 to 15.
	 */
	public static final String ARRAY_CRX_ID = "abcdefghijklmnop";
	public static final String MOZILLA_RSA = "mozilla.rsa";
	public static final String MOZILLA_RSA_PATH = "META-INF/mozilla.rsa";

	/**
	 * Only reads: returns the count actually read, which can be less than the buffer length, or -1
	 * at end of stream.
	 */
	int ReadAndHashBuffer(byte[] buffer, InputStream is) throws IOException {
		return is.read(buffer, 0, buffer.length);
	}

	/**
	 * Returns -1 unless all four bytes arrive in one read.
	 */
	long ReadAndHashLittleEndianUInt32(InputStream is) throws IOException {
		byte[] buffer = new byte[4];
		if (ReadAndHashBuffer(buffer, is) != 4) {
			return -1;
		}
		return getUInt32(buffer);
	}

	/**
	 * Assembles the bytes little-endian: {0x26, 0x01, 0, 0} gives 0x126 = 294.
	 */
	public long getUInt32(byte[] bytes) throws IOException {
		return ((bytes[0] & 0xFF) << 0 | (bytes[1] & 0xFF) << 8 |
				(bytes[2] & 0xFF) << 16 | (bytes[3] & 0xFF) << 24);
	}
}
