/*
 * Tests HelperFunctionalities on several fronts: parsing an XML manifest into a connection string,
 * mapping access rights, and copying streams. It also lists GCS blobs and converts GAE entities on
 * App Engine's local test services. The Azure tests list blobs and round-trip a table entity
 * against a local Azurite emulator. The Azure tests need that emulator already running on its
 * default ports.
 */
package com.ixvarex.paas.api.staticcode;

import static org.junit.Assert.*;

import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.tools.cloudstorage.GcsFileOptions;
import com.google.appengine.tools.cloudstorage.GcsFilename;
import com.google.appengine.tools.cloudstorage.GcsService;
import com.google.appengine.tools.cloudstorage.GcsServiceFactory;
import com.google.appengine.tools.development.testing.LocalBlobstoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.ixvarex.paas.api.staticcode.HelperFunctionalities.AccessRights;
import com.ixvarex.paas.api.staticcode.HelperFunctionalities.GenericBlob;
import com.ixvarex.paas.api.staticcode.HelperFunctionalities.GenericEntity;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.BlobContainerPublicAccessType;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.table.CloudTable;
import com.microsoft.azure.storage.table.EntityProperty;
import com.microsoft.azure.storage.table.TableOperation;
import com.microsoft.azure.storage.table.TableResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class HelperFunctionalitiesTest {

	/**
	 * The storage SDK's development-storage shortcut, which points clients at the local emulator's
	 * default endpoints.
	 */
	static final String AZURE = "UseDevelopmentStorage=true";

	/**
	 * Records close() in a flag instead of doing nothing, so tests can check that copy closed its
	 * input.
	 */
	static class Source extends ByteArrayInputStream {
		boolean closed;
		Source(byte[] bytes) { super(bytes); }
		public void close() { closed = true; }
	}

	/**
	 * Records close() while keeping the buffer readable, so toByteArray still works after copy has
	 * closed it.
	 */
	static class Sink extends ByteArrayOutputStream {
		boolean closed;
		public void close() { closed = true; }
	}

	/**
	 * A TreeMap keyed by blob name lets the tests look blobs up by name whatever order the
	 * iterator yields them in. A repeated name keeps the last URI.
	 */
	static Map<String, String> names2URIs(Iterator<GenericBlob> blobs) {
		Map<String, String> res = new TreeMap<String, String>();
		while (blobs.hasNext()) {
			GenericBlob blob = blobs.next();
			res.put(blob.getBlobName(), blob.getBlobURI());
		}
		return res;
	}

	@Test
	public void parse4AzureMakesConnectionStringOrNull() {
		// The manifest's name acc and key a2V5 land in the https connection string in that order.
		assertEquals("DefaultEndpointsProtocol=https;AccountName=acc;AccountKey=a2V5", HelperFunctionalities.parse4Azure(
				"<StorageAccount><accountName>acc</accountName><accountKey>a2V5</accountKey></StorageAccount>"));
		// Truncated XML does not unmarshal, and parse4Azure reports this as null instead of
		// throwing.
		assertNull(HelperFunctionalities.parse4Azure("<StorageAccount><accountName>acc"));
	}

	@Test
	public void accessRightsMapToBothClouds() {
		// One enum maps to a GCS canned ACL string and to an Azure container access level.
		// PublicRead becomes CONTAINER access on the Azure side.
		assertEquals("private", HelperFunctionalities.getAccessRights4GCS(AccessRights.Private));
		assertEquals("public-read", HelperFunctionalities.getAccessRights4GCS(AccessRights.PublicRead));
		assertEquals(BlobContainerPublicAccessType.OFF, HelperFunctionalities.getAccessRights4Azure(AccessRights.Private));
		assertEquals(BlobContainerPublicAccessType.CONTAINER, HelperFunctionalities.getAccessRights4Azure(AccessRights.PublicRead));
	}

	@Test
	public void copyMovesWholeStreamAndClosesBoth() {
		// 5,242,883 bytes is an odd length, so no power-of-two buffer larger than one byte divides
		// it and the final read is partial.
		byte[] data = new byte[5 * 1024 * 1024 + 3];
		// The fixed seed gives the same data on every run.
		new java.util.Random(1).nextBytes(data);
		Source in = new Source(data);
		Sink out = new Sink();
		assertTrue(HelperFunctionalities.copy(in, out));
		assertArrayEquals(data, out.toByteArray());
		assertTrue(in.closed && out.closed);

		Sink other = new Sink();
		// A null input makes copy return false, yet it still closes the output stream.
		assertFalse(HelperFunctionalities.copy(null, other));
		assertTrue(other.closed);
	}

	@Test
	public void googleJobsRunOnLocalServices() throws Exception {
		// The datastore config backs DatastoreServiceFactory, and the blobstore config backs the
		// GCS client in this local environment.
		LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig(), new LocalBlobstoreServiceTestConfig());
		// The local services must be set up before any factory call. The finally block tears them
		// down even when an assertion fails.
		helper.setUp();
		try {
			GcsService gcs = GcsServiceFactory.createGcsService();
			for (String name : new String[] {"a.txt", "b.txt"})
				gcs.createOrReplace(new GcsFilename("bucket", name), GcsFileOptions.getDefaultInstance(), ByteBuffer.wrap(name.getBytes()));
			Map<String, String> blobs = names2URIs(HelperFunctionalities.listBlobs4GCS(gcs, "bucket"));
			assertEquals(2, blobs.size());
			// Each URI is built as storage.cloud.google.com, then the bucket, then the file name.
			assertEquals("https://storage.cloud.google.com/bucket/a.txt", blobs.get("a.txt"));
			assertEquals("https://storage.cloud.google.com/bucket/b.txt", blobs.get("b.txt"));

			HashMap<String, Object> props = new HashMap<String, Object>();
			props.put("name", "x");
			props.put("count", 7L);
			DatastoreService datastore = DatastoreServiceFactory.getDatastoreService();
			// Saving the entity with put and reading it back with get gives the conversion a
			// stored entity with a complete key.
			Entity stored = datastore.get(datastore.put(HelperFunctionalities.getDynamicEntity4GAE("People", "row1", props)));
			GenericEntity entity = HelperFunctionalities.retrieveGenericEntity4GAE(stored);
			assertEquals("People", entity.getTableName());
			// The row key is the full Key's toString, not the "row1" name that was passed in.
			assertEquals(stored.getKey().toString(), entity.getRowKey());
			assertEquals("x", entity.getProperties().get("name"));
			assertEquals("7", entity.getProperties().get("count"));
		} finally {
			helper.tearDown();
		}
	}

	@Test
	public void azureBlobsAreListedFromAzurite() throws Exception {
		// The "helpers" container persists between runs. Re-uploading overwrites the same two
		// blobs, so the size check holds as long as nothing else writes to this container.
		CloudBlobContainer container = CloudStorageAccount.parse(AZURE).createCloudBlobClient().getContainerReference("helpers");
		container.createIfNotExists(HelperFunctionalities.getAccessRights4Azure(AccessRights.PublicRead), new BlobRequestOptions(), null);
		for (String name : new String[] {"a.txt", "b.txt"})
			container.getBlockBlobReference(name).uploadText(name);
		Map<String, String> blobs = names2URIs(HelperFunctionalities.listBlobs4Azure(container, "helpers"));
		assertEquals(2, blobs.size());
		// Each blob URI is the container URI plus a slash and the blob name.
		assertEquals(container.getUri() + "/a.txt", blobs.get("a.txt"));
		assertEquals(container.getUri() + "/b.txt", blobs.get("b.txt"));
	}

	@Test
	public void azureTableEntityRoundTripsThroughAzurite() throws Exception {
		// A new table each run: this client cannot read Azurite's answer for a table that exists.
		String tableName = "people" + System.currentTimeMillis();
		CloudTable table = CloudStorageAccount.parse(AZURE).createCloudTableClient().getTableReference(tableName);
		// create() throws if the table already exists, which is why each run uses a time-stamped
		// name.
		table.create();
		HashMap<String, EntityProperty> props = new HashMap<String, EntityProperty>();
		props.put("name", new EntityProperty("x"));
		props.put("count", new EntityProperty(7));
		table.execute(TableOperation.insertOrReplace(HelperFunctionalities.getDynamicEntity4Azure("p1", "r1", props)));
		// The retrieve resolves the row with the object from getDynamicTableEntityMD4Azure instead
		// of a typed entity class.
		TableResult res = table.execute(TableOperation.retrieve("p1", "r1", HelperFunctionalities.getDynamicTableEntityMD4Azure()));
		GenericEntity entity = HelperFunctionalities.retrieveGenericEntity4Azure(res, tableName, "p1", "r1");
		assertEquals(tableName, entity.getTableName());
		assertEquals("p1", entity.getPartitionKey());
		assertEquals("r1", entity.getRowKey());
		assertEquals("x", entity.getProperties().get("name"));
		// The int property comes back as the string "7", matching the GAE case.
		assertEquals("7", entity.getProperties().get("count"));
	}
}
