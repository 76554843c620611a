/*
 * Binds the generic ODB data access object to the "evfsprop" storage domain, adding nothing else.
 */
package org.bradetix.evfs.service;

import onight.tfw.ojpa.api.ServiceSpec;

import org.bradetix.mcore.odb.ODBDao;

public class EVFSDao extends ODBDao {

	public EVFSDao(ServiceSpec serviceSpec) {
		super(serviceSpec);
	}

	@Override
	public String getDomainName() {
		return "evfsprop";
	}
}
