/*
 * Static helpers that let one program work with either Google App Engine storage or Azure Storage
 * through shared, provider-neutral shapes. Blob listings from a Cloud Storage bucket or an Azure
 * container become GenericBlob records. Datastore entities and Azure table results become
 * GenericEntity records whose property values are all strings. The AccessRights enum is turned
 * into each provider's own access setting, and an XML manifest is unmarshalled into an Azure
 * connection string. The class keeps no state, so its methods can be called in any order.
 */
package com.ixvarex.paas.api.staticcode;

import com.google.appengine.api.datastore.Entity;
import com.google.appengine.tools.cloudstorage.GcsService;
import com.google.appengine.tools.cloudstorage.ListItem;
import com.google.appengine.tools.cloudstorage.ListOptions;
import com.google.appengine.tools.cloudstorage.ListResult;
import com.microsoft.azure.storage.blob.BlobContainerPublicAccessType;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.ListBlobItem;
import com.microsoft.azure.storage.table.DynamicTableEntity;
import com.microsoft.azure.storage.table.EntityProperty;
import com.microsoft.azure.storage.table.TableResult;

import fci.cu.paas.provider.semantic.model.helper.functionalities.manifest.ObjectFactory;
import fci.cu.paas.provider.semantic.model.helper.functionalities.manifest.StorageAccount;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

public class HelperFunctionalities {
	
	/**
	 * Provider-neutral access level; both mapping methods return null for any input that is
	 * neither constant, including null.
	 */
	public static enum AccessRights {
		PublicRead, Private
	}
	
	/**
	 * Unmarshals the manifest XML into a StorageAccount and joins its account name and key into an
	 * https connection string; for example, name "acct" and key "k" give
	 * "DefaultEndpointsProtocol=https;AccountName=acct;AccountKey=k". A JAXBException is only
	 * printed, and the method then returns null, so callers must check for it.
	 */
	public static String parse4Azure (String manifestStr){
		
		InputStream is = new ByteArrayInputStream(manifestStr.getBytes());		
		StorageAccount manifest = new StorageAccount();		
		JAXBContext jaxbContext;
		
		try {
			
			// The context is built from the generated package name and loaded with that package's
			// own class loader.
			jaxbContext = JAXBContext.newInstance(ObjectFactory.class.getPackage().getName(), ObjectFactory.class.getClassLoader());
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();			

			// Passing the declared type binds the root element to StorageAccount whatever the
			// element's name is.
			JAXBElement<StorageAccount> root= jaxbUnmarshaller.unmarshal(new StreamSource(is), StorageAccount.class);
			
			manifest = root.getValue();
			
			String storageConnStr = "DefaultEndpointsProtocol=https;"			
					+ "AccountName="+ manifest.getAccountName() + ";"
					+ "AccountKey=" + manifest.getAccountKey();
		
			return storageConnStr;
		}
		catch (JAXBException e){
			e.printStackTrace();
		}		
		
		return null;
	}
	
	/**
	 * Returns Cloud Storage predefined ACL names: Private gives "private" and PublicRead gives
	 * "public-read".
	 */
	public static String getAccessRights4GCS (AccessRights accessRights){
	
		if (accessRights == AccessRights.Private)
			return new String ("private");
		else if (accessRights == AccessRights.PublicRead)
			return new String ("public-read");
		return null;
	}
	
	/**
	 * Private turns off anonymous access; PublicRead (CONTAINER) lets anonymous clients read blobs
	 * and list the container.
	 */
	public static BlobContainerPublicAccessType getAccessRights4Azure (AccessRights accessRights){
	
		if (accessRights == AccessRights.Private)
			return BlobContainerPublicAccessType.OFF;
		else if (accessRights == AccessRights.PublicRead)
			return BlobContainerPublicAccessType.CONTAINER;
		return null;
	}
	
