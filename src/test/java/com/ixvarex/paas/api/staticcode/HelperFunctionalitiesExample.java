package com.ixvarex.paas.api.staticcode;

import com.ixvarex.paas.api.staticcode.HelperFunctionalities.GenericBlob;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * Example: prints the connection string of a manifest, copies a local file into a blob of
 * Azurite (started as the README says) and lists the blobs of its container.
 * Arguments: the manifest file, the local file.
 */
public class HelperFunctionalitiesExample {

	public static void main(String[] args) throws Exception {
		String manifest = new String(Files.readAllBytes(new File(args[0]).toPath()), "UTF-8");
		System.out.println(HelperFunctionalities.parse4Azure(manifest));

		CloudBlobContainer container = CloudStorageAccount.parse("UseDevelopmentStorage=true").createCloudBlobClient().getContainerReference("example");
		container.createIfNotExists();
		File file = new File(args[1]);
		HelperFunctionalities.copy(new FileInputStream(file), container.getBlockBlobReference(file.getName()).openOutputStream());

		Iterator<GenericBlob> blobs = HelperFunctionalities.listBlobs4Azure(container, "example");
		while (blobs.hasNext()) {
			GenericBlob blob = blobs.next();
			System.out.println(blob.getBlobName() + " " + blob.getBlobURI());
		}
	}
}
