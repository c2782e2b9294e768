/*
 * Holds an account name and key that JAXB binds from a StorageAccount XML element. JAXB reads and
 * writes the fields directly, accountName before accountKey. Callers read the values through the
 * getters.
 */
package fci.cu.paas.provider.semantic.model.helper.functionalities.manifest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The storage-account manifest: the Azure account's name and key.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"accountName",
	"accountKey"
})
@XmlRootElement(name = "StorageAccount")
public class StorageAccount {

	// With no setters, unmarshalling fills these fields.
	@XmlElement(required = true)
	protected String accountName;
	@XmlElement(required = true)
	protected String accountKey;

	public String getAccountName() {
		return accountName;
	}

	public String getAccountKey() {
		return accountKey;
	}
}
