package fci.cu.paas.provider.semantic.model.helper.functionalities.manifest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the manifest classes of this package, so that a JAXBContext built from the package
 * knows them.
 */
@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public StorageAccount createStorageAccount() {
		return new StorageAccount();
	}
}