	/**
	 * Moves every byte in 2 MiB chunks and then closes both streams, so callers cannot reuse them
	 * afterwards. Returns false for a null stream or for any read or write exception. A failure
	 * while closing is only printed and does not change the result.
	 */
	public static boolean copy (InputStream	input, 	OutputStream	output){
		
	    int BUFFER_SIZE = 2 * 1024 * 1024; 
	    
	    try {     
		    byte[] buffer = new byte[BUFFER_SIZE];
		    int bytesRead;
		    
		    // This check sits inside the try, so the finally block still closes whichever stream
		    // is non-null.
		    if ((input == null) || (output == null))
		    {
		    	System.out.println("the blob input stream or output stream is null");
		    	return false;
		    }
		    
		    // read returns -1 at end of stream, which ends the loop.
		    while ((bytesRead = input.read(buffer)) > 0) {
		           output.write(buffer, 0, bytesRead);
		    }
		    
	    }catch (Exception e){
	    	System.out.println(e.getMessage());
	    	return false;
	    }
		finally {
			try {
				if (input != null)
					input.close();
				if (output != null)
					output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	    return true;
	}
	
	
	public static class GenericBlob{
		
		public String blobURI, blobName;

		public GenericBlob (String blobURI, String blobName){		
			this.blobURI = blobURI;		
			this.blobName = blobName;
		}
		
		public String getBlobURI() {
			return blobURI;
		}

		public void setBlobURI(String blobURI) {
			this.blobURI = blobURI;
		}

		public String getBlobName() {
			return blobName;
		}

		public void setBlobName(String blobName) {
			this.blobName = blobName;
		}
	}
	
	public static Iterator<GenericBlob> listBlobs4GCS (GcsService gcsService, String containerName){
	
		ArrayList<GenericBlob> listBlobs;
		
		try {
			
			ListResult res = gcsService.list(containerName, ListOptions.DEFAULT);
			listBlobs = new ArrayList<GenericBlob>();
			
			while (res.hasNext()){
			
				ListItem item = res.next();
				String blobName = item.getName();
				String blobURI = new StringBuilder("https://storage.cloud.google.com/").append(containerName).append("/").append(blobName).toString();
				
				GenericBlob gBlob = new GenericBlob (blobURI, blobName);
				listBlobs.add(gBlob);
			}
			
			return listBlobs.iterator();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Keeps each item's full URI and takes the name from the text after its last '/'. For example,
	 * a URI ending "/c/dir/a.txt" gives the name "a.txt".
	 */
	public static Iterator<GenericBlob> listBlobs4Azure (CloudBlobContainer containerObject, String containerName){
		
		Iterable<ListBlobItem> iterable = containerObject.listBlobs();
		Iterator<ListBlobItem> res = iterable.iterator();
		ArrayList<GenericBlob> listBlobs = new ArrayList<GenericBlob>();
		
		while (res.hasNext()){
			ListBlobItem item = res.next();
			String blobName = item.getUri().toString();
			
			//get blob name from the blob URI
			blobName = blobName.substring(blobName.lastIndexOf('/')+1);
			
			String blobURI = item.getUri().toString();
			
			GenericBlob gBlob = new GenericBlob (blobURI, blobName);
			listBlobs.add(gBlob);
		}		
		return listBlobs.iterator();
	}
	
	/**
	 * Neutral table row. Property values are held as strings, so the original value types are
	 * lost.
	 */
	public static class GenericEntity{
		
		public String tableName;
		public String partitionKey; // not set for GAE entities
		public String rowKey;
		public HashMap<String, String> properties; 
		
		public String getTableName() {
			return tableName;
		}
		public void setTableName(String tableName) {
			this.tableName = tableName;
		}
		public String getPartitionKey() {
			return partitionKey;
		}
		public void setPartitionKey(String partitionKey) {
			this.partitionKey = partitionKey;
		}
		public String getRowKey() {
			return rowKey;
		}
		public void setRowKey(String rowKey) {
			this.rowKey = rowKey;
		}
		public HashMap<String, String> getProperties() {
			return properties;
		}
		public void setProperties(HashMap<String, String> properties) {
			this.properties = properties;
		}
	}
	
	/**
	 * Every property is stringified with getValueAsString. The table name and both keys come from
	 * the caller's arguments, not from the result itself.
	 */
	public static GenericEntity retrieveGenericEntity4Azure(TableResult tableRes, String tableName, String partitionKey, String rowKey){		
		
		GenericEntity entity = new GenericEntity ();
		entity.setProperties(new HashMap<String, String>());
		
		HashMap<String, EntityProperty> originalProp = tableRes.getProperties();
		
		for (String propName: originalProp.keySet()){
			entity.getProperties().put(propName, originalProp.get(propName).getValueAsString());
		}
		entity.setTableName(tableName);
		entity.setPartitionKey(partitionKey);
		entity.setRowKey(rowKey);
		
		return entity;
	}
	

	/**
	 * The kind becomes tableName and the full Key's string form becomes rowKey; partitionKey stays
	 * null. A null property value stays null rather than becoming "null".
	 */
	public static GenericEntity retrieveGenericEntity4GAE (Entity entity){
		
		GenericEntity gEntity = new GenericEntity ();
		gEntity.setProperties(new HashMap<String, String>());
		
		gEntity.setTableName(entity.getKind());		
		gEntity.setRowKey(entity.getKey().toString());
		
		Map<String, Object> originalProp = entity.getProperties();
		for (String propName: originalProp.keySet()){
			// Every property value is kept as its string form, so a Long such as 7 gives "7".
			gEntity.getProperties().put(propName, Objects.toString(originalProp.get(propName), null));
		}
		return gEntity;
	}
	
	/**
	 * Uses rowKey as the key name of a new entity of kind tableName. setProperty throws
	 * IllegalArgumentException for values of a type the Datastore does not support.
	 */
	public static Entity getDynamicEntity4GAE (String tableName, String rowKey, HashMap<String, Object> properties){
		
		Entity entity = new Entity(tableName, rowKey);

		for (String propName: properties.keySet())
			entity.setProperty(propName, properties.get(propName));
			
		return entity;
	}
	
	/**
	 * The map is raw, so the compiler does not check that its entries are String names mapped to
	 * EntityProperty values, which is what the entity's property setter declares.
	 */
	public static DynamicTableEntity getDynamicEntity4Azure (String partitionKey, String rowKey, HashMap  properties){
		
		DynamicTableEntity entity = new DynamicTableEntity();
		
		entity.setPartitionKey(partitionKey);
		entity.setRowKey(rowKey);
		entity.setProperties(properties);
		
		return entity;
	}
	
	/**
	 * Gives the DynamicTableEntity class token for calls in the Azure table API that take an
	 * entity type.
	 */
	public static Class<DynamicTableEntity> getDynamicTableEntityMD4Azure(){
		return DynamicTableEntity.class;
	}
}
