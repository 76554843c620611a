package org.bradetix.evfs.account;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.bradetix.mcore.concurrent.AccountInfoWrapper;
import org.bradetix.mcore.model.Account;

/**
 * A node's account and the addresses its owner authorized to access it.
 */
@Getter
public class EVNodeAccountWrapper extends AccountInfoWrapper {
	List<byte[]> authorizeAddress = new ArrayList<>();

	public EVNodeAccountWrapper(Account.AccountInfo.Builder info) {
		super(info);
	}
}
